/*
 * Opens a tapped grid cell in FullImageActivity. It passes the catalog and the tapped position of
 * the LinksHolder page.
 */
package com.braneno.goodfonandroid.listeners;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.braneno.goodfonandroid.activities.FullImageActivity;

/**
 * Opens the tapped item of the LinksHolder page icatalog in FullImageActivity.
 */
public final class OnGalleryItemClick implements AdapterView.OnItemClickListener
{
	private final int icatalog;
	private final FragmentActivity activity;

	public OnGalleryItemClick(int icatalog, FragmentActivity activity)
	{
		this.icatalog = icatalog;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Intent intent = new Intent(activity, FullImageActivity.class);
		// "page" and "position" are the extra keys; for example, catalog 668 at position 3 passes
		// the fourth favourite.
		intent.putExtra("page", icatalog);
		intent.putExtra("position", position);
		activity.startActivity(intent);
	}
}
