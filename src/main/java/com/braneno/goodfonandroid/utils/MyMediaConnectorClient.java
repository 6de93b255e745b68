package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner add a saved file to the media store, so galleries see it.
 */
public final class MyMediaConnectorClient implements MediaScannerConnection.OnScanCompletedListener {

    public MyMediaConnectorClient(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, this);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Utils.log("media scanned: " + path + " -> " + uri);
    }
}
