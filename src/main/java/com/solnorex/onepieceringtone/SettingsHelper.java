/*
 * Static lookups for the UI: an int under "config" in the default preferences (0 when unset), the
 * theme's primary colour, and the app name string.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;

public final class SettingsHelper {
  public static int getConfig(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("config", 0);
  }

  /**
   * The theme's primary colour.
   */
  public static int getThemeColor(Context context) {
    TypedValue value = new TypedValue();
    // resolveRefs true follows an attribute that points at a colour resource through to the final
    // value. -1 is returned when the theme has no colorPrimary.
    if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
      return value.data;
    }
    return -1;
  }

  public static String getDisplayName(Context context, int themeColor) {
    return context.getString(R.string.app_name);
  }
}
