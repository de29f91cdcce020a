/*
 * Holds the service only weakly, so the binder keeps no service alive. serviceRef.get() returns
 * null once the service is collected, and clients must check for that.
 */
package com.solnorex.onepieceringtone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its client.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
