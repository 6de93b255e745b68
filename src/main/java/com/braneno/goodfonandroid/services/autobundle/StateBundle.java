/*
 * Cursor over the images used for automatic wallpaper changes. create picks the source from the
 * menu position: the favourites, applied or saved lists from the database, image files in a
 * directory, or, for any other item, InternetLoadStateBundle. The constructor restores the
 * persisted page and position from preferences. The service calls getItem, then nextPosition, then
 * save, so the advanced position is written back each time.
 */
package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.AutoChangeService.DownloadOptions;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public abstract class StateBundle
{		
	/**
	 * The three database-backed bundles differ only in which database list they query.
	 */
	private static final class FavStateBundle extends DatabaseStateBundle
	{
		public FavStateBundle(Context context, DownloadOptions dopts)
		{
			super(context, dopts);
		}

		@Override
		protected final List<ItemInfo> getItemsFromDb()
		{
			return DataBaseSqlite.getInstance().getFromFav();
		}
	}
	
	private static final class AppliedStateBundle extends DatabaseStateBundle
	{
		public AppliedStateBundle(Context context, DownloadOptions dopts)
		{
			super(context, dopts);
		}

		@Override
		protected final List<ItemInfo> getItemsFromDb()
		{
			return DataBaseSqlite.getInstance().getFromApply();
		}
	}
	
	private static final class SavedStateBundle extends DatabaseStateBundle
	{
		public SavedStateBundle(Context context, DownloadOptions dopts)
		{
			super(context, dopts);
		}

		@Override
		protected final List<ItemInfo> getItemsFromDb()
		{
			return DataBaseSqlite.getInstance().getFromIndex();
		}
	}
	
	private static final class SdcardStateBundle extends StateBundle
	{	
		private final File[] listFiles;		
		public SdcardStateBundle(Context context, DownloadOptions dopts)
		{
			super(context, dopts);
			File file = null;
			// A non-empty fileName is used as the directory to scan; otherwise the cache's save
			// directory is used.
			if (dopts.fileName != null && !dopts.fileName.isEmpty())
				file = new File(dopts.fileName);
			else
				file = FileCache.getInstance().getSaveDir();
			
			// listFiles returns null when the path is not a readable directory, which getItem and
			// nextPosition treat as an empty list. The match is by substring and is
			// case-sensitive, so "a.jpg.bak" passes and "A.JPG" does not.
			listFiles = file.listFiles(new FilenameFilter()
			{			
				@Override
				public final boolean accept(File dir, String filename)
				{
					return (filename.contains(".jpg")
							|| filename.contains(".png")
							|| filename.contains(".jpeg"));
				}
			});
		}		
		@Override
		public final void nextPosition()
		{
			// With no files, the position is left unchanged.
			if (listFiles != null && listFiles.length != 0)
			{
				position++;
				
				if (position >= listFiles.length)
					position = 0;
			}			
		}
		@Override
		public final File getItem()
		{
			// A restored position can exceed the current file count, for example after files are
			// deleted. With 3 files and position 5, this returns null, and nextPosition then gives
			// 6, which wraps to 0.
			if (listFiles == null || listFiles.length == 0 || position >= listFiles.length)
			{
				return null;
			}
			else
			{
				return listFiles[position];
			}
		}
		@Override
		public final String printFields()
		{
			return String.valueOf(position);
		}	
	}
	
	private static abstract class DatabaseStateBundle extends StateBundle
	{
		private final List<ItemInfo> items;
		
		public DatabaseStateBundle(Context context, DownloadOptions dopts)
		{
			super(context, dopts);
			// This runs from the constructor after StateBundle has called DataBaseSqlite.init, so
			// each override can query the database at once. Subclass fields are not yet set at
			// this point, and the current overrides use only the singleton.
			items = getItemsFromDb();
		}	
		
		protected abstract List<ItemInfo> getItemsFromDb();

		@Override
		public final void nextPosition()
		{
			// Wraps to 0. For an empty list, 0 becomes 1, which is at least the size 0, so the
			// position resets to 0.
			position++;
			
			if (position >= items.size())
				position = 0;		
		}
		@Override
		public final File getItem()
		{			
			File result = null;
			
			if (!items.isEmpty() && position < items.size())
			{
				ItemInfo ii = items.get(position);
				
				if (ii != null)
				{
					// The item is parsed for the chosen site before the cache lookup. A null
					// result from the cache counts as a failed attempt in the service's retry
					// loop.
					ImageParser.createImageParser(dopts.site, ii).parse();
					result = FileCache.getInstance().get(ii, ItemLoadState.original_size);
				}				
			}	
			
			return result;
		}
		@Override
		public final String printFields()
		{
			return String.valueOf(position);
		}	
	}
	
	public static StateBundle create(Context context, DownloadOptions dopts)
	{
		switch (dopts.menuPosition)
		{
			case FAV:
				return new FavStateBundle(context, dopts);			
			case APPLIED:
				return new AppliedStateBundle(context, dopts);			
			case SAVED:
				return new SavedStateBundle(context, dopts);			
			case SDCARD:
				return new SdcardStateBundle(context, dopts);
			default:
				return new InternetLoadStateBundle(context, dopts);
		}			
	}
	
	StateBundle(Context context, DownloadOptions dopts)
	{		
		this.context = context;
		this.dopts = dopts;
		// The database is initialised here, before any subclass constructor queries it. The
		// persisted state is then read into this bundle.
		DataBaseSqlite.init(this.context);
		PreferencesMan.readAutoOptions(this, this.context);
	}
			
	/**
	 * Only resets the fields; the caller must call save to persist them.
	 */
	public void reInit()
	{
		page = 0;
		position = 0;
	}
	
	public final void setLastPage(int lastPage)
	{
		page = lastPage;
	}
	
	public final void setLastPosition(int lastPosition)
	{
		position = lastPosition;
	}
	
	public final void save()
	{
		PreferencesMan.writeAutoOptions(this, context);
	}
	public final int getPage()
	{
		return page;
	}
	public final int getPosition()
	{
		return position;
	}
	
	public abstract File getItem();
	public abstract void nextPosition();
	public abstract String printFields();
	
	final Context context;
	final DownloadOptions dopts;
	int page;
	int position;
}
