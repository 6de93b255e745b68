package com.braneno.goodfonandroid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;

import com.braneno.goodfonandroid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows res/raw/changelog. Its format: "$ 1.2" opens the notes of version 1.2 (newest first),
 * "* text" is a list item, other lines are plain text (HTML allowed). The version last seen is
 * kept in the preferences, and the short log shows only the notes above that version.
 */
public final class ChangeLog {

    private static final String VERSION_KEY = "changelog_last_version";

    private final Context context;
    private final String lastVersion;
    private final String thisVersion;

    /**
     * Stores the running version as seen at once, so only the first ChangeLog after an update
     * reports firstRun().
     */
    public ChangeLog(Context context) {
        this.context = context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        lastVersion = sp.getString(VERSION_KEY, "");
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        thisVersion = String.valueOf(version);
        sp.edit().putString(VERSION_KEY, thisVersion).commit();
    }

    /**
     * True on the first start after installing or updating.
     */
    public boolean firstRun() {
        return !lastVersion.equals(thisVersion);
    }

    public AlertDialog getLogDialog() {
        return getDialog(false);
    }

    public AlertDialog getFullLogDialog() {
        return getDialog(true);
    }

    private AlertDialog getDialog(boolean full) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(full ? R.string.changelog_full_title : R.string.changelog_title)
                .setMessage(Html.fromHtml(getLog(full)))
                .setPositiveButton(R.string.changelog_ok_button, null);
        if (!full) {
            builder.setNeutralButton(R.string.changelog_show_full, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getFullLogDialog().show();
                }
            });
        }
        return builder.create();
    }

    private String getLog(boolean full) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.changelog)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("$")) {
                    String version = line.substring(1).trim();
                    if (!full && version.equals(lastVersion)) {
                        break;
                    }
                    sb.append("<b>").append(version).append("</b><br>");
                } else if (line.startsWith("*")) {
                    sb.append("&#8226; ").append(line.substring(1).trim()).append("<br>");
                } else if (!line.isEmpty()) {
                    sb.append(line).append("<br>");
                }
            }
        } catch (IOException e) {
            Utils.logEx(e);
        } finally {
            StreamUtils.silentlyClose(reader);
        }
        return sb.toString();
    }
}
