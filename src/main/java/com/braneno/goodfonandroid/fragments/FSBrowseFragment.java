/*
 * Lets the user browse image files on the device in a grid of the current directory, with a strip
 * of parent directories above it. FSBrowseAdapter reads the folders, feeds both the grid and the
 * strip, and reports each directory change back through update. A long press starts an action
 * mode. It swaps the grid's tap handler for a GallerySelectionListener that records checked
 * positions in LinksHolder under catalog 0. Delete then reads those positions back against the
 * adapter's current list. Ending the mode empties that selection and gives taps back to the
 * adapter.
 */
package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.listeners.GallerySelectionListener;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses the images on the device storage, starting in the save folder: a grid of the current
 * directory under a strip of its parent directories. A long press starts selecting files
 * (catalog 0, which the adapter dims) for deletion.
 */
@SuppressWarnings("deprecation")
public class FSBrowseFragment extends Fragment implements FSBrowseAdapter.OnFolderChangeListener, ActionMode.Callback
{
	/**
	 * Made anew in each onCreateView; it serves as the grid's adapter and its normal tap handler.
	 */
	private FSBrowseAdapter adapter;
	private GridView gridView;
	private Gallery folders;
	/**
	 * Non-null only while a selection mode is running, so a second long press cannot start another
	 * one.
	 */
	private ActionMode actionMode;

	public FSBrowseFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.grid_filebrowser, container, false);
		gridView = (GridView) rootView.findViewById(R.id.grid_view);
		folders = (Gallery) rootView.findViewById(R.id.gallery);
		// Passing this registers the fragment as the folder-change listener that receives
		// update(depth).
		adapter = new FSBrowseAdapter(getActivity(), this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// startActionMode may give back null; actionMode then stays null, taps still open
				// items, and a later long press can try again.
				if (actionMode == null && (actionMode = ((SherlockFragmentActivity) getActivity()).startActionMode(FSBrowseFragment.this)) != null)
				{
					// Registers a fresh checked array in LinksHolder under catalog 0. The
					// long-pressed cell is toggled at once, so it starts out checked.
					final GallerySelectionListener selection = new GallerySelectionListener(0);
					gridView.setOnItemClickListener(selection);
					selection.select(position, view);
				}
				return true;
			}
		});
		// The strip is backed by the same adapter's folder list, so tapping a parent directory
		// goes through the adapter as well.
		final FSBrowseAdapter.FolderListAdapter folderListAdapter = adapter.getFolderListAdapter();
		folders.setAdapter(folderListAdapter);
		folders.setOnItemClickListener(folderListAdapter);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The thumbnail size may have changed in settings while the fragment was paused.
		gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
		// Files may have been saved or deleted meanwhile.
		adapter.update();
	}

	@Override
	public void onDestroyView()
	{
		// Stopped while the view still exists; a new adapter replaces it when the view is created
		// again.
		adapter.stop();
		super.onDestroyView();
	}

	@Override
	public void update(int depth)
	{
		// The last entry of the strip is the current directory.
		folders.setSelection(depth);
	}

	/**
	 * Returns false when there is no parent directory to go to.
	 */
	public boolean goUp()
	{
		return adapter.goUp();
	}

	public String getCurrentDirName()
	{
		return adapter.getFileBrowser().getCurrentDir().getAbsolutePath();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.action_mode_fs, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		if (item.getItemId() == R.id.actionmode_delete)
		{
			final List<File> files = new ArrayList<File>();
			// Checked positions index the adapter's current list; for example, with 2 and 5
			// checked, getFile(2) and getFile(5) are deleted.
			for (int i = 0; i < adapter.getCount(); i++)
			{
				if (LinksHolder.getInstance().isGalleryItemChecked(i, 0))
					files.add(adapter.getFile(i));
			}
			// The alert and finish follow whether or not any file was checked.
			FSBrowseAdapter.deleteFiles(files);
			Utils.alert(getActivity(), R.string.action_deleted);
			mode.finish();
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		actionMode = null;
		// An empty array replaces the selection, so later reads of catalog 0 find nothing checked.
		LinksHolder.getInstance().setGalleryItemsChecked(new SparseBooleanArray(), 0);
		// Taps go back to the adapter's own handling instead of toggling selection.
		gridView.setOnItemClickListener(adapter);
		// Re-reads the folder and re-binds the cells, which undims them.
		adapter.update();
	}
}
