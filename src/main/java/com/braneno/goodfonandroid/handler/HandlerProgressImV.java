/*
 * Keeps one progress bar in step with the download of one image url. Incoming messages go to a
 * MessageDispetcher built around this handler, and the send* callbacks then change the bar. Each
 * bar update first checks that the bar's tag still equals this handler's url; if the tag differs,
 * the bar is hidden instead. The bar and the activity are held weakly, so any callback that finds
 * either gone does nothing, or just logs for the activity.
 */
package com.braneno.goodfonandroid.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public final class HandlerProgressImV extends Handler implements DownloadingHandling
{
	/**
	 * Held weakly so this handler does not keep the view alive; every callback re-reads it and
	 * skips the update when get() returns null.
	 */
	private final WeakReference<ProgressBar> pgb;
	private final MessageDispetcher md;	
	private final String url;
	private final Site site;
	
	private final WeakReference<Activity> activityRef;
	
	public HandlerProgressImV(WeakReference<Activity> activityRef, WeakReference<ProgressBar> pgbLink, String url, Site site)
	{
		this.pgb = pgbLink;
		this.md = new MessageDispetcher(this);
		this.url = url;
		this.site = site;
		this.activityRef = activityRef;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		// Each message is handed to the dispatcher built with this handler before the default
		// handling runs.
		md.dispetch(msg);
		super.handleMessage(msg);
	}

	@Override
	public final void sendConnecting()
	{
		ProgressBar ppb = pgb.get();
		if (ppb != null)
		{
			// A bar whose tag names another url is hidden rather than updated, so a stale download
			// never draws over a different image.
			if (url.equals(ppb.getTag()))
			{
				ppb.setVisibility(View.VISIBLE);
				ppb.setProgress(0);
			}
			else
				ppb.setVisibility(View.GONE);
		}
	}

	@Override
	public final void sendCustomAlert()
	{
		Activity activity = activityRef.get();
		
		if (activity == null)
			Utils.log("lost activity");
		else switch (site)
		{
			case goodfon:
				Utils.alert(activity, R.string.alert_sorry);
				break;
			case wallbase:
				Utils.alert(activity, R.string.could_not_load_image_wallbase);
				break;
			case deviantart:
				Utils.alert(activity, R.string.could_not_load_image_);				
		}
	}

	@Override
	public final void sendError()
	{
		Utils.log("error downloading");
	}	

	@Override
	public final void sendFinish()
	{
		ProgressBar ppb = pgb.get();
		if (ppb != null && url.equals(ppb.getTag()))
			ppb.setVisibility(View.GONE);
	}

	@Override
	public final void sendProgress(int progress)
	{
		ProgressBar ppb = pgb.get();
		if (ppb != null)
		{
			if (url.equals(ppb.getTag()))
			{
				ppb.setVisibility(View.VISIBLE);			
				ppb.setProgress(progress);
			}
			else
				ppb.setVisibility(View.GONE);
		}
	}

	@Override
	public final void sendStartDownloading(int total)
	{
		ProgressBar ppb = pgb.get();
		if (ppb != null)
		{
			if (url.equals(ppb.getTag()))
			{
				ppb.setVisibility(View.VISIBLE);
				// The max is set before any progress, so later sendProgress values are measured
				// against total; for example, total 2000 with progress 500 fills a quarter of the
				// bar.
				ppb.setMax(total);
				ppb.setProgress(0);
			}
			else
				ppb.setVisibility(View.GONE);
		}
	}
}
