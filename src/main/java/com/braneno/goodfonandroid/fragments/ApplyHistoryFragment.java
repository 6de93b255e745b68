package com.braneno.goodfonandroid.fragments;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * Grid of the items applied as wallpaper, newest first. A long press starts an action mode for
 * selecting items, and deletions go to the applied-items table.
 */
public class ApplyHistoryFragment extends DownloadedFragment
{
	@Override
	protected List<ItemInfo> getItems()
	{
		return DataBaseSqlite.getInstance().getFromApply();
	}

	@Override
	protected int getCatalog()
	{
		return 667;
	}

	@Override
	public void deleteFrom(final List<ItemInfo> links)
	{
		DataBaseSqlite.getInstance().deleteFromApply(links);
	}
}
