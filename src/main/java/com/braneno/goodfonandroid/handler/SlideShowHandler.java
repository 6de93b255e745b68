package com.braneno.goodfonandroid.handler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;

/**
 * Steps a slideshow on the UI thread: a loaded bitmap goes on the image view with the chosen
 * effect, and unless paused the next step is asked for after the delay.
 */
public final class SlideShowHandler extends Handler
{
	/**
	 * Values of the pref_slideshow_effect list, in the order of R.array.slideshowAnimations.
	 */
	private static final CharSequence[] ANIMATIONS = {"alpha", "rotate", "none"};
	private static final int MSG_NEXT = 1;
	private static final int MSG_SHOW = 2;
	private static final int MSG_TURN_IN = 3;
	private static final long DELAY = 5000;

	private final ImageView imageView;
	private final String effect;
	private final Runnable next;
	private boolean paused;

	public static CharSequence[] getSlideAnimationsStrings()
	{
		return ANIMATIONS;
	}

	/**
	 * @param next runs on each step; it starts loading the next bitmap
	 */
	public SlideShowHandler(ImageView imageView, String effect, Runnable next)
	{
		this.imageView = imageView;
		this.effect = effect;
		this.next = next;
	}

	/**
	 * Any thread; null (could not load) keeps the current image.
	 */
	public final void showBitmap(Bitmap bitmap)
	{
		obtainMessage(MSG_SHOW, bitmap).sendToTarget();
	}

	/**
	 * Stops the timer and pulses the current image until the loaded one comes.
	 */
	public final void startLoading()
	{
		removeMessages(MSG_NEXT);
		imageView.startAnimation(load(R.anim.alfa_infinity));
	}

	public final void setPaused(boolean paused)
	{
		this.paused = paused;
		removeMessages(MSG_NEXT);
		if (!paused)
			sendEmptyMessageDelayed(MSG_NEXT, DELAY);
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (msg.what == MSG_NEXT)
			next.run();
		else if (msg.what == MSG_TURN_IN)
		{
			imageView.setImageBitmap((Bitmap) msg.obj);
			imageView.startAnimation(load(R.animator.rotate_in));
		}
		else
		{
			imageView.clearAnimation();
			if (msg.obj != null)
				show((Bitmap) msg.obj);
			setPaused(paused);
		}
	}

	private void show(Bitmap bitmap)
	{
		if ("rotate".equals(effect))
		{
			// The old image turns out, then the new one turns in.
			final Animation out = load(R.animator.rotate_out);
			imageView.startAnimation(out);
			sendMessageDelayed(obtainMessage(MSG_TURN_IN, bitmap), out.getDuration());
		}
		else
		{
			imageView.setImageBitmap(bitmap);
			if ("alpha".equals(effect))
				imageView.startAnimation(load(R.animator.alpha));
		}
	}

	private Animation load(int id)
	{
		return AnimationUtils.loadAnimation(imageView.getContext(), id);
	}
}
