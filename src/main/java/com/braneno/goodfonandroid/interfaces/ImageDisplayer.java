/*
 * Declares one callback for showing an item's image together with a progress bar.
 */
package com.braneno.goodfonandroid.interfaces;

import android.widget.ProgressBar;

import com.braneno.goodfonandroid.utils.ItemInfo;

public interface ImageDisplayer
{
	void displayImage(ItemInfo item, ProgressBar pgb);
}
