package com.braneno.goodfonandroid.handler;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Sends a download's steps from a worker thread to a handler, as the codes MessageDispetcher
 * reads. The handler is held weakly: once it is gone the messages are dropped.
 */
public class WeakMessenger
{
	private final WeakReference<Handler> handlerRef;

	public WeakMessenger(Handler handler)
	{
		handlerRef = new WeakReference<Handler>(handler);
	}

	Handler getHandler()
	{
		return handlerRef.get();
	}

	private void send(int what, int arg)
	{
		Handler handler = getHandler();
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(what, arg, 0));
	}

	public final void sendConnecting()
	{
		send(MessageDispetcher.CONNECTING, 0);
	}

	public final void sendStartDownloading(int total)
	{
		send(MessageDispetcher.START_DOWNLOADING, total);
	}

	public final void sendProgress(int progress)
	{
		send(MessageDispetcher.PROGRESS, progress);
	}

	public final void sendFinish()
	{
		send(MessageDispetcher.FINISH, 0);
	}

	public final void sendError()
	{
		send(MessageDispetcher.ERROR, 0);
	}
}
