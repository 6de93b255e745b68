/*
 * Maps a message's what code to the matching DownloadingHandling call; the codes are the same ones
 * WeakMessenger sends.
 */
package com.braneno.goodfonandroid.handler;

import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

/**
 * Turns the messages a WeakMessenger sends back into DownloadingHandling calls.
 */
public final class MessageDispetcher
{
	static final int CONNECTING = 0;
	static final int START_DOWNLOADING = 1;
	static final int PROGRESS = 2;
	static final int FINISH = 3;
	static final int ERROR = 4;

	private final DownloadingHandling handling;

	public MessageDispetcher(DownloadingHandling handling)
	{
		this.handling = handling;
	}

	public final void dispetch(Message msg)
	{
		// Counts travel in arg1; for example, what 2 with arg1 500 becomes sendProgress(500). Any
		// other code is ignored.
		switch (msg.what)
		{
			case CONNECTING:
				handling.sendConnecting();
				break;
			case START_DOWNLOADING:
				handling.sendStartDownloading(msg.arg1);
				break;
			case PROGRESS:
				handling.sendProgress(msg.arg1);
				break;
			case FINISH:
				handling.sendFinish();
				break;
			case ERROR:
				handling.sendError();
		}
	}
}
