package com.braneno.goodfonandroid;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * WallpaperManager as a device has it: the home screen wishes a 640x480 wallpaper (Robolectric's answers 0), and
 * setBitmap keeps a copy, so the app may recycle its bitmap afterwards.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow extends ShadowWallpaperManager {

    @Implementation
    protected int getDesiredMinimumWidth() {
        return 640;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return 480;
    }

    @Override
    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        return super.setBitmap(bitmap.copy(bitmap.getConfig(), false), visibleCropHint, allowBackup, which);
    }
}
