/*
 * resume, like both loaders, has an empty body.
 */
package com.solnorex.onepieceringtone;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ads and leaves the
 * ad containers empty.
 */
public final class AdLoader {
  public static void loadBanner(Activity activity, LinearLayout container) {
  }

  public static void loadContentAd(Activity activity, LinearLayout container) {
  }

  public static void resume() {
  }
}
