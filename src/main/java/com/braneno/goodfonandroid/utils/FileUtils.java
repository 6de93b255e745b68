package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.os.Environment;

import com.braneno.goodfonandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private static final String DEFAULT_DIR = "GoodFon";

    private static boolean isWritableDir(File dir) {
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * The given path when it is (or can be made) a writable directory. Otherwise, after telling
     * the user, the GoodFon folder on mounted external storage; null when that fails too.
     */
    public static File getWritableDir(Context context, String path) {
        if (!path.isEmpty()) {
            File dir = new File(path);
            if (isWritableDir(dir)) {
                return dir;
            }
            Utils.alert(context, R.string.dir_not_writable);
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), DEFAULT_DIR);
        return isWritableDir(dir) ? dir : null;
    }

    /**
     * base/sub, made if missing. Without it (no storage, or an empty base, which File would read
     * as the root), sub under the app's internal cache; null when neither is writable.
     */
    public static File chkdir(Context context, String base, String sub) {
        File dir = new File(base, sub);
        if (!base.isEmpty() && isWritableDir(dir)) {
            return dir;
        }
        Utils.log("not writable: " + dir.getAbsolutePath());
        dir = new File(context.getCacheDir(), sub);
        return isWritableDir(dir) ? dir : null;
    }

    public static boolean copyFile(File src, File dst) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            StreamUtils.copyStreamEx(is, os);
            return true;
        } catch (IOException e) {
            Utils.logEx(e);
            return false;
        } finally {
            StreamUtils.silentlyClose(is, os);
        }
    }
}
