/*
 * Works in two stages. downloadWithDialog builds the size dialog, and its download button calls
 * download, which resolves the size, url and target file and runs the transfer on a new thread.
 * Progress reaches the notification through a StrongMessenger wrapping a NotificationHandler; the
 * handler is created on the calling thread, so its messages are handled on that thread's looper.
 * On success the saved path goes to MyMediaConnectorClient, and on failure the file is deleted.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.handler.MessageDispetcher;
import com.braneno.goodfonandroid.handler.StrongMessenger;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.MyMediaConnectorClient;
import com.braneno.goodfonandroid.utils.NetworkUtils;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Asks at which size to download an item's original, then downloads it into the save folder on
 * its own thread, with the progress in a notification. Sites that can't resize give the original.
 */
public final class DownloadInNotification {

	/**
	 * Precompiled splitter for sizes text such as "1920x1080".
	 */
	private static final Pattern X = Pattern.compile("x");

	private final ItemInfo item;
	private final Activity activity;

	public DownloadInNotification(ItemInfo item, Activity activity){
		this.item = item;
		this.activity = activity;
	}

	public final void downloadWithDialog() {
		final View view = activity.getLayoutInflater().inflate(R.layout.download_dialog, null);
		final CheckBox originalBox = (CheckBox) view.findViewById(R.id.checkBox1);
		final View adjustPanel = view.findViewById(R.id.download_dialog_adjust_panel);
		final TextView widthText = (TextView) view.findViewById(R.id.download_dialog_width_indicator);
		final SeekBar widthSeek = (SeekBar) view.findViewById(R.id.download_dialog_width_seek);
		final TextView heightText = (TextView) view.findViewById(R.id.download_dialog_height_indicator);
		final SeekBar heightSeek = (SeekBar) view.findViewById(R.id.download_dialog_height_seek);
		final CheckBox keepAspect = (CheckBox) view.findViewById(R.id.download_dialog_keep_aspect_checkbox);

		// Checked: the original size; unchecked: the size set on the bars.
		originalBox.setChecked(true);
		adjustPanel.setVisibility(View.GONE);
		originalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				adjustPanel.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});

		// Both stay 0 when parsing fails, so the bars below get a max of 0.
		int w = 0, h = 0;
		try {
			String[] sizes = X.split(item.sizes);
			w = Integer.parseInt(sizes[0]);
			h = Integer.parseInt(sizes[1]);
		} catch (RuntimeException e) {
			// unknown sizes ("?x?", null): only the original can be had
			originalBox.setEnabled(false);
		}
		// Copied into finals so the anonymous listeners can capture them.
		final int originalW = w, originalH = h;

		widthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// With a 1920x1080 original and keep aspect ticked, dragging width to 1280 sets
				// height to 1280*1080/1920 = 720; integer division rounds down.
				widthText.setText(String.valueOf(progress));
				// The bar moved in turn comes with fromUser false, so this does not bounce back.
				if (fromUser && keepAspect.isChecked())
					heightSeek.setProgress(progress * originalH / originalW);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		heightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// On the same original, height 720 gives width 720*1920/1080 = 1280.
				heightText.setText(String.valueOf(progress));
				if (fromUser && keepAspect.isChecked())
					widthSeek.setProgress(progress * originalW / originalH);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The bars start at the wallpaper size, within the original.
		widthSeek.setMax(originalW);
		heightSeek.setMax(originalH);
		// setMax must come first because the bar clamps progress to its max; the listeners are
		// already set, so the texts show the starting values. A wallpaper width of 2560 on a 1920
		// original starts the bar at 1920.
		widthSeek.setProgress(Math.min(LinksHolder.getInstance().getWallpaperMinWidth(), originalW));
		heightSeek.setProgress(Math.min(LinksHolder.getInstance().getWallpaperMinHeight(), originalH));

		new AlertDialog.Builder(activity)
				.setTitle(R.string.menu_original)
				.setView(view)
				.setPositiveButton(R.string.fia_down, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked passes the item's own sizes text; otherwise "WxH" from the bars,
						// which download runs through getPossibleSizes first.
						download(originalBox.isChecked() ? item.sizes
								: widthSeek.getProgress() + "x" + heightSeek.getProgress());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void download(String requestedSizes) {
		// Both the url and the file name are built from these resolved sizes, not from the
		// requested ones.
		final String sizes = SitesManager.getPossibleSizes(item, requestedSizes);
		final String url = SitesManager.getUrlForSizes(item, sizes);
		final File file = FileCache.getInstance().getSavedFile(SitesManager.getFileNameForSize(item, sizes));
		// The application context stays valid after the activity finishes, which can happen before
		// the download ends.
		final Context context = activity.getApplicationContext();
		final StrongMessenger messenger = new StrongMessenger(new NotificationHandler(context, file.getName()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(DownloadInNotification.class.getSimpleName());
				// Finish is always sent; a failure follows it with an error, which the
				// notification shows last.
				if (NetworkUtils.downloadFromUrlMessenger(url, messenger, item, file)) {
					new MyMediaConnectorClient(context, file.getAbsolutePath());
				} else {
					// Deletes whatever was written, then sends the error that the notification
					// shows last.
					file.delete();
					messenger.sendError();
				}
			}
		}).start();
	}

	/**
	 * Built on the UI thread; shows one download's steps in its notification.
	 */
	private static final class NotificationHandler extends Handler implements DownloadingHandling {
		private final MessageDispetcher md = new MessageDispetcher(this);
		private final Context context;
		private final NotificationManager nm;
		private final Notification.Builder builder;
		private final int id;
		/**
		 * Set by sendStartDownloading; 0 or less means the size is unknown, which keeps the bar
		 * indeterminate and the percent at 0.
		 */
		private int total;
		/**
		 * -1 lies outside the 0 to 100 that a progress within total gives, so the first such call
		 * always notifies.
		 */
		private int percent = -1;

		NotificationHandler(Context context, String fileName) {
			this.context = context;
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			builder = new Notification.Builder(context)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(fileName)
					.setOngoing(true);
			// A second download with the same file name reuses this id and replaces that
			// notification.
			id = fileName.hashCode();
		}

		@Override
		public final void handleMessage(Message msg) {
			md.dispetch(msg);
		}

		private void show(int text) {
			builder.setContentText(context.getString(text));
			// getNotification builds a Notification from the builder's current state; notify with
			// the same id replaces the shown one.
			nm.notify(id, builder.getNotification());
		}

		@Override
		public final void sendConnecting() {
			// Indeterminate bar while no size is known.
			builder.setProgress(0, 0, true);
			show(R.string.connecting);
		}

		@Override
		public final void sendStartDownloading(int total) {
			this.total = total;
			// A known total gives a bar out of 100; a total of 0 or less keeps it indeterminate.
			builder.setProgress(100, 0, total <= 0);
			show(R.string.fia_down);
		}

		@Override
		public final void sendProgress(int progress) {
			// Renewed only when the whole percent changes, not on every chunk.
			int p = total > 0 ? (int) (progress * 100L / total) : 0;
			// For example, progress 1234567 of total 2000000 gives 1234567*100/2000000 = 61. The
			// long product keeps progress*100 from overflowing int once progress passes 21474836.
			if (p != percent) {
				percent = p;
				builder.setProgress(100, p, total <= 0);
				nm.notify(id, builder.getNotification());
			}
		}

		private void end(int icon, int text) {
			// setProgress(0, 0, false) removes the bar; dropping ongoing lets the user swipe the
			// notification away, and auto-cancel dismisses it on tap.
			builder.setSmallIcon(icon).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
			show(text);
		}

		@Override
		public final void sendFinish() {
			end(android.R.drawable.stat_sys_download_done, R.string.fia_finished);
		}

		@Override
		public final void sendError() {
			end(android.R.drawable.stat_notify_error, R.string.download_failed);
		}

		@Override
		public final void sendCustomAlert() {
			sendError();
		}
	}
}
