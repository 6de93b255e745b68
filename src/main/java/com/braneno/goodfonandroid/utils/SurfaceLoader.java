/*
 * Shows an item at original size on a BigSurfaceView by starting a PhotosDownloader on its own
 * thread. The activity and surface are held through weak references.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.widget.ProgressBar;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.interfaces.ImageDisplayer;
import com.braneno.goodfonandroid.threads.PhotosDownloader;

import java.lang.ref.WeakReference;

public final class SurfaceLoader implements ImageDisplayer {

    private final WeakReference<BigSurfaceView> surface;
    private final ItemLoadState ils;
    private final WeakReference<Activity> activityRef;

    public SurfaceLoader(Activity activity, BigSurfaceView surface) {
        this.surface = new WeakReference<BigSurfaceView>(surface);
        this.ils = ItemLoadState.original_size;
        this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public final void displayImage(ItemInfo item, ProgressBar progressBar) {
        // Each call starts a new thread. The views travel as weak references, so an activity or
        // surface that is closed meanwhile can still be collected.
        PhotoToLoad p = new PhotoToLoad(activityRef, item, null,new WeakReference<ProgressBar>(progressBar),ils);
        new Thread(new PhotosDownloader(p,surface)).start();
    }
}
