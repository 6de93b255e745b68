/*
 * A single shared LRU cache of bitmaps, created lazily through a holder class, with a budget of
 * one eighth of GoodFonActivityMain.allMemory.
 */
package com.braneno.goodfonandroid.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.braneno.goodfonandroid.activities.GoodFonActivityMain;

public final class MemoryCache extends LruCache
{
	static public MemoryCache getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	private static final class InstanceHolder
	{
		public static final MemoryCache INSTANCE=new MemoryCache();
	}

	@Override
	protected int sizeOf(Object key, Object value)
	{
		Bitmap bitmap = (Bitmap)value;
		// Entries are weighed in whole kilobytes: 1024 row bytes by 768 rows gives 768. A null
		// bitmap, or one under 1 KB, weighs 0.
		return bitmap==null?0:(bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
	}

	private MemoryCache()
	{
		super(GoodFonActivityMain.allMemory>>3);
	}

}
