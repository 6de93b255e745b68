package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.handler.HandlerProgressImV;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.lang.ref.WeakReference;

/**
 * One image to fetch: the item, which of its images (the load state), and the views waiting for
 * it, all held weakly. The image view reference itself may be null.
 */
public final class PhotoToLoad {

    private final WeakReference<Activity> activityRef;
    private final ItemInfo itemInfo;
    private final WeakReference<ImageView> imageViewRef;
    private final WeakReference<ProgressBar> progressBarRef;
    private final ItemLoadState ils;
    private HandlerProgressImV handlerProgress;

    public PhotoToLoad(WeakReference<Activity> activityRef, ItemInfo itemInfo, WeakReference<ImageView> imageViewRef,
                       WeakReference<ProgressBar> progressBarRef, ItemLoadState ils) {
        this.activityRef = activityRef;
        this.itemInfo = itemInfo;
        this.imageViewRef = imageViewRef;
        this.progressBarRef = progressBarRef;
        this.ils = ils;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }

    public ItemLoadState getIls() {
        return ils;
    }

    /**
     * The url of the image the load state asks for; also the MemoryCache key.
     */
    public String getUrl() {
        switch (ils) {
            case big_thumb:
                return itemInfo.url_thumb_big;
            case wall_size:
            case save_wall:
                return itemInfo.url_big;
            case original_size:
            case save_original:
                return itemInfo.url_original;
            default:
                return itemInfo.url_small;
        }
    }

    /**
     * Must run on a Looper thread (the UI thread): the handler delivers the progress there. The
     * handler follows url_small, the url progress bars are tagged with.
     */
    public void createUiHandler() {
        handlerProgress = new HandlerProgressImV(activityRef, progressBarRef, itemInfo.url_small, SitesManager.getSite(itemInfo));
    }

    public HandlerProgressImV getHandlerProgress() {
        return handlerProgress;
    }

    public ImageView tryGetImageView() {
        return imageViewRef == null ? null : imageViewRef.get();
    }
}
