/*
 * Starts an intent from an activity; AndromoActivity sends its Up navigation through here.
 */
package com.solnorex.onepieceringtone;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
  public static void launchActivity(Activity activity, Intent intent) {
    activity.startActivity(intent);
  }
}
