package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.AutoChangeService.DownloadOptions;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Walks the site listing of the options: page is the listing page (the site's page page+1),
 * position the item on it. The current page is kept in the auto table, so runs after the first
 * need not fetch it again.
 */
final class InternetLoadStateBundle extends StateBundle
{
	private List<ItemInfo> items;

	InternetLoadStateBundle(Context context, DownloadOptions dopts)
	{
		super(context, dopts);
		items = readItems();
	}

	/**
	 * In stored order: getFromAutoItems gives the newest first.
	 */
	private static List<ItemInfo> readItems()
	{
		final List<ItemInfo> list = DataBaseSqlite.getInstance().getFromAutoItems();
		Collections.reverse(list);
		return list;
	}

	@Override
	public final void reInit()
	{
		super.reInit();
		DataBaseSqlite.getInstance().clearAutoItems();
		items.clear();
	}

	@Override
	public final void nextPosition()
	{
		position++;
		if (position >= items.size())
		{
			// A used page is dropped so the next getItem fetches the following one. An empty
			// page (nothing fetched) is fetched again.
			if (!items.isEmpty())
				page++;
			position = 0;
			DataBaseSqlite.getInstance().clearAutoItems();
			items.clear();
		}
	}

	@Override
	public final File getItem()
	{
		if (items.isEmpty())
		{
			final List<ItemInfo> loaded = LinksDownloader.createLinksDownloader(dopts.site, page + 1, dopts.catalog,
					dopts.filter, dopts.isort, dopts.isNsfwEnabled).downloadLinks();
			if (loaded == null || loaded.isEmpty())
			{
				// Past the last page: the listing starts again, unless it is the network that failed.
				if (!NetworkUtils.isInternetDisonnected(context))
					page = 0;
				return null;
			}
			DataBaseSqlite.getInstance().addAutoItems(loaded);
			items = readItems();
		}
		if (position >= items.size())
			return null;

		final ItemInfo ii = items.get(position);
		ImageParser.createImageParser(dopts.site, ii).parse();
		final File file = FileCache.getInstance().get(ii, ItemLoadState.original_size);
		if (!file.exists() && !NetworkUtils.downloadToFile(file, ii.url_original, ii))
		{
			// A partly written file must not pass for a cached one.
			file.delete();
			return null;
		}
		return file;
	}

	@Override
	public final String printFields()
	{
		return page + ":" + position;
	}
}
