/*
 * Base for upload jobs that can be passed as a Parcelable and run, reporting back through a
 * HandlerUpload.
 */
package com.braneno.goodfonandroid.sites;

import android.os.Parcelable;

import com.braneno.goodfonandroid.handler.HandlerUpload;
import com.braneno.goodfonandroid.handler.StrongMessenger;

public abstract class Uploader {
	public abstract static class ParcelableRunnable implements Parcelable, Runnable{
		protected StrongMessenger messenger;


		@Override
		public int describeContents() {
			return 0;
		}
		/**
		 * Wraps the handler in a StrongMessenger kept for subclasses to send progress.
		 */
		public final void setHandler(final HandlerUpload handler){
			messenger = new StrongMessenger(handler);
		}
	}
}
