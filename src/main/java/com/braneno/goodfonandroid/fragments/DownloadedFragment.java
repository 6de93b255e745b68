/*
 * Shows a grid of items read from the database and lets a long press start a multi-select action
 * mode whose deletions go to the saved list. onCreateView keeps the grid only through a weak
 * reference. onActivityCreated then stores the items in LinksHolder under the catalog number and
 * wires the adapter and the click listeners. getItems and getCatalog are protected, so the list
 * and its number can be overridden. isActionModeStarted is set when a mode starts and cleared by
 * onChangeState, which stops a second mode from being opened.
 */
package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.listeners.ActionModeSelectionCallback;
import com.braneno.goodfonandroid.listeners.GallerySelectionListener;
import com.braneno.goodfonandroid.listeners.OnGalleryItemClick;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadedFragment extends Fragment implements DatabaseManager, StateActionModeListener
{
	public static final String TAG = DownloadedFragment.class.getSimpleName();
	/**
	 * A weak reference, so the grid can be collected after its view is gone; each use checks for
	 * null.
	 */
	private WeakReference<GridView> gridViewRef;
	private boolean isActionModeStarted;

	public DownloadedFragment()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final FragmentActivity activity=getActivity();
		final GridView gridView = gridViewRef.get();
		// If the grid was already collected, nothing is wired.
		if(gridView!=null)
		{
			final GoodFonActivityMain mainActivity = (GoodFonActivityMain) activity;
			final List<ItemInfo> list = getItems();
			final int icatalog = getCatalog();
			// The adapter and the listeners receive only the catalog number, not the list, so the
			// list is stored in LinksHolder under that number first.
			LinksHolder.getInstance().setItems(list,icatalog);
			gridView.setAdapter(new ImageAdapter(icatalog, activity));
			gridView.setOnItemClickListener(new OnGalleryItemClick(icatalog, activity));
			gridView.setOnItemLongClickListener(new MyOnItemLongClickListener(mainActivity, gridView));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.grid_gallery, container, false);
		GridView gridView = (GridView)rootView.findViewById(R.id.grid_view);
		gridViewRef=new WeakReference<GridView>(gridView);
		return rootView;
	}

	@Override
	public void onResume()
	{
		final GridView gridView = gridViewRef.get();
		if(gridView==null)
		{
			Utils.log("lost view");
		}else
		{
			// The column width follows the thumbnail size from LinksHolder and is applied again on
			// each resume.
			gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
			super.onResume();
		}
	}

	/**
	 * The list shown, and its LinksHolder page; the applied and favourites lists give their own.
	 */
	protected List<ItemInfo> getItems()
	{
		return DataBaseSqlite.getInstance().getFromIndex();
	}

	protected int getCatalog()
	{
		// The LinksHolder key for this list.
		return 666;
	}

	@Override
	public void deleteFrom(final List<ItemInfo> links)
	{
		// Deletions chosen in the action mode are removed from the saved records.
		DataBaseSqlite.getInstance().deleteFromSaved(links);
	}

	@Override
	public void onChangeState()
	{
		// Clears the flag so that the next long press can start a new action mode.
		isActionModeStarted=false;
	}

	private final class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		private final GoodFonActivityMain activity;
		private final int icatalog;
		private final GridView gridView;
		/**
		 * Set when a long press arrives while the actions panel is shown, so the next long press
		 * only clears it.
		 */
		private boolean wasMoved;

		public MyOnItemLongClickListener(GoodFonActivityMain activity, GridView gridView)
		{
			this.activity = activity;
			this.icatalog = getCatalog();
			this.gridView = gridView;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			boolean consumed = false;

			// For example, a press with the panel shown sets wasMoved and returns false; the next
			// press with it hidden clears it and returns false; only the third opens the mode.
			if(activity.isActionsShown())
			{
				wasMoved =true;
			}else if (wasMoved)
			{
				wasMoved =false;
			}else
			{

				if (!isActionModeStarted)
				{
					final ActionModeSelectionCallback amsc = new ActionModeSelectionCallback(DownloadedFragment.this.getActivity(), icatalog, gridView, DownloadedFragment.this, DownloadedFragment.this);

					// A null mode means none was started: the flag stays false, but the press is
					// still consumed.
					if (activity.startActionMode(amsc) != null)
					{
						final GallerySelectionListener gallerySelectionListener = new GallerySelectionListener(icatalog);
						// While the mode is open, item clicks toggle the selection, and the
						// pressed item is selected first.
						gridView.setOnItemClickListener(gallerySelectionListener);
						gallerySelectionListener.select(position, view);
						isActionModeStarted=true;
					}


				}

				consumed = true;
			}

			return consumed;
		}
	}
}
