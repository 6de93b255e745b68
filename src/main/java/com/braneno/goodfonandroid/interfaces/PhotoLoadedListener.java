package com.braneno.goodfonandroid.interfaces;

public interface PhotoLoadedListener
{
	/**
	 * Called once a photo load has ended, whether it succeeded or not.
	 */
	void onFinished();
}
