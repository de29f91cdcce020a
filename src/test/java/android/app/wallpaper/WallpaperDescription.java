package android.app.wallpaper;

/**
 * Host stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its
 * method signatures, which the SDK 35 framework jar lacks.
 */
public final class WallpaperDescription {
}
