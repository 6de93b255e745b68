/*
 * Activity-level helpers: a pre-ICS action bar fix, the exit dialog and a delayed process end. The
 * exit dialog loads and stores its two close options through PreferencesMan and finishes the
 * activity. It then either clears the cache through FileCache, passing KILL as the callback when
 * the process should also end, or calls KILL at once.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.threads.ClearingRunnable;

public final class AppUtils {

    /**
     * Before ICS a tiled action bar background loses its tile mode (http://b.android.com/15340),
     * so there the striped backgrounds of the styled theme are set again from code.
     */
    public static void setStyledActionBarTheme(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The activity must be a SherlockActivity or a SherlockFragmentActivity; any other
            // type throws ClassCastException.
            final ActionBar ab = activity instanceof SherlockActivity
                    ? ((SherlockActivity) activity).getSupportActionBar()
                    : ((SherlockFragmentActivity) activity).getSupportActionBar();
            ab.setBackgroundDrawable(tiled(activity, R.drawable.bg_striped_img));
            ab.setSplitBackgroundDrawable(tiled(activity, R.drawable.bg_striped_split_img));
        }
    }

    private static BitmapDrawable tiled(Activity activity, int id) {
        // The resource must decode to a BitmapDrawable, or the cast throws ClassCastException.
        BitmapDrawable bg = (BitmapDrawable) activity.getResources().getDrawable(id);
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return bg;
    }

    /**
     * Passed to FileCache.clear when the process should end after clearing, or called directly
     * when only the kill is ticked.
     */
    private static final ClearingRunnable.OnClearEndedListener KILL = new ClearingRunnable.OnClearEndedListener() {
        @Override
        public void onClearEnded() {
            Process.killProcess(Process.myPid());
        }
    };

    /**
     * Asks whether to clear the cache and end the process on exit; the choice is kept for the
     * next time. With both ticked the process ends once the cache is cleared.
     */
    public static void showCloseDialog(final GoodFonActivityMain activity) {
        final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity);
        final boolean[] saved = PreferencesMan.getOnCloseOpts(pm);
        // With no stored choice both options start unticked; the dialog edits opts in place, so
        // the array saved on exit is the one the boxes changed.
        final boolean[] opts = saved == null ? new boolean[2] : saved;
        final CharSequence[] items = {activity.getString(R.string.strclearcache), activity.getString(R.string.kill_process)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_exit)
                .setMultiChoiceItems(items, opts, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is 0 for clearing the cache and 1 for ending the process,
                        // following the order of items.
                        opts[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferencesMan.setOnCloseOpts(pm, opts);
                        activity.finish();
                        // Both ticked: clear with KILL as the callback. Only clear: clear with no
                        // callback. Only kill: end the process now. Neither: just finish the
                        // activity.
                        if (opts[0]) {
                            FileCache.getInstance().clear(opts[1] ? KILL : null);
                        } else if (opts[1]) {
                            KILL.onClearEnded();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shows msg, then ends the process once the toast has had its time.
     */
    public static void finishApp(String msg, Context context) {
        Utils.log("finishApp: " + msg);
        Utils.alert(context, msg);
        // Posted to the main looper, so this works when called from any thread; the process ends
        // 3500 ms later regardless of what the app does meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        }, 3500);
    }
}
