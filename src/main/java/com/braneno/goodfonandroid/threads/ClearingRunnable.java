/*
 * Run on a worker thread, this names the thread, deletes each entry dir lists, logs the count,
 * then calls cacheListener and after it the optional listener.
 */
package com.braneno.goodfonandroid.threads;

import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

/**
 * Deletes the files of a directory, then tells the cache and, when given, the caller.
 */
public final class ClearingRunnable implements Runnable {

	public static interface OnClearEndedListener {
		public void onClearEnded();
	}

	private final File dir;
	private final OnClearEndedListener cacheListener;
	private final OnClearEndedListener listener;

	public ClearingRunnable(File dir, OnClearEndedListener cacheListener, OnClearEndedListener listener){
		this.dir = dir;
		this.cacheListener = cacheListener;
		this.listener = listener;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(ClearingRunnable.class.getSimpleName());
		// listFiles gives null when dir is missing or not a directory; then nothing is deleted,
		// zero is logged and the listeners still run.
		File[] files = dir.listFiles();
		int deleted = 0;
		if (files!=null) {
			// Only direct entries; a non-empty subdirectory fails to delete and is not counted.
			for (File f : files) {
				if (f.delete())
					deleted++;
			}
		}
		Utils.log("cleared " + deleted + " files in " + dir.getAbsolutePath());
		// cacheListener is called unconditionally, so it must not be null.
		cacheListener.onClearEnded();
		if (listener!=null)
			listener.onClearEnded();
	}
}
