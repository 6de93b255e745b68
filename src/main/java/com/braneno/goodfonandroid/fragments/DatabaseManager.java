package com.braneno.goodfonandroid.fragments;

import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * The table behind a grid of items; the selection action mode deletes through it.
 */
public interface DatabaseManager
{
	void deleteFrom(List<ItemInfo> links);
}
