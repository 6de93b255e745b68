/*
 * Deletes a selection from a LinksHolder page. Checked positions are read from LinksHolder, turned
 * into items, and removed first through the DatabaseManager, then from the page itself. Finishing
 * the mode leads to onDestroyActionMode, which empties the selection, undims the visible cells,
 * and puts OnGalleryItemClick back on the grid. The owner is then told through
 * StateActionModeListener.
 */
package com.braneno.goodfonandroid.listeners;

import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.fragments.DatabaseManager;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Action mode over a grid of the LinksHolder page icatalog: delete removes the checked items
 * from the table behind the grid and from the page. Ending the mode clears the selection and
 * gives taps back to opening items.
 */
public final class ActionModeSelectionCallback implements ActionMode.Callback
{
	private final FragmentActivity activity;
	private final int icatalog;
	private final GridView gridView;
	/**
	 * Implemented by the fragment that owns the grid, so deletes reach its own table, such as the
	 * favourites.
	 */
	private final DatabaseManager databaseManager;
	private final StateActionModeListener stateListener;

	public ActionModeSelectionCallback(FragmentActivity activity, int icatalog, GridView gridView, DatabaseManager databaseManager, StateActionModeListener stateListener)
	{
		this.activity = activity;
		this.icatalog = icatalog;
		this.gridView = gridView;
		this.databaseManager = databaseManager;
		this.stateListener = stateListener;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.action_mode, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		if (item.getItemId() == R.id.actionmode_delete)
		{
			final LinksHolder linksHolder = LinksHolder.getInstance();
			final List<ItemInfo> selected = new ArrayList<ItemInfo>();
			// Checks every index of the page, visible or not. The items are collected before
			// anything is removed, so a removal cannot shift the positions being read.
			for (int i = 0; i < linksHolder.getSize(icatalog); i++)
			{
				if (linksHolder.isGalleryItemChecked(i, icatalog))
					selected.add(linksHolder.getItemInfo(icatalog, i));
			}
			// The table is updated before the page; both get the same list of items.
			databaseManager.deleteFrom(selected);
			linksHolder.deleteItems(selected, icatalog);
			Utils.alert(activity, R.string.action_deleted);
			// Ends the mode, which triggers onDestroyActionMode and its cleanup.
			mode.finish();
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// An empty array stands for no selection, so the adapter shows no cell as checked anymore.
		LinksHolder.getInstance().setGalleryItemsChecked(new SparseBooleanArray(), icatalog);
		// ImageAdapter sets the alpha only when a cell gets another item, so undim the cells here.
		for (int i = 0; i < gridView.getChildCount(); i++)
			((ImageView) gridView.getChildAt(i).findViewById(R.id.image)).setAlpha(255);
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		// Replaces the GallerySelectionListener, so a tap opens the item again instead of toggling
		// it.
		gridView.setOnItemClickListener(new OnGalleryItemClick(icatalog, activity));
		// Lets the owner react once the mode is gone.
		stateListener.onChangeState();
	}
}
