/*
 * Shows a full-size photo in a BigSurfaceView from a worker thread. It looks the file up in the
 * file cache and downloads it there if it is missing, then gives the file to the surface and
 * reports through a messenger. The constructor empties the memory cache and creates the photo's UI
 * handler before run is called.
 */
package com.braneno.goodfonandroid.threads;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.handler.StrongMessenger;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotosDownloader implements Runnable {

	private final StrongMessenger messenger;
	private final PhotoToLoad photoToLoad;
	private final WeakReference<BigSurfaceView> surfaceRef;

	public PhotosDownloader(PhotoToLoad photoToLoad, WeakReference<BigSurfaceView> surfaceRef){
		MemoryCache.getInstance().evictAll();
		Utils.gc();
		// Must come before getHandlerProgress, whose handler the messenger wraps.
		photoToLoad.createUiHandler();
		messenger = new StrongMessenger(photoToLoad.getHandlerProgress());
		this.photoToLoad = photoToLoad;
		this.surfaceRef = surfaceRef;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(PhotosDownloader.class.getName());
		File myFile = FileCache.getInstance().get(photoToLoad.getItemInfo(), photoToLoad.getIls());
		if(myFile == null || !myFile.exists()) {
			NetworkUtils.downloadFileAndPutFileCache(messenger, photoToLoad);
		}
		if (myFile != null && myFile.exists()) {
			try {
				BigSurfaceView surface = surfaceRef.get();
				// This return is inside the try, so the finally block still sends finish.
				if (surface == null) return;
				surface.setBitmapFile(myFile);
				Utils.log("setbitmap ok:");
			}catch(IOException e){
				// The error goes out first, and finish follows from the finally block.
				messenger.sendError();
				Utils.logEx();
			} finally {
				messenger.sendFinish();
			}
		}
	}


}
