package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.threads.PhotosLoader;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows small thumbnails in grid cells, from the memory cache or else through a PhotosLoader.
 */
public final class ImageLoader {

    public static final ThreadPoolExecutor downloaderExecutor =
            new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private final WeakReference<Activity> activityRef;

    public ImageLoader(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    /**
     * Must be called on the UI thread. imageView and progressBar may be null: the thumbnail is
     * then only fetched into the caches.
     */
    public final void displayImage(ImageView imageView, ItemInfo item, ProgressBar progressBar) {
        Bitmap bmp = (Bitmap) MemoryCache.getInstance().get(item.url_small);
        if (bmp != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bmp);
            }
            return;
        }
        PhotoToLoad p = new PhotoToLoad(activityRef, item, new WeakReference<ImageView>(imageView),
                new WeakReference<ProgressBar>(progressBar), ItemLoadState.small_thumb);
        p.createUiHandler();
        PhotosLoader loader = new PhotosLoader(activityRef, p, null);
        // A still queued loader for the same url (equal by url) gives way to this one, which
        // carries the newest views; a preload without views never displaces one.
        if (imageView == null && downloaderExecutor.getQueue().contains(loader)) {
            return;
        }
        downloaderExecutor.remove(loader);
        downloaderExecutor.execute(loader);
    }
}
