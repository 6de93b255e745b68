package com.braneno.goodfonandroid.sites;

import android.os.AsyncTask;

import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * Loads the logged-in user's favourites from a site in the background and hands them to the
 * listener on the UI thread (null when not logged in).
 */
public abstract class GetFavTask extends AsyncTask<Void, Void, List<ItemInfo>> {

	public static interface OnTaskEndListener{
		public void onTaskEnd(List<ItemInfo> items);
	}

	private final OnTaskEndListener listener;

	protected GetFavTask(final OnTaskEndListener listener){
		this.listener = listener;
	}

	protected abstract List<ItemInfo> downloadItems();

	@Override
	protected final List<ItemInfo> doInBackground(Void... params) {
		Thread.currentThread().setName(getClass().getSimpleName());
		return downloadItems();
	}

	@Override
	protected final void onPostExecute(List<ItemInfo> result){
		listener.onTaskEnd(result);
	}
}
