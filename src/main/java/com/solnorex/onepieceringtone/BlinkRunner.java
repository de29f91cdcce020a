/*
 * Repeats a task on the main looper. start posts the runner, each run executes the task and
 * reposts itself 500 ms later, and stop clears the flag and drops the pending post.
 */
package com.solnorex.onepieceringtone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
public class BlinkRunner implements Runnable {
  private static final long INTERVAL_MILLIS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private boolean running;

  public BlinkRunner(Runnable task) {
    this.task = task;
  }

  public void start() {
    // Without this guard a second start would post a second loop, and the task would run twice per
    // interval.
    if (!running) {
      running = true;
      handler.post(this);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(this);
  }

  @Override
  public void run() {
    // A run that is already dispatched after stop finds the flag cleared, so it neither runs the
    // task nor reposts.
    if (running) {
      task.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  }
}
