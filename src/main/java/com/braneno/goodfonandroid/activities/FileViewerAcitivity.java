/*
 * Shows one image file named by the "filename" intent extra in a BigSurfaceView, with a black
 * overlay action bar whose title is that filename. The options menu drives three paths: home
 * closes the screen; apply starts an action mode that turns on selection on the surface and, from
 * there, either scales to the selection or hands the surface and the desired wallpaper size to
 * SetBackgroundAsync; share sends the surface's file through a chooser. onCreate must set the
 * surface field and the requested sizes before any menu path reads them.
 */
package com.braneno.goodfonandroid.activities;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.SetBackgroundAsync;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

public class FileViewerAcitivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so both overlay requests come
		// before the try block.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

		Intent intent=getIntent();
		// Any failure here, including missing extras making getExtras() null, is logged and closes
		// the activity instead of leaving a half-built screen.
		try {
			filename = intent.getExtras().getString("filename");
			setContentView(R.layout.full_image);
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
			SitesManager.setActionBarIcon(ab, LinksHolder.getInstance().getSite());
			ab.setTitle(filename);

			surface = (BigSurfaceView) findViewById(R.id.bigSurfaceView);
			// The wallpaper's desired minimum size is passed to the surface so its selection can
			// match it, and is kept for SetBackgroundAsync.
			requestedWallHeight = WallpaperManager.getInstance(this).getDesiredMinimumHeight();
			requestedWallWidth = WallpaperManager.getInstance(this).getDesiredMinimumWidth();
			surface.setSelectionRequestedSizes(requestedWallWidth, requestedWallHeight);

			surface.setBitmapFile(new File(filename));

		} catch (Exception e) {
			Utils.log("Error while get intent params: "+e.getMessage());
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_sd_image, menu);
		return super.onCreateOptionsMenu(menu);

	}

	private BigSurfaceView surface;
	/**
	 * Set in onCreate and read later by the apply action, so the wallpaper is set at the same size
	 * the selection was made for.
	 */
	int requestedWallHeight;
	int requestedWallWidth;
	private String filename;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		if(id == android.R.id.home) {
			finish();
		} else if(id== R.id.menu_apply) {
			// The action mode callback uses this local reference, taken from the field when the
			// mode starts.
			final BigSurfaceView surface=this.surface;
			startActionMode(new ActionMode.Callback() {
				public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
					getSupportMenuInflater().inflate(R.menu.full_image_select, menu);
					// Selection is on only while the action mode is open; onDestroyActionMode
					// turns it off again however the mode ends.
					surface.setSelectEnabled(true);
					getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
					return true;
				}

				public void onDestroyActionMode(ActionMode actionMode) {
					surface.setSelectEnabled(false);

				}

				// Returning false reports that the menu built in onCreateActionMode was not
				// changed.
				public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
					return false;
				}

				public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
					int id=menuItem.getItemId();
					if(id== R.id.menu_wall_apply) {
						// The apply is recorded in the database before the background task starts.
						DataBaseSqlite.getInstance().addApplyLast();
						new SetBackgroundAsync(FileViewerAcitivity.this, surface, requestedWallWidth, requestedWallHeight).execute();
					}else if(id== R.id.menu_wall_11) {
						surface.scaleToSelection();
					}
					return true;
				}
			});
		} else if(id== R.id.menu_share) {
			File f = surface.getFile();
			// A null file means there is nothing to share, so the menu item then does nothing.
			if (f != null) {
				Uri uri = Uri.fromFile(f);
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "GoodFon Android");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(shareIntent,getString(R.string.full_image_share_via)));
			}
		}
		// Every item, including ids not handled above, is reported as consumed.
		return true;
	}
}
