package com.braneno.goodfonandroid.listeners;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.LinksHolder;

/**
 * While the selection action mode lives, a tap toggles the item's selection instead of opening
 * it. The checked positions are registered in LinksHolder under the page, where the adapter and
 * the action mode read them.
 */
public final class GallerySelectionListener implements AdapterView.OnItemClickListener
{
	private final SparseBooleanArray checked = new SparseBooleanArray();

	public GallerySelectionListener(int icatalog)
	{
		LinksHolder.getInstance().setGalleryItemsChecked(checked, icatalog);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		select(position, view);
	}

	public void select(int position, View view)
	{
		final boolean isChecked = !checked.get(position);
		checked.put(position, isChecked);
		// The same dimming ImageAdapter gives checked items.
		((ImageView) view.findViewById(R.id.image)).setAlpha(isChecked ? 32 : 255);
	}
}
