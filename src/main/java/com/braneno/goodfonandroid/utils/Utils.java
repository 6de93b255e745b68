/*
 * Static helpers for an MD5 hex string, toast alerts, logging gated by a constant, posting work to
 * the UI thread, and tinting a progress bar or view background with a random hue. Both tint
 * methods write into one shared HSV array, so each call overwrites the hue left by the last.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.braneno.goodfonandroid.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class Utils {

    /**
     * The digest is read as a positive BigInteger. toString(16) drops leading zeros, so a digest
     * that starts with byte 0x0a gives only 31 digits, and the loop pads it back to 32. The input
     * is turned into bytes with the platform default charset.
     */
    public static String md5(String in) {
        byte[] bytes = in.getBytes();
        StringBuilder md5 = new StringBuilder(32);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytes);
            BigInteger bigInt = new BigInteger(1,digest);
            md5.append(bigInt.toString(16));
            // left-pad with zeros to the full 32 hex digits
            while( md5.length() < 32 ) {
                md5.insert(0, '0');
            }
        }
        catch(NoSuchAlgorithmException e) {

        }
        return md5.toString();
    }

    public static void alert(Context context, String mes) {
        Toast.makeText(context, mes, Toast.LENGTH_LONG).show();
    }

    public static void alert(Context context, int resourceStringId) {
        Toast.makeText(context, resourceStringId, Toast.LENGTH_LONG).show();
    }

    public static void alert(Activity activity, String mes) {
        Toast.makeText(activity, mes, Toast.LENGTH_LONG).show();
    }

    public static void gc() {
        System.gc();
    }

    /**
     * When true, log output goes to Log.e under the tag "oops", prefixed with the current thread's
     * name.
     */
    private static final boolean USE_LOG = true;

    public static void log(String mes) {
        if (USE_LOG) {
            Log.e("oops", Thread.currentThread().getName() + " " + mes);
        }
    }

    public static void logEx() {
    }

    /**
     * Uses the exception's simple class name as the message, so a NullPointerException logs as
     * "NullPointerException" together with its stack trace.
     */
    public static void logEx(Throwable e) {
        logEx(e.getClass().getSimpleName(), e);
    }

    public static void logEx(String mes, Throwable e) {
        if (USE_LOG) {
            Log.e("oops", Thread.currentThread().getName() + " " + mes, e);
        }
    }

    public static void runOnUI(Activity act,Runnable r) {
        act.runOnUiThread(r);
    }

    /**
     * Saturation and value stay at 0.8; only the hue slot is changed per call.
     */
    private static final float[] LIGHT_HSV = new float[]{0f, 0.8f, 0.8f};

    public static void setProgressBarColor(ProgressBar progressBar, Random rColor) {
        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progressshape);
        // nextInt(360) gives a hue from 0 to 359 degrees.
        LIGHT_HSV[0] = rColor.nextInt(360);
        int color = Color.HSVToColor(LIGHT_HSV);
        // SRC swaps the clip layer's own colour for the filter colour, so the filled part of the
        // bar shows exactly that hue.
        clipDrawable.setColorFilter(color, PorterDuff.Mode.SRC);
    }

    public static void setViewColor(View view, Random rColor) {
        Drawable dr = view.getBackground();
        if (dr != null) {
            LIGHT_HSV[0] = rColor.nextInt(360);
            int color = Color.HSVToColor(LIGHT_HSV);
            // SRC_ATOP paints the colour only over the background's opaque pixels, so its shape
            // and transparent areas stay as they were.
            dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
