/*
 * Asks the system WallpaperManager, through the application instance, whether a wallpaper can be
 * set, checking only what the running API level offers.
 */
package com.solnorex.onepieceringtone;

import android.app.WallpaperManager;
import android.os.Build;

public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * True when the device has no wallpaper or does not let this user change it.
     */
    public static boolean isWallpaperRestricted() {
        // isWallpaperSupported needs API 23, so older devices are reported as unrestricted.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(
                AndromoApplication.getInstance());
        if (!wallpaperManager.isWallpaperSupported()) {
            return true;
        }
        // isSetWallpaperAllowed needs API 24, so on API 23 a supported wallpaper counts as
        // unrestricted.
        return Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed();
    }
}
