package com.braneno.goodfonandroid.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.listeners.OnGalleryItemClick;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.List;

/**
 * Grid of the site's listing for one catalog (0 all, 1 search, >1 a category). Pages are loaded
 * one by one into LinksHolder as the grid nears its end.
 */
public class MainFragment extends Fragment implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener, AbsListView.OnScrollListener
{
	private int icatalog;
	private GoodFonActivityMain activity;
	private GridView gridView;
	private View progressBar;
	private View noConnectionImage;
	private ImageAdapter adapter;
	private LinksTask task;
	/**
	 * Set when a page came back empty: no further pages are asked until the catalog is shown again.
	 */
	private boolean isLastPage;

	public MainFragment()
	{
	}

	/**
	 * May run before the fragment is attached; the grid then shows the catalog when its view is made.
	 */
	public void setCatalog(int icatalog, boolean isNeedResetItems)
	{
		Utils.log("setCatalog " + icatalog + " reset " + isNeedResetItems);
		this.icatalog = icatalog;
		LinksHolder.getInstance().setCatalog(icatalog);
		if (isNeedResetItems)
		{
			LinksHolder.getInstance().deletePage(icatalog);
		}
		if (gridView != null)
		{
			showCatalog();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = (GoodFonActivityMain) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.grid_gallery, container, false);
		gridView = (GridView) rootView.findViewById(R.id.grid_view);
		progressBar = rootView.findViewById(R.id.grid_progress);
		noConnectionImage = rootView.findViewById(R.id.noConnectionImage);
		gridView.setOnScrollListener(this);
		showCatalog();
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
	}

	private void showCatalog()
	{
		// A load started for the catalog shown before is dropped; its page is asked again.
		if (task != null)
		{
			task.cancel(false);
			task = null;
		}
		isLastPage = false;
		progressBar.setVisibility(View.GONE);
		noConnectionImage.setVisibility(View.GONE);
		adapter = new ImageAdapter(icatalog, activity);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnGalleryItemClick(icatalog, activity));
		if (LinksHolder.getInstance().getSize(icatalog) == 0)
		{
			loadNextPage();
		}
	}

	private void loadNextPage()
	{
		progressBar.setVisibility(View.VISIBLE);
		task = new LinksTask(icatalog, LinksHolder.getInstance().getLastPageLoadedCatalog(icatalog) + 1);
		task.execute();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The next page is asked once less than a screen of items is left below.
		if (task == null && !isLastPage && totalItemCount > 0 && firstVisibleItem + 2 * visibleItemCount >= totalItemCount)
		{
			loadNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// Selecting the order already in use (as on creation) keeps the loaded pages.
		if (itemPosition != LinksHolder.getInstance().getIsort())
		{
			Utils.log("sort " + itemPosition);
			LinksHolder.getInstance().setIsort(itemPosition);
			LinksHolder.getInstance().deletePages();
			setCatalog(icatalog, false);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		Utils.log("search " + query);
		LinksHolder.getInstance().setFilter(query);
		LinksHolder.getInstance().deletePage(1);
		activity.onSearchRequested();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		return false;
	}

	/**
	 * Downloads one page of the catalog and appends it to LinksHolder on the UI thread.
	 */
	private final class LinksTask extends AsyncTask<Void, Void, List<ItemInfo>>
	{
		private final int catalog;
		private final int page;

		LinksTask(int catalog, int page)
		{
			this.catalog = catalog;
			this.page = page;
		}

		@Override
		protected List<ItemInfo> doInBackground(Void... params)
		{
			final LinksHolder linksHolder = LinksHolder.getInstance();
			Utils.log("loading page " + page + " of " + catalog);
			return LinksDownloader.createLinksDownloader(linksHolder.getSite(), page, catalog,
					linksHolder.getFilter(), linksHolder.getIsort(), linksHolder.isNsfwEnabled()).downloadLinks();
		}

		@Override
		protected void onPostExecute(List<ItemInfo> items)
		{
			task = null;
			progressBar.setVisibility(View.GONE);
			final LinksHolder linksHolder = LinksHolder.getInstance();
			if (items == null || items.isEmpty())
			{
				isLastPage = true;
			}else
			{
				linksHolder.appendItems(items, catalog);
				linksHolder.setLastPageLoadedCatalog(catalog, page);
				adapter.notifyDataSetChanged();
			}
			// Nothing at all to show means the site could not be reached.
			noConnectionImage.setVisibility(linksHolder.getSize(catalog) == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
