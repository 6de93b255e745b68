package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.ItemInfo;

/**
 * Runs on the UI thread: fades the loaded thumbnail into its grid cell.
 */
public final class BitmapDisplayer implements Runnable {

	private final Bitmap bitmap;
	private final ImageView imageView;
	private final ItemInfo itemInfo;
	private final Activity activity;

	public BitmapDisplayer(Bitmap bitmap, ImageView imageView, ItemInfo itemInfo, Activity activity){
		this.bitmap = bitmap;
		this.imageView = imageView;
		this.itemInfo = itemInfo;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// A recycled cell is tagged with the url of the item it shows now; a cell moved on to
		// another item keeps its picture.
		if (imageView!=null && itemInfo.url_small.equals(imageView.getTag())){
			imageView.setImageBitmap(bitmap);
			imageView.startAnimation(AnimationUtils.loadAnimation(activity, R.animator.alpha));
		}
	}
}
