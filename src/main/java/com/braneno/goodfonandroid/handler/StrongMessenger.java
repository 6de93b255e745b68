package com.braneno.goodfonandroid.handler;

import android.os.Handler;

/**
 * A WeakMessenger that keeps its handler alive until the messenger itself is dropped, for
 * handlers nothing else holds (uploads, the full image, notifications).
 */
public final class StrongMessenger extends WeakMessenger
{
	private final Handler handler;

	public StrongMessenger(Handler handler)
	{
		super(handler);
		this.handler = handler;
	}

	@Override
	Handler getHandler()
	{
		return handler;
	}
}
