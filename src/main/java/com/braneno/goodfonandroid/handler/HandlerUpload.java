/*
 * Shows an upload's progress as a system notification. Messages arrive on this handler's thread,
 * and MessageDispetcher turns each one into a send call. Every step reposts one notification under
 * a fixed id. It stays ongoing while the upload runs and becomes dismissable at the end. An error
 * message after finish therefore overwrites the success text.
 */
package com.braneno.goodfonandroid.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * Shows an upload's progress (sent by an Uploader through its StrongMessenger) in a notification.
 * The uploaders always send finish, then error when the upload failed.
 */
public final class HandlerUpload extends Handler implements DownloadingHandling
{
	/**
	 * A single fixed id makes every step replace the same notification instead of adding a new
	 * one.
	 */
	private static final int NOTIFICATION_ID = 0x75706c;

	private final MessageDispetcher md;
	private final Context context;
	private final String title;
	/**
	 * Stays 100 until a start message arrives, so progress values sent before that are shown as
	 * plain percentages.
	 */
	private int total = 100;

	public HandlerUpload(Context context, String siteName)
	{
		this.md = new MessageDispetcher(this);
		// The application context is kept so this handler does not hold on to an activity while
		// the upload outlives it.
		this.context = context.getApplicationContext();
		this.title = context.getString(R.string.uploading_to) + " " + siteName;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		md.dispetch(msg);
		super.handleMessage(msg);
	}

	/**
	 * Ongoing notifications cannot be swiped away; finished ones are removed when tapped.
	 */
	private void notify(String text, boolean ongoing)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.cloud_upload)
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing)
				.getNotification());
	}

	@Override
	public final void sendConnecting()
	{
		notify(context.getString(R.string.connecting), true);
	}

	@Override
	public final void sendStartDownloading(int total)
	{
		this.total = total;
		notify("0%", true);
	}

	@Override
	public final void sendProgress(int progress)
	{
		// Integer percentage of total; for example, 500 of 2000 shows "25%".
		notify(progress * 100 / total + "%", true);
	}

	@Override
	public final void sendFinish()
	{
		notify(context.getString(R.string.uploaded_successfully), false);
	}

	@Override
	public final void sendError()
	{
		Utils.log("error uploading");
		notify(context.getString(R.string.could_not_upload), false);
	}

	@Override
	public final void sendCustomAlert()
	{
		Utils.alert(context, R.string.could_not_upload);
	}
}
