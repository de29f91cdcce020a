/*
 * Hands out increasing int ids starting at 1000, one per call; the AtomicInteger keeps them
 * distinct across threads.
 */
package com.solnorex.onepieceringtone;

import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationIds {
  private static final AtomicInteger nextId = new AtomicInteger(1000);

  public static int nextId() {
    return nextId.getAndIncrement();
  }
}
