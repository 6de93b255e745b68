package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.utils.LinksHolder;

/**
 * Browses the images on the device storage, starting in the save folder: a grid of the current
 * directory under a strip of its parent directories.
 */
@SuppressWarnings("deprecation")
public class FSBrowseFragment extends Fragment implements FSBrowseAdapter.OnFolderChangeListener
{
	private FSBrowseAdapter adapter;
	private GridView gridView;
	private Gallery folders;

	public FSBrowseFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.grid_filebrowser, container, false);
		gridView = (GridView) rootView.findViewById(R.id.grid_view);
		folders = (Gallery) rootView.findViewById(R.id.gallery);
		adapter = new FSBrowseAdapter(getActivity(), this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
		final FSBrowseAdapter.FolderListAdapter folderListAdapter = adapter.getFolderListAdapter();
		folders.setAdapter(folderListAdapter);
		folders.setOnItemClickListener(folderListAdapter);
		update(adapter.getFileBrowser().getParentDirs().size());
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
		// Files may have been saved or deleted meanwhile.
		adapter.update();
	}

	@Override
	public void onDestroyView()
	{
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
}
