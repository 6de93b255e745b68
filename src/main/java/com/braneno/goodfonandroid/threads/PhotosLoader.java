/*
 * Downloads one photo into the file cache, decodes it from that file, stores the bitmap in the
 * memory cache under the photo's URL, and posts a BitmapDisplayer to the activity. Progress goes
 * through a weak messenger on the photo's progress handler. The finally block sends finish and
 * notifies the listener on every path, including the early return and caught errors. equals and
 * hashCode compare loaders by URL.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.graphics.Bitmap;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.handler.WeakMessenger;
import com.braneno.goodfonandroid.interfaces.PhotoLoadedListener;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

// кэширует фото одновременно в файл и в память
public class PhotosLoader implements Runnable {
    
    @Override
    public int hashCode() {
    	// A null photoToLoad or a null URL hashes to 0.
    	return photoToLoad!=null && photoToLoad.getUrl()!=null ? photoToLoad.getUrl().hashCode() : 0;
    }
    
    @Override
    public boolean equals(Object o) {
    	// Any object that is not a PhotosLoader falls back to identity comparison.
    	return o!=null && (o instanceof PhotosLoader) ? 
    			((PhotosLoader)o).photoToLoad.getUrl().equals(photoToLoad.getUrl()) : super.equals(o);
    }
 	
    private static final String CLASS_NAME = PhotosLoader.class.getName();
	private final PhotoToLoad photoToLoad;
	private final WeakReference<Activity> activityRef;
	private final PhotoLoadedListener listener;
	
	public PhotosLoader(WeakReference<Activity> activityRef, final PhotoToLoad photoToLoad, PhotoLoadedListener listener){
		this.photoToLoad = photoToLoad;
		this.listener = listener;
		this.activityRef = activityRef;
	}
	
	public final PhotoToLoad getPhotoToLoad() {
		return photoToLoad;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(CLASS_NAME);
		Bitmap bmp = null;
		WeakMessenger messenger = new WeakMessenger(photoToLoad.getHandlerProgress());
		try{
			// Decoding is tried only when the download helper returns true; otherwise bmp stays
			// null and the else branch logs the URL.
			if(NetworkUtils.downloadFileAndPutFileCache(messenger,photoToLoad)){
				ItemInfo ii = photoToLoad.getItemInfo();
				bmp = BitmapUtils.getBitmapFromFile(FileCache.getInstance().get( ii, photoToLoad.getIls()), photoToLoad.getIls());
			}
			if (bmp!=null){
				MemoryCache.getInstance().put(photoToLoad.getUrl(), bmp);
				Activity activity = activityRef.get();
				// The bitmap stays in the memory cache even when the activity is gone.
				if (activity==null) {
					Utils.log("lost activity");
					return;
				}
				Utils.runOnUI(activity,new BitmapDisplayer(bmp, photoToLoad.tryGetImageView(), photoToLoad.getItemInfo(),activity));
			}else{
				Utils.log("error get bmp from url: "+photoToLoad.getUrl());
			}
		}catch(OutOfMemoryError e){
			// On OutOfMemoryError the memory cache is only cleared; there is no retry.
			MemoryCache.getInstance().evictAll();
		}catch (Exception e){
			Utils.logEx();
		}finally{
			messenger.sendFinish();
			if (listener!=null) 
				listener.onFinished();
		}
	}
}
