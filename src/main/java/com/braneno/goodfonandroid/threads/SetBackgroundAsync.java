/*
 * Sets the system wallpaper from the part of a large image selected in a BigSurfaceView. A
 * non-cancelable spinner dialog is shown before the work and dismissed after it. In the background
 * the surface is paused to obtain its region decoder, and the selection is clamped to the image
 * bounds. The region is decoded with a sample size derived from the target scale and, when the
 * selection reached outside the image, redrawn onto a canvas of the requested wallpaper size. The
 * surface is resumed afterward, whether or not the wallpaper was set.
 */
package com.braneno.goodfonandroid.threads;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public final class SetBackgroundAsync extends AsyncTask<Void, Integer, Void> {

	/**
	 * Weak so that the running task does not keep the view alive.
	 */
	private final WeakReference<BigSurfaceView> weakSurfaceRef;
	private final int wallW;
	private final int wallH;
	private final WallpaperManager mWM;
	private final ProgressDialog prgrsDialog;

	public SetBackgroundAsync(final Context _context, final BigSurfaceView surface, int requestedWallWidth, int requestedWallHeight) {
		weakSurfaceRef = new WeakReference<BigSurfaceView>(surface); 
		wallW = requestedWallWidth;
		wallH = requestedWallHeight;
		mWM = WallpaperManager.getInstance(_context);
		prgrsDialog = new ProgressDialog(_context);
		prgrsDialog.setTitle("GoodFon");
		prgrsDialog.setMessage(_context.getString(R.string.applying));
		prgrsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prgrsDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		prgrsDialog.setCancelable(false);
	}

	@Override
	protected final Void doInBackground(Void... params) {
		Thread.currentThread().setName(getClass().getSimpleName());
		BigSurfaceView surface = weakSurfaceRef.get();
		if (surface==null) {
			Utils.log("setBg async lost surface ref : null surface");
			return null;
		}
		Rect selectionRect = surface.getSelectionRect();

		if (selectionRect==null) {
			Utils.log("setBg async null selection rect");
			return null;
		}
		Utils.log("getting decoder and pausing");
		// From here the surface is paused. The null check on decoder sits inside the try so that
		// the finally block resumes the surface even when no decoder came back.
		BitmapRegionDecoder decoder = surface.pauseAndGetDecoder();
		Utils.gc();
		try{
			if (decoder==null){
				Utils.log("SetBachgroundAsync lost decoder weak ref decoder is null");
				return null;
			}
			Rect decodeRect = new Rect(selectionRect);
			boolean isOutOfBound = false;
			int originalW = decoder.getWidth();
			int originalH = decoder.getHeight();
			// clamp the selection to the image bounds
			if (decodeRect.left < 0) {decodeRect.left = 0; isOutOfBound = true;} 
			else if (decodeRect.left > originalW) { decodeRect.left = originalW-1; isOutOfBound=true;}
			// Worked example for the horizontal edges: on an image 800 wide, a selection from -50
			// to 900 becomes 0 to 800, and isOutOfBound becomes true.
			if (decodeRect.right < 0) { decodeRect.right = 1; isOutOfBound = true; } 
			else if (decodeRect.right > originalW ) {decodeRect.right = originalW; isOutOfBound = true;}

			if (decodeRect.top < 0) {decodeRect.top = 0; isOutOfBound = true;} 
			else if (decodeRect.top > originalH) { decodeRect.top = originalH-1; isOutOfBound=true;}

			if(decodeRect.bottom <0){decodeRect.bottom = 1; isOutOfBound = true;} 
			else if (decodeRect.bottom > originalH){ decodeRect.bottom = originalH; isOutOfBound = true;}
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// Width and height come from the unclamped selection, so the scale covers the whole
			// selected area, including any part outside the image.
			final int selectionWidth = selectionRect.width();
			final int selectionHeight = selectionRect.height();

			Utils.log("requestedwall width = "+wallW);
			Utils.log("requestedwall height = "+wallH);
			Utils.log("selection width = "+selectionWidth);
			Utils.log("selection height= "+selectionHeight);

			// The smaller factor makes the selection fit the wallpaper in both directions. For
			// example, a 1080x1920 wallpaper and a 2160x3000 selection give min(0.5, 0.64) = 0.5.
			final float scale = Math.min((float)wallW / (float)selectionWidth,
					(float)wallH / (float)selectionHeight);
			Utils.log("scale = "+scale);
			// The region is decoded at 1/inSample of its size, which saves memory before any
			// further scaling.
			final int inSample = BitmapUtils.calcInSamplePow2(scale);
			Utils.log("inSample = "+inSample);
			opts.inSampleSize = inSample;
			opts.inDither = true;
			// RGB_565 uses two bytes per pixel and has no alpha channel.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inPreferQualityOverSpeed = true;
			Bitmap bitmap = decoder.decodeRegion(decodeRect, opts);
			if (isOutOfBound) {
				// draw the clamped region onto a bitmap of the requested wallpaper size
				Bitmap resultBitmap = Bitmap.createBitmap(wallW, wallH, bitmap.getConfig());
				Canvas resultCanvas = new Canvas(resultBitmap);
				Paint qualityPaint = new Paint();
				qualityPaint.setAntiAlias(true);
				qualityPaint.setDither(true);
				qualityPaint.setFilterBitmap(true);
				Matrix moveAndScale = new Matrix();
				// Moves the decoded piece to where it lay inside the full selection, divided by
				// the sample size because the bitmap is subsampled. For example, left -50 clamped
				// to 0 with inSample 2 gives (0 - -50) / 2 = 25. The integer division truncates.
				moveAndScale.postTranslate(
						(decodeRect.left - selectionRect.left) / opts.inSampleSize,
						(decodeRect.top - selectionRect.top) / opts.inSampleSize);
				final float scale2 = Math.min((float) wallW / (float) selectionRect.width(),
						(float) wallH / (float) selectionRect.height());
				// The scale is applied after the translation, so both are enlarged. Multiplying by
				// inSampleSize undoes the subsampling; for example, scale2 0.5 and inSampleSize 2
				// give 1.0.
				final float fullScale = scale2 * opts.inSampleSize;
				moveAndScale.postScale(fullScale, fullScale);
				resultCanvas.drawBitmap(bitmap, moveAndScale, qualityPaint);
				// Each bitmap is recycled as soon as it is no longer needed, the result only after
				// the wallpaper manager has taken it.
				bitmap.recycle();
				mWM.setBitmap(resultBitmap); 
				resultBitmap.recycle();
			} else {
				mWM.setBitmap(bitmap);
				bitmap.recycle();
			}
			publishProgress(100);
		}
		catch (Exception e) {
			Log.e("oops", "Could not set wallpaper. " + e.getMessage());
		}finally{
			// surface is non-null here because the earlier returns happen before the try. It is
			// resumed even when setting the wallpaper fails.
			surface.resumeFromPause();
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		prgrsDialog.show();
	}

	@Override
	protected final void onPostExecute(Void result){
		try{
			prgrsDialog.setIndeterminate(false);
			// Runs on the UI thread after doInBackground, including its early returns, so the
			// dialog is also dismissed when nothing was set.
			prgrsDialog.dismiss();
		}catch (Exception e) { }
	}
}
