/*
 * Settings screen that loads its preferences from XML, fills in list entries and summaries, and
 * sends most button taps through one click handler that branches on the preference key. Taps open
 * dialogs: the change log, a market page, site login dialogs, a directory chooser, and a number
 * picker built from a seek bar and a text field. Each picker's OK button writes the default
 * SharedPreferences, refreshes that preference's summary and applies a side effect: a new cache
 * limit or a rescheduled alarm. The "isFull" intent extra decides whether the account buttons open
 * login dialogs or are disabled or replaced.
 */
package com.braneno.goodfonandroid.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.braneno.filebrowser.DirChooserDialog;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.handler.SlideShowHandler;
import com.braneno.goodfonandroid.receivers.AlarmScheduledReceiver;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ChangeLog;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.List;

public class PreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Keeps a seek bar and a text field showing the same number, with seek bar progress one less
	 * than the shown value, so getValue adds 1 back.
	 */
	public static final class ChooseValueViewMediator implements TextWatcher,
			SeekBar.OnSeekBarChangeListener {
		private final SeekBar seekBar;
		private final EditText editText;
		/**
		 * Mirrors the seek bar's maximum; it only ever grows, when a larger value is given.
		 */
		private int max;
		/**
		 * True only while the user drags the bar; it stops each widget's update from echoing back
		 * into the other.
		 */
		private boolean isSeeking;

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		/**
		 * Order matters: the text listener is attached before setText, so setting the text runs
		 * onTextChanged right away and corrects the progress. Example: initialSize 50 first sets
		 * progress 51, then setText("50") resets it to 49, so getValue() returns 50.
		 */
		public ChooseValueViewMediator(View viewLayout, int initialSize) {
			seekBar = (SeekBar) viewLayout.findViewById(R.id.choose_size_seekBar);
			editText = (EditText) viewLayout.findViewById(R.id.choose_size_EditText);
			// Moving focus to the stub keeps the text field from taking focus and opening the
			// keyboard when the dialog appears.
			editText.clearFocus();
			viewLayout.findViewById(R.id.requestFocusStub).requestFocus();
			seekBar.setOnSeekBarChangeListener(this);
			editText.addTextChangedListener(this);
			max = seekBar.getMax();
			if (initialSize + 1 > max) {
				max = initialSize + 1;
				seekBar.setMax(max);
			}
			seekBar.setProgress(initialSize + 1);
			editText.setText(String.valueOf(initialSize));
		}

		public int getValue() {
			return seekBar.getProgress() + 1;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags write the text; progress set from typed text must not overwrite what the
			// user is typing.
			if (isSeeking) {
				editText.setText(String.valueOf(progress + 1));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isSeeking = false;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// While dragging, the text set by onProgressChanged arrives here and is ignored, which
			// prevents a loop.
			if (!isSeeking) {
				int value;
				try {
					// Empty or non-numeric text throws here and is reset to 20, stored as progress
					// 19. Calling setText inside the listener re-enters this method with "20",
					// which gives the same result.
					value = Integer.parseInt(String.valueOf(s)) - 1;
				} catch (NumberFormatException e) {
					value = 19;
					editText.setText("20");
				}
				// Typed numbers above 8193 are also reset to 20.
				if (value > 8192) {
					value = 19;
					editText.setText("20");
				}
				// The bar stretches to fit larger typed values. Values below 1 give negative
				// progress, which SeekBar clamps to 0, so getValue returns 1.
				if (value > max) {
					seekBar.setMax(value);
					max = value;
				}
				seekBar.setProgress(value);
			}
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isFull = false;
		Intent fromActivityIntent = getIntent();
		// Without an intent the screen closes before any preference is loaded.
		if (fromActivityIntent != null) {
			try {
				isFull = fromActivityIntent.getBooleanExtra("isFull", false);
			} catch (Exception ex) {
				Utils.log("no intent extra information");
			}
		} else {
			finish();
			return;
		}

		addPreferencesFromResource(R.xml.preferences);

		final Preference buttonVote = findPreference("pref_button_vote");
		final ListPreference listPrefAnimations = (ListPreference) findPreference("pref_slideshow_effect");
		listPrefAnimations.setEntries(R.array.slideshowAnimations);
		listPrefAnimations.setEntryValues(SlideShowHandler.getSlideAnimationsStrings());

		final ListPreference listPrefSourceOnStart = (ListPreference) findPreference("application_source_on_start");
		listPrefSourceOnStart.setEntries(R.array.servers);
		// The fetched array is reused as the entry values and overwritten with each entry's index.
		// For three servers the stored values are "0", "1" and "2", and the listener below turns
		// the chosen index back into the display name.
		final String[] serversArray = getResources().getStringArray(R.array.servers);
		for (int i = 0; i < serversArray.length; i++) {
			serversArray[i] = Integer.toString(i);
		}
		listPrefSourceOnStart.setEntryValues(serversArray);
		listPrefSourceOnStart.setSummary(listPrefSourceOnStart.getEntry());
		final CharSequence[] entries = listPrefSourceOnStart.getEntries();

		listPrefSourceOnStart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue) {
				// The new value is the index string, so parsing it selects the matching entry for
				// the summary.
				listPrefSourceOnStart.setSummary(entries[Integer.parseInt((String) objValue)]);
				return true;
			}
		});

		buttonVote.setOnPreferenceClickListener(this);
		findPreference("pref_button_about").setOnPreferenceClickListener(this);

		Preference buttonGoodFonAcc = findPreference("pref_button_goodfon_account");
		Preference buttonWallbaseAcc = findPreference("pref_button_wallbase_account");
		Preference buttonDeviantartAcc = findPreference("pref_button_deviantart_account");
		Preference buttonSavePath = findPreference("application_save_dir");
		Preference buttonCacheSize = findPreference("pref_filecache_size");

		Preference buttonAutoInterval = findPreference("auto_changing_interval");
		int autoInterval = PreferencesMan.getAutoInterval(PreferencesActivity.this);
		buttonAutoInterval.setSummary(String.valueOf(autoInterval) + " " + "m");
		buttonAutoInterval.setOnPreferenceClickListener(this);

		CheckBoxPreference check = (CheckBoxPreference) findPreference("auto_enabled");
		check.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stores the flag, then schedules or cancels the repeating alarm to match.
				// Returning true lets the checkbox save its new state.
				Boolean state = (Boolean) newValue;
				PreferencesMan.setAutoEnabled(PreferencesActivity.this, state);
				AlarmScheduledReceiver.scheduleRepeat(PreferencesActivity.this, state);
				return true;
			}

		});

		buttonSavePath.setOnPreferenceClickListener(this);
		buttonSavePath.setSummary(PreferencesMan.getSavePath(PreferencesActivity.this));

		buttonCacheSize.setOnPreferenceClickListener(this);
		int cacheSize = PreferencesMan.getFileCacheSize(PreferencesActivity.this);
		buttonCacheSize.setSummary(String.valueOf(cacheSize) + " MB");

		// In the full mode all three account buttons share the click handler. Otherwise the
		// DeviantArt button becomes a market link and the other two are disabled.
		if (isFull) {
			buttonGoodFonAcc.setOnPreferenceClickListener(this);
			buttonWallbaseAcc.setOnPreferenceClickListener(this);
			buttonDeviantartAcc.setOnPreferenceClickListener(this);
		} else {
			buttonDeviantartAcc.setTitle("GoodFon+ on Google Market...");
			buttonDeviantartAcc.setEnabled(true);
			buttonDeviantartAcc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// The market URI names a fixed package rather than this app's own, unlike the
					// vote button.
					Uri uri = Uri.parse("market://details?id=com.goodfonandroidpro");
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						Utils.alert(PreferencesActivity.this,
								R.string.pref_market_couldn_t_launch_the_market);
					}
					return true;
				}
			});

			buttonGoodFonAcc.setEnabled(false);
			buttonWallbaseAcc.setEnabled(false);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each branch is picked by the preference key. Keys with no branch fall through, and true
		// is returned in every case, so the click always counts as handled.
		String preferenceKey = preference.getKey();

		if ("pref_button_about".equals(preferenceKey)) {
			ChangeLog cl = new ChangeLog(this);
			cl.getFullLogDialog().show();
		} else if ("pref_button_vote".equals(preferenceKey)) {
			// A device with no app for the market URI throws ActivityNotFoundException, and the
			// user sees an alert instead.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Utils.alert(this, R.string.pref_market_couldn_t_launch_the_market);
			}
		} else if ("pref_button_goodfon_account".equals(preferenceKey)) {
			SitesManager.createLoginDialog(SitesManager.Site.goodfon, this).show();
		} else if ("pref_button_wallbase_account".equals(preferenceKey)) {
			SitesManager.createLoginDialog(SitesManager.Site.wallbase, this).show();
		} else if ("pref_button_deviantart_account".equals(preferenceKey)) {
			SitesManager.createLoginDialog(SitesManager.Site.deviantart, this).show();
		} else if ("application_save_dir".equals(preferenceKey)) {

			// The chooser is rooted at "/" but opens at external storage when the platform reports
			// one.
			final DirChooserDialog dialog = new DirChooserDialog(getLayoutInflater(), new File("/"));

			File dirToShow = Environment.getExternalStorageDirectory();

			if (dirToShow != null) {
				dialog.navigateTo(dirToShow);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);

			builder.setView(dialog.getView())

					.setTitle(R.string.select_directory)

					.setPositiveButton(R.string.changelog_ok_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dial, int which) {
									String dirName = dialog.getDirectory();
									// A null directory means nothing was picked, so the stored
									// path stays as it was.
									if (dirName == null) {
										Utils.alert(PreferencesActivity.this,
												R.string.no_directory_selected);
									} else {
										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(PreferencesActivity.this)
												.edit();
										// The path is written under the same key as the
										// preference, then that preference's summary is updated to
										// match.
										editor.putString(
												"application_save_dir", dirName);
										editor.commit();
										Preference p = findPreference("application_save_dir");
										assert p != null;
										p.setSummary(dirName);
									}
								}
							})

					.setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			AlertDialog inputDialog = builder.create();
			inputDialog.show();
		} else if ("pref_filecache_size".equals(preferenceKey)) {
			// The cache picker and the interval picker share one layout and the mediator, each
			// starting from its own stored value.
			View view = getLayoutInflater().inflate(R.layout.choose_size, null);
			final int initialCacheSize = PreferencesMan.getFileCacheSize(PreferencesActivity.this);
			final ChooseValueViewMediator mediator = new ChooseValueViewMediator(view,
					initialCacheSize);

			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setTitle(R.string.enterCacheSize);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Reads the seek bar through the mediator, which already holds any clamped or
					// reset value, not the raw text.
					int value = mediator.getValue();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
							PreferencesActivity.this).edit();
					editor.putInt("pref_filecache_size", value);
					editor.commit();

					Preference p = findPreference("pref_filecache_size");
					assert p != null;
					p.setOnPreferenceClickListener(PreferencesActivity.this);
					p.setSummary(String.valueOf(value) + " MB");
					// Shifting left by 10 multiplies by 1024, so a 50 MB setting passes 51200 to
					// the cache.
					FileCache.getInstance().setCacheMaxSize(value << 10);
				}
			});
			ad.setView(view);
			AlertDialog inputDialog = ad.create();
			// Keeps the keyboard hidden when the dialog opens, together with the focus stub in the
			// mediator.
			inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			inputDialog.show();
		} else if ("auto_changing_interval".equals(preferenceKey)) {
			View view = getLayoutInflater().inflate(R.layout.choose_size, null);
			final int initialInterval = PreferencesMan
					.getAutoInterval(PreferencesActivity.this);
			final ChooseValueViewMediator mediator = new ChooseValueViewMediator(view,
					initialInterval);

			AlertDialog.Builder ad = new AlertDialog.Builder(PreferencesActivity.this);
			ad.setTitle(R.string.auto_wallpaper_changer);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					int value = mediator.getValue();

					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
							PreferencesActivity.this).edit();
					editor.putInt("auto_changing_interval", value);
					editor.commit();

					// reschedule the alarm with the new interval
					Boolean autoEnabled = PreferencesMan.getIsAutoEnabled(getApplicationContext());
					// The stored flag is written back unchanged, so only the interval, which was
					// just committed, changes in the new schedule.
					PreferencesMan.setAutoEnabled(PreferencesActivity.this, autoEnabled);
					AlarmScheduledReceiver.scheduleRepeat(PreferencesActivity.this, autoEnabled);

					Preference p = findPreference("auto_changing_interval");
					p.setOnPreferenceClickListener(PreferencesActivity.this);
					// The summary shows the stored value in minutes with an "m" suffix, the same
					// format onCreate uses.
					p.setSummary(String.valueOf(value) + " " + "m");
				}
			});

			ad.setView(view);
			AlertDialog inputDialog = ad.create();
			inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			inputDialog.show();
		}
		return true;
	}
}
