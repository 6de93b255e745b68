/*
 * Routes the activity's navigation events (site spinner, side list clicks, search, back presses
 * and back stack changes) to one of six NavigationItem screens. showFragment stores the target
 * position and catalog in a shared NavigationContext. The current item's showFragment then sets up
 * the search view and the action bar for the target, gets or creates the target fragment under its
 * enum name as tag, lets the current item adjust the transaction in onLeave, commits, and makes
 * the target current. currentItem, lastItem and toItem track where navigation is and where it is
 * going, and isActivityWasPaused skips the slide animation once after a pause.
 */
package com.braneno.goodfonandroid.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

public final class FragmentNavigationManager implements
		FragmentManager.OnBackStackChangedListener,
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener
{

	public boolean itWasPaused = true;
	/**
	 * The last position passed to showFragment, returned by getPosition.
	 */
	private int position;
	private final GoodFonActivityMain activity;
	private final NavigationContext navigationContext;

	public FragmentNavigationManager(GoodFonActivityMain goodFonActivityMain)
	{
		this.activity = goodFonActivityMain;
		navigationContext=new NavigationContext(activity);
	}

	public boolean onSearchRequested()
	{
		Utils.log("onSearchRequested");

		// A search shows ALL with catalog 1 and keeps the current items.
		showFragment(0, 1, false);
		return true;
	}

	/**
	 * i is a SitesManager.Site ordinal; an index outside its values throws. The colour search menu
	 * is shown only for goodfon and badfon.
	 */
	public void changeSite(final int i)
	{
		Utils.log("changing site "+i);
		activity.spinnerSiteSelect.setSelection(i);
		final SitesManager.Site site=SitesManager.Site.values()[i];

		if (activity.colorSearchMenu != null)
		{
			if (site == SitesManager.Site.goodfon || site==SitesManager.Site.badfon)
			{
				activity.colorSearchMenu.setVisible(true);
			} else
			{
				activity.colorSearchMenu.setVisible(false);
			}
		}

		SitesManager.setActionBarIcon(activity.getSupportActionBar(), site);
		LinksHolder.getInstance().setSite(site);
		// The pages of the old site are dropped, and ALL is shown with catalog 0 and an item
		// reset.
		LinksHolder.getInstance().deletePages();
		showFragment(0, 0, true);
	}


	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// Only a site different from the one in LinksHolder triggers a change, so selecting the
		// current site reloads nothing.
		if(position!= LinksHolder.getInstance().getSite().ordinal())
		{
			changeSite(position);

		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent)
	{
	}

	/**
	 * position is a NavigationItem ordinal, so 2 opens SAVED; an index outside the values throws.
	 */
	public void showFragment(int position, int icatalog, boolean isNeedResetItems)
	{
		Utils.log("showFragment");
		this.position=position;
		navigationContext.categoryCatalog=icatalog;
		navigationContext.isNeedResetItems=isNeedResetItems;

		navigationContext.toItem=NavigationItem.values()[position];

		// The current item, not the target, runs the switch, so its own onLeave is applied.
		navigationContext.currentItem.showFragment(navigationContext);
	}

	@Override
	public void onBackStackChanged()
	{
		navigationContext.currentItem.onBackStackChanged(navigationContext);
	}

	public void onActivityPause()
	{
		// The next showFragment then commits without the slide animation.
		navigationContext.isActivityWasPaused=true;
	}

	@Override
	public void onClick(View v)
	{
		Utils.log("on search query click");

		showFragment(0, 1, false);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = activity.getIntent();
		if (intent != null)
		{
			Utils.log("removing search query");
			// Removes the "tag" and "site" extras from the activity's intent before the list
			// position is shown with catalog 0.
			intent.removeExtra("tag");
			intent.removeExtra("site");
		}

		showFragment(position, 0, false);
	}

	public boolean onBackPressed()
	{
		// True when the current item consumed the back press.
		return navigationContext.currentItem.onBackPressed(navigationContext);
	}

	public int getPosition()
	{
		return position;
	}

	public interface Navigator
	{
		public Fragment getFragment(NavigationContext navigationContext, FragmentManager fragmentManager);
	}

	public enum NavigationItem implements Navigator
	{
		ALL
				{
					@Override
					public void manageSearchView(final NavigationContext navigationContext)
					{
						Utils.log(this+"manage search query");
						// Catalog 1 is search: the search view is expanded if needed and loses
						// focus; any other catalog collapses it.
						if(navigationContext.categoryCatalog==1)
						{
							if(GoodFonActivityMain.searchView.isIconified())
							{
								GoodFonActivityMain.searchView.setIconified(false);
							}
							GoodFonActivityMain.searchView.clearFocus();
						}else
						{
							super.manageSearchView(navigationContext);
						}
					}

					@Override
					public void manageActionBar(final NavigationContext navigationContext)
					{
						Utils.log(this+"manage action bar");
						final ActionBar ab = navigationContext.activity.getSupportActionBar();

						// The title is indexed by catalog number, so titles must have an entry for
						// every catalog shown here.
						ab.setTitle(NavigationContext.titles[navigationContext.categoryCatalog]);
						ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					}

					@Override
					public Fragment getFragment(NavigationContext navigationContext, FragmentManager fragmentManager)
					{
						MainFragment mainFragment;
						// The tag is the enum name, the same tag showFragment commits the fragment
						// under.
						Fragment fragment = fragmentManager.findFragmentByTag(name());

						// Sort list callbacks, the sort selection and the query listener are set
						// only when a new fragment is created; a reused one keeps the earlier
						// ones.
						if (fragment == null)
						{
							mainFragment = new MainFragment();
							ActionBar ab = navigationContext.activity.getSupportActionBar();
							ab.setListNavigationCallbacks(navigationContext.activity.listSortOrder, mainFragment);
							ab.setSelectedNavigationItem(LinksHolder.getInstance().getIsort());

							fragment = mainFragment;

							//set listener for search query when main fragment is shown
							GoodFonActivityMain.searchView.setOnQueryTextListener(mainFragment);
						}

						mainFragment=(MainFragment)fragment;
						// Catalog and reset flag are passed on every call, reused fragment or not.
						mainFragment.setCatalog(navigationContext.categoryCatalog, navigationContext.isNeedResetItems);

						return fragment;
					}
				},

		CATEGORY
				{
					@Override
					public void onLeave(NavigationContext navigationContext, FragmentTransaction fragmentTransaction)
					{
						Utils.log(this+"on leave");
						// Going from the category grid to ALL with a category catalog (above 1)
						// adds this transaction to the back stack, at most once, so back returns
						// to the grid. The default pop in onLeave is not run here.
						if(navigationContext.toItem==ALL && navigationContext.categoryCatalog>1)
						{
							final FragmentManager fragmentManager = navigationContext.activity.getSupportFragmentManager();

							if(fragmentManager.getBackStackEntryCount()==0) {
								fragmentTransaction.addToBackStack(null);
							}


						}
					}

					@Override
					public Fragment getFragment(NavigationContext navigationContext,FragmentManager fragmentManager)
					{
						Fragment fragment = fragmentManager.findFragmentByTag(name());

						if (fragment == null)
						{
							fragment = new CategoryGridFragment();
						}
						return fragment;
					}
				},

		SAVED
				{
					@Override
					public Fragment getFragment(NavigationContext navigationContext,FragmentManager fragmentManager)
					{
						Fragment fragment = fragmentManager.findFragmentByTag(name());

						if (fragment == null)
						{
							fragment = new DownloadedFragment();
						}
						return fragment;
					}
				},

		APPLIED
				{
					@Override
					public Fragment getFragment(NavigationContext navigationContext,FragmentManager fragmentManager)
					{
						Fragment fragment = fragmentManager.findFragmentByTag(name());

						if (fragment == null)
						{
							fragment = new ApplyHistoryFragment();
						}
						return fragment;
					}
				},

		FAV
				{
					@Override
					public Fragment getFragment(NavigationContext navigationContext,FragmentManager fragmentManager)
					{
						Fragment fragment = fragmentManager.findFragmentByTag(name());

						if (fragment == null)
						{
							fragment = new FavFragment();
						}

						return fragment;
					}
				},

		SDCARD
				{
					@Override
					public boolean onBackPressed(NavigationContext navigationContext)
					{
						final FragmentManager fragmentManager=navigationContext.activity.getSupportFragmentManager();
						final Fragment fragment = fragmentManager.findFragmentByTag(name());

						if (fragment != null)
						{
							if(((FSBrowseFragment)fragment).goUp())
							{
								return true;
							}
							return super.onBackPressed(navigationContext);
						}
						return false;
					}

					@Override
					public Fragment getFragment(final NavigationContext navigationContext, FragmentManager fragmentManager)
					{
						Fragment fragment = fragmentManager.findFragmentByTag(name());
						if (fragment == null)
						{
							fragment = new FSBrowseFragment();
						}

						return fragment;
					}

				},
		;

		/**
		 * Leaving any other item immediately pops the top back stack entry, such as the one
		 * CATEGORY's onLeave added.
		 */
		public void onLeave(NavigationContext navigationContext, FragmentTransaction fragmentTransaction)
		{
			Utils.log(this+"on leave");
			final FragmentManager fragmentManager = navigationContext.activity.getSupportFragmentManager();
			if(fragmentManager.getBackStackEntryCount()>0)
			{
				fragmentManager.popBackStackImmediate();
			}
		}

		public final void showFragment(NavigationContext navigationContext)
		{
			Utils.log(this+"show fragment");
			navigationContext.toItem.manageSearchView(navigationContext);
			navigationContext.toItem.manageActionBar(navigationContext);

			final FragmentManager fragmentManager = navigationContext.activity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// One-shot: only the first transaction after a pause skips the animation.
			if (navigationContext.isActivityWasPaused)
			{
				navigationContext.isActivityWasPaused =false;
			} else
			{
				fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			final String toTag = navigationContext.toItem.name();

			final Fragment fragment=navigationContext.toItem.getFragment(navigationContext, fragmentManager);

			// Runs before commit so that CATEGORY can add this same transaction to the back stack.
			navigationContext.currentItem.onLeave(navigationContext, fragmentTransaction);


			// support-v4 r7 destroys a fragment replaced by itself, so the one shown stays.
			(fragment.isAdded() ? fragmentTransaction : fragmentTransaction.replace(R.id.content, fragment, toTag)).commit();

			// lastItem is read by onBackStackChanged to detect a return to the category grid.
			navigationContext.lastItem=navigationContext.currentItem;
			navigationContext.currentItem=navigationContext.toItem;

			navigationContext.activity.viewActionsContentView.showContent();
		}

		public void manageSearchView(NavigationContext navigationContext)
		{
			Utils.log(this+"manageSearchView");

			GoodFonActivityMain.searchView.clearFocus();
			GoodFonActivityMain.searchView.setIconified(true);
			GoodFonActivityMain.searchView.setIconified(true);
		}

		public void manageActionBar(final NavigationContext navigationContext)
		{
			Utils.log(this+"manage action barsuper");
			final ActionBar ab = navigationContext.activity.getSupportActionBar();
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// The title is indexed by ordinal, so navTitles must follow the enum order.
			ab.setTitle(NavigationContext.navTitles[ordinal()]);
		}

		public void onBackStackChanged(NavigationContext navigationContext)
		{
			Utils.log(this+"on back stack changed");
			final FragmentManager fragmentManager = navigationContext.activity.getSupportFragmentManager();

			// Example: CATEGORY goes to ALL with catalog 5, which adds an entry and leaves
			// lastItem at CATEGORY; back pops it, the count reaches 0, and CATEGORY is current
			// again with its own bar and search view.
			if(fragmentManager.getBackStackEntryCount()==0 &&  navigationContext.lastItem==NavigationItem.CATEGORY)
			{
				navigationContext.lastItem=NavigationItem.ALL;
				navigationContext.currentItem=NavigationItem.CATEGORY;

				navigationContext.currentItem.manageActionBar(navigationContext);
				navigationContext.currentItem.manageSearchView(navigationContext);
			}
		}

		public boolean onBackPressed(NavigationContext navigationContext)
		{
			Utils.log(this+"on back pressed");
			// Back always collapses the search view. It is then consumed only when the content
			// panel is shown, which switches to the actions panel.
			GoodFonActivityMain.searchView.setIconified(true);
			GoodFonActivityMain.searchView.setIconified(true);
			if(navigationContext.activity.viewActionsContentView.isContentShown())
			{
				navigationContext.activity.viewActionsContentView.showActions();
				return true;
			}else
			{
				return false;
			}
		}

	}

	/**
	 * Mutable state shared by the manager and every NavigationItem. The two title arrays are
	 * static and loaded from resources only by the first instance.
	 */
	public static final class NavigationContext
	{
		public int categoryCatalog;
		public NavigationItem currentItem=NavigationItem.ALL;
		public NavigationItem lastItem=NavigationItem.ALL;
		public NavigationItem toItem = NavigationItem.ALL;
		public static String[] titles;
		public static String[] navTitles;
		public final GoodFonActivityMain activity;
		public boolean isNeedResetItems;
		public boolean isActivityWasPaused;

		public NavigationContext(GoodFonActivityMain activity)
		{
			this.activity = activity;

			if(titles==null)
				titles = activity.getResources().getStringArray(R.array.titles);

			if(navTitles==null)
				navTitles=activity.getResources().getStringArray(R.array.navigation);
		}
	}

	public String getFolderName()
	{
		// A folder name is returned only while the file browser is current; otherwise the result
		// is null.
		if (navigationContext.currentItem==NavigationItem.SDCARD)
		{
			final Fragment fragment = navigationContext
					.activity
					.getSupportFragmentManager()
					.findFragmentByTag(NavigationItem.SDCARD.name());
			if (fragment != null && fragment instanceof FSBrowseFragment)
			{
				return ((FSBrowseFragment) fragment).getCurrentDirName();
			}
		}
		return null;

	}
}
