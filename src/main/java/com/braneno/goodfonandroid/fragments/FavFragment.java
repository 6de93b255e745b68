package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.GetFavTask;
import com.braneno.goodfonandroid.sites.goodfon.GetFavTaskGoodfon;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.List;

/**
 * Grid of favourite items. A long press starts an action mode for selecting items, and deletions go
 * to the favourites table. The goodfon account's favourites are taken in when logged in.
 */
public class FavFragment extends DownloadedFragment implements GetFavTask.OnTaskEndListener
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Gives nothing back unless logged in to goodfon.
		new GetFavTaskGoodfon(this).execute();
	}

	@Override
	protected List<ItemInfo> getItems()
	{
		return DataBaseSqlite.getInstance().getFromFav();
	}

	@Override
	protected int getCatalog()
	{
		return 668;
	}

	@Override
	public void deleteFrom(final List<ItemInfo> links)
	{
		DataBaseSqlite.getInstance().deleteFromFav(links);
	}

	@Override
	public void onTaskEnd(List<ItemInfo> items)
	{
		DataBaseSqlite.getInstance().putToFavs(items);
		final View view = getView();
		if(items!=null && view!=null)
		{
			LinksHolder.getInstance().setItems(getItems(),getCatalog());
			((ImageAdapter)((GridView)view.findViewById(R.id.grid_view)).getAdapter()).refresh();
		}
	}
}
