/*
 * Gives fixed answers for the gallery's wallpaper choices: both switches return false, and
 * applyFallback starts ACTION_SET_WALLPAPER through a chooser.
 */
package com.solnorex.onepieceringtone;

import android.app.Activity;
import android.content.Intent;

/**
 * How the gallery sets a wallpaper where the usual route is missing. This build streams the photo
 * on old devices and configures no fallback for a missing ACTION_ATTACH_DATA handler.
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    public static boolean useChooser() {
        return false;
    }

    public static boolean hasFallback() {
        return false;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void applyFallback(Activity activity) {
        // createChooser shows the picker, titled from set_as_chooser_title, even when only one app
        // handles the intent.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
