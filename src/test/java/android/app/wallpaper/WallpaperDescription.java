package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 type in its method signatures; android-all 15
 * lacks it, so WallpaperManager can't load at sdk 35 without this empty stand-in on the test class path.
 */
public final class WallpaperDescription {
}
