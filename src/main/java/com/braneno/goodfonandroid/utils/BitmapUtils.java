package com.braneno.goodfonandroid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decoding helpers. They never touch MemoryCache, so the wallpaper service can use them too.
 */
public final class BitmapUtils {

    /**
     * Thumbnails are decoded as they are; the larger states are scaled to the wallpaper size.
     * Returns null when the file is missing or can't be decoded.
     */
    public static Bitmap getBitmapFromFile(File file, ItemLoadState ils) {
        if (file == null || !file.exists()) {
            return null;
        }
        switch (ils) {
            case small_thumb:
            case big_thumb:
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            default:
                try {
                    LinksHolder lh = LinksHolder.getInstance();
                    return loadScaledBitmap(file, lh.getWallpaperMinWidth(), lh.getWallpaperMinHeight());
                } catch (IOException e) {
                    Utils.logEx(e);
                    return null;
                }
        }
    }

    /**
     * A thumbnail covering the thumb size.
     */
    public static Bitmap loadScaledBitmap(File file) throws IOException {
        int size = LinksHolder.getInstance().getThumbSize();
        return loadScaledBitmap(file, size, size);
    }

    /**
     * Scales the image, keeping its aspect, to the smallest size that covers width x height. It
     * decodes with the largest power-of-two sample that still leaves enough pixels. Null without a file.
     */
    public static Bitmap loadScaledBitmap(File file, int width, int height) throws IOException {
        if (file == null) {
            return null;
        }
        BitmapFactory.Options opts = getBitmapSizes(file);
        final int w = opts.outWidth;
        final int h = opts.outHeight;
        if (w <= 0 || h <= 0) {
            throw new IOException("not an image: " + file);
        }
        // WallpaperManager gives 0 or less when it has no wish: the image keeps its size then.
        final float scale = width <= 0 || height <= 0 ? 1f : Math.max((float) width / w, (float) height / h);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = calcInSamplePow2(scale);
        Bitmap sampled = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (sampled == null) {
            throw new IOException("could not decode " + file);
        }
        final int targetW = Math.max(1, Math.round(w * scale));
        final int targetH = Math.max(1, Math.round(h * scale));
        if (sampled.getWidth() == targetW && sampled.getHeight() == targetH) {
            return sampled;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, targetW, targetH, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    /**
     * The largest power of two n with 1/n not below scale: 0.5 gives 2, 0.3 gives 2, 0.25 gives 4,
     * and a scale of 1 or more gives 1.
     */
    public static int calcInSamplePow2(float scale) {
        return Math.max(1, Integer.highestOneBit((int) (1f / scale)));
    }

    /**
     * Reads only the header: outWidth and outHeight hold the image size, -1 when the file can't
     * be read as an image.
     */
    public static BitmapFactory.Options getBitmapSizes(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        return opts;
    }
}
