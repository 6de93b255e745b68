/*
 * Shows a grid of category tiles. Their count is BitmapResourceLoader.RES_SIZE and their labels
 * come from the titles_categories array. Each tile takes its picture from MemoryCache under its
 * label. When the picture is missing, a BitmapResourceLoader is queued on the shared downloader
 * executor to fill that tile's ImageView.
 */
package com.braneno.goodfonandroid.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.threads.BitmapResourceLoader;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.lang.ref.WeakReference;

/**
 * Grid of the bundled category pictures; a tap shows that category's listing (catalog position+2).
 */
public class CategoryGridFragment extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public CategoryGridFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.category_grid, container, false);
		GridView gridView = (GridView) rootView.findViewById(R.id.category_grid);
		// Columns are as wide as the thumbnail size from LinksHolder.
		gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
		gridView.setAdapter(new CategoryAdapter(getActivity(), inflater));
		gridView.setOnItemClickListener(this);
		return rootView;
	}

	/**
	 * The host must be a GoodFonActivityMain, or the cast fails. Example: the first tile (position
	 * 0) opens catalog 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		((GoodFonActivityMain) getActivity()).fragmentNavigationManager.showFragment(0, position + 2, true);
	}

	private static final class CategoryAdapter extends BaseAdapter
	{
		/**
		 * A WeakReference lets the Activity be collected while this adapter or the loaders queued
		 * from it still exist.
		 */
		private final WeakReference<Activity> activityRef;
		private final LayoutInflater inflater;
		private final String[] labels;

		CategoryAdapter(Activity activity, LayoutInflater inflater)
		{
			this.activityRef = new WeakReference<Activity>(activity);
			this.inflater = inflater;
			// Read once; the array needs at least RES_SIZE entries, or labels[position] throws.
			labels = activity.getResources().getStringArray(R.array.titles_categories);
		}

		@Override
		public int getCount()
		{
			return BitmapResourceLoader.RES_SIZE;
		}

		@Override
		public Object getItem(int position)
		{
			// The item is simply its position.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.category_item, parent, false);
			}
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.categoryImage);
			final String label = labels[position];
			// The label tags the view, so a loader finishing for a recycled view leaves it alone.
			if (!label.equals(imageView.getTag()))
			{
				imageView.setTag(label);
				((TextView) convertView.findViewById(R.id.categoryText)).setText(label);
				// The cast requires that whatever the cache holds under the label is a Bitmap.
				final Bitmap bitmap = (Bitmap) MemoryCache.getInstance().get(label);
				// Setting null clears a recycled tile's old picture while its own picture loads.
				imageView.setImageBitmap(bitmap);
				if (bitmap == null)
				{
					// The loader gets the label, the position, the grid's resources and this
					// ImageView to fill.
					ImageLoader.downloaderExecutor.execute(new BitmapResourceLoader(activityRef, label, parent.getResources(), position, imageView));
				}
			}
			return convertView;
		}
	}
}
