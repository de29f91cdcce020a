/*
 * Publishes the running Application in a static field; getInstance returns null until onCreate has
 * run.
 */
package com.solnorex.onepieceringtone;

import android.app.Application;

public class AndromoApplication extends Application {
  private static AndromoApplication instance;

  public static AndromoApplication getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }
}
