/*
 * Decodes one bundled drawable, picked by index from a fixed table, on a worker thread. It stores
 * the bitmap in the shared memory cache under a label and passes it to an ImageView through the
 * activity. The view's tag acts as a guard: work starts only while the tag equals the label, and
 * the tag is checked again before the bitmap is set. On any exception or OutOfMemoryError the
 * memory cache is emptied and the whole run is repeated once.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public class BitmapResourceLoader implements Runnable {
		
	/**
	 * Table of drawable ids that the constructor's index selects from, so that index must lie in
	 * 0..RES_SIZE-1.
	 */
	private static final int [] images ={R.drawable.hitech,R.drawable.abstravct,R.drawable.aviation,
		R.drawable.anime,R.drawable.town,R.drawable.woman,R.drawable.food,R.drawable.art,R.drawable.animals,
		R.drawable.games,R.drawable.interior,R.drawable.space,R.drawable.cats,R.drawable.macro,
		R.drawable.cars,R.drawable.minimalism,R.drawable.mans,R.drawable.music,R.drawable.mood,
		R.drawable.newyear,R.drawable.weapons,R.drawable.landscapes,R.drawable.holidays,R.drawable.nature,
		R.drawable.misc,R.drawable.rendering, R.drawable.situations,R.drawable.dog,R.drawable.sport,
		R.drawable.style,R.drawable.textures, R.drawable.fantasy, R.drawable.films, R.drawable.flowers,R.drawable.erotic};
	
	/**
	 * Number of entries in images, 35 here.
	 */
	public static final int RES_SIZE = images.length;
	
	private final String threadName = BitmapResourceLoader.class.getSimpleName();
	private final Resources res;
	private final int index;
	private final String label;
	/**
	 * Held weakly so that a pending task does not keep the view alive; if the view has been
	 * collected, run does nothing.
	 */
	private final WeakReference<ImageView> imgViewRef;
	private final WeakReference<Activity> activityRef;
	/**
	 * Set before the recursive call so that the second pass cannot retry again.
	 */
	private boolean retried;
	
	public BitmapResourceLoader(WeakReference<Activity> activityRef, String label, Resources res, int index, ImageView imgView){
		super();
		this.res = res;
		this.index = index;
		this.label = label;
		this.imgViewRef = new WeakReference<ImageView>(imgView);
		this.activityRef = activityRef;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName(threadName);
		final ImageView imgView = imgViewRef.get();
		// If the view is gone or has been given another label, nothing is decoded or cached.
		if (imgView!=null && label.equals(imgView.getTag())){
			try{
				final Bitmap bmp = BitmapFactory.decodeResource(res, images[index]);
				// The bitmap is cached even when the activity is no longer reachable.
				MemoryCache.getInstance().put(label, bmp);
				final Activity activity = activityRef.get();
				if (activity!=null) {
					Utils.runOnUI(activity,new Runnable(){
						@Override
						public final void run() {
							// The tag is checked again here because the view may have been rebound
							// to another label between the decode and this callback.
							if (label.equals(imgView.getTag()))
								imgView.setImageBitmap(bmp);
						}
					});
				}
			}catch (Exception | OutOfMemoryError e){
				// free the memory cache and retry once
				Utils.log("BitmapResourceLoader error");
				MemoryCache.getInstance().evictAll();
				Utils.gc();
				if (!retried) {
					retried = true;
					// The retry reads the view again and repeats the tag check.
					run();
				}
			}
		}
	}
}
