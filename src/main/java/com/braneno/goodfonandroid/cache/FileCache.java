/*
 * A single shared cache of image files on disk, built once by init and then reached through
 * getInstance. get maps an item and a load state to a file in the hidden cache directory or in the
 * save directory, and remembers some of these files in fileMap. put adds a remembered file's size
 * in kilobytes to a running total on a pool thread, records it in the database, and calls clear
 * once the total passes maxSize. clear resets the total and the map at once and hands the deletion
 * to a ClearingRunnable, with this object as its listener; onClearEnded drops the database records
 * and lets the next clear start. clearThreadLock guards totalSize and isClearing during these
 * steps.
 */
package com.braneno.goodfonandroid.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.threads.ClearingRunnable;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.FileUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FileCache implements ClearingRunnable.OnClearEndedListener
{
	private static FileCache instance;
	private static final Object instanceLock = new Object();

	private int maxSize;
	private boolean isClearing;
	private int totalSize;
	private final File cacheDir;
	private final File saveDir;
	private final Object clearThreadLock = new Object();
	// Written by the UI thread, the loaders and a clear on the pool, so every call is synchronized.
	private final Map<String, File> fileMap = Collections.synchronizedMap(new HashMap<String, File>());
	private final Executor threadsWorker = Executors.newFixedThreadPool(5);
	private final Random random = new Random();

	public static void init(final Context context)
	{
		synchronized (instanceLock)
		{
			if (instance == null)
			{
				instance = new FileCache(context);
			}
		}
	}

	public static FileCache getInstance()
	{
		if (instance == null)
		{
			throw new RuntimeException("FileCache must be initialized first");
		}
		return instance;
	}

	private FileCache(final Context context)
	{
		// Shifting left by 10 multiplies the preference by 1024, so 100 becomes 102400; totalSize
		// adds sizes shifted right by 10, which are kilobytes.
		this.maxSize = PreferencesMan.getFileCacheSize(context) << 10;
		// The starting total is the sum of the size keys of the records the database already
		// holds.
		for (Integer size : DataBaseSqlite.getInstance().getFileCacheRecords().keySet())
		{
			this.totalSize += size;
		}

		/*******************saveDir********************/
		String dirPathName = PreferencesMan.getSavePath(context);
		saveDir = FileUtils.getWritableDir(context, dirPathName);
		// The chosen path is written back to preferences only when external storage is mounted.
		if (saveDir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			PreferencesMan.setSavePath(context, saveDir);
		}
		/**********************************************/

		/*******************cacheDir*******************/
		if(saveDir != null) {
			// The cache directory goes under the save directory when there is one, and otherwise
			// under the path read from preferences.
			dirPathName = saveDir.getAbsolutePath();
		}

		final String cacheDirName = ".cache/";

		cacheDir = FileUtils.chkdir(context, dirPathName, cacheDirName);
		/**********************************************/

		Utils.log("FileCache created: saveDir: " + (saveDir == null ? "null" : saveDir.getAbsolutePath()) + " cacheDir : " + (cacheDir == null ? "null" : cacheDir.getAbsolutePath()));
		// Without a cache directory the app is closed, since every cache path is built on it.
		if (cacheDir == null)
		{
			AppUtils.finishApp(context.getString(R.string.could_not_find_writable_storage), context);
		}
	}


	/**
	 * The name is the decimal hash of the string, so "abc" gives "96354". A null or empty string
	 * gets a random name that no later call will find again.
	 */
	private String toCacheFileName(final String s)
	{
		return s == null || s.isEmpty() ? String.valueOf(random.nextInt(Integer.MAX_VALUE)) : String.valueOf(s.hashCode());
	}

	public boolean haveNoSDCard()
	{
		return saveDir == null;
	}

	/**
	 * Does nothing while a clear is running or when cacheDir is not a directory. The map and the
	 * total are reset before the files are deleted on the pool.
	 */
	public void clear(final ClearingRunnable.OnClearEndedListener onClearEnded)
	{
		synchronized (clearThreadLock)
		{
			if (!isClearing && cacheDir.isDirectory())
			{
				isClearing = true;
				totalSize = 0;
				fileMap.clear();

				Utils.log("add clearing file cache task");
				threadsWorker.execute(new ClearingRunnable(cacheDir, this, onClearEnded));
			}
		}
	}

	public Bitmap getBitmapFromFile(final ItemInfo ii, final ItemLoadState ils)
	{
		return BitmapUtils.getBitmapFromFile(get(ii, ils), ils);
	}

	/**
	 * A negative size throws. Only a file that is already a value in fileMap is counted; any other
	 * file is ignored.
	 */
	public void put(final File file, final Integer size)
	{
		if (size < 0) {
			throw new RuntimeException("size<0 " + size);
		}
		if (fileMap.containsValue(file))
		{
			final String absolutePath= file.getAbsolutePath();

			threadsWorker.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// The same lock as clear(), which resets totalSize; clear() takes it again
					// here.
					synchronized (clearThreadLock)
					{
						FileCache.this.totalSize += size;
						Utils.log("checksize maxSize : " + totalSize + " >? " + maxSize);
						if (totalSize > maxSize)
						{
							clear(null);
						}
					}
					// The database record is written outside the lock, after any clear this call
					// started.
					DataBaseSqlite.getInstance().addFileCacheRecord(absolutePath, size);
				}
			});
		}
	}

	/**
	 * The destination comes from get, and only a successful copy is counted, with its length in
	 * kilobytes: 150000 bytes give 146.
	 */
	public boolean copyToFileCache(final File srcFile, final ItemInfo ii, final ItemLoadState ils)
	{
		boolean success=false;
		final File dest = get(ii, ils);
		if (FileUtils.copyFile(srcFile, dest))
		{
			success = true;
			put(dest, (int) dest.length() >> 10);
		}
		return success;
	}

	public File getSavedFile(String name)
	{
		// If saveDir is null, java.io.File treats this as a path made from name alone.
		return new File(saveDir, name);
	}

	public File getSaveDir()
	{
		return saveDir;
	}

	/**
	 * A name not in the map is resolved only for small_thumb, by its hashed name; any other state
	 * throws. BitmapFactory returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap getSmallBitmapFromFile(final String name, ItemLoadState itemLoadState)
	{
		File f = fileMap.get(name);
		if (f == null)
		{
			switch(itemLoadState)
			{
				case small_thumb:
					f = new File(cacheDir, toCacheFileName(name));
					break;
				default:
					throw new IllegalArgumentException("not realized");
			}
		}

		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	public void putBitmap(Bitmap bitmap, final String name, ItemLoadState itemLoadState) throws IOException
	{
		OutputStream os = null;
		File f = fileMap.get(name);
		if(f == null)
		{
			switch (itemLoadState)
			{
				case small_thumb:
					f = new File(cacheDir, toCacheFileName(name));
					// Putting the file in the map is what lets put count its size.
					fileMap.put(name, f);
					break;
				default:
					throw new IllegalArgumentException("not realized");
			}
		}

		try
		{
			os = new FileOutputStream(f);
			// Written as JPEG at quality 50.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
		}finally
		{
			StreamUtils.silentlyClose(null, os);
			put(f, (int)(f.length() >> 10));
		}
	}

	public File get(final ItemInfo ii, final ItemLoadState ils)
	{
		if (ii == null)
		{
			throw new IllegalStateException("ii is null");
		}

		if (ii == null)
		{
			throw new IllegalArgumentException("ii is null");
		}

		final String fullUrl;

		// Chooses the key for fileMap. States not listed fall back to url_small.
		switch (ils)
		{
			case small_thumb:
				fullUrl = ii.url_small;
				break;
			case big_thumb:
				fullUrl = ii.url_thumb_big;
				break;
			case original_size:
				fullUrl = ii.url_original;
				break;
			case wall_size:
				fullUrl = ii.url_big;
				break;
			case save_wall:
				fullUrl = ii.filename_wall;
				break;
			case save_original:
				fullUrl=ii.filename_original;
				break;
			default:
				fullUrl = ii.url_small;
				break;
		}

		// A remembered file for the key is returned as is, so for an unlisted state a remembered
		// small thumbnail is returned instead of the exception below.
		File f = fileMap.get(fullUrl);
		if (f == null)
		{
			switch(ils)
			{
				// Only small and big thumbnails are remembered, so only they are counted by put.
				// The other states build a new File on every call.
				case small_thumb:
					f = new File(cacheDir, toCacheFileName(ii.url_small));
					fileMap.put(fullUrl, f);
					break;
				case big_thumb:
					f = new File(cacheDir, toCacheFileName(ii.url_thumb_big));
					fileMap.put(fullUrl, f);
					break;
				case original_size:
					f = new File(cacheDir, toCacheFileName(ii.url_original));
					break;
				case wall_size:
					f = new File(cacheDir, toCacheFileName(ii.url_big));
					break;
				// Saved files keep their own file names in saveDir and are not hashed.
				case save_wall:
					f = new File(saveDir, ii.filename_wall);
					break;
				case save_original:
					f = new File(saveDir, ii.filename_original);
					break;
				default:
					throw new RuntimeException("not realized "+ils);
			}
		}


		return f;
	}

	@Override
	public void onClearEnded()
	{
		synchronized (clearThreadLock)
		{
			Utils.log("clear file cache ended");
			DataBaseSqlite.getInstance().clearFileCacheRecords();
			isClearing = false;
		}
	}

	/**
	 * Stored as given, without the shift the constructor applies, so the value must already be in
	 * kilobytes. It is checked only on the next counted put.
	 */
	public void setCacheMaxSize(final int maxSize)
	{
		this.maxSize = maxSize;
	}

	public int getCurrentCacheSize()
	{
		return totalSize;
	}


}
