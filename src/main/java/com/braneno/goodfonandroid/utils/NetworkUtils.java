/*
 * Downloads a URL into a local file over HttpURLConnection, first attaching the cookies that
 * SitesManager holds for the item's site. The plain variant only reports success. The messenger
 * variant also reports connecting, the expected size, copy progress and a final finish message
 * through a WeakMessenger. The cache variant takes its target file from FileCache and records it
 * there only after a complete download. Small helpers turn cookie lists into a request header or a
 * CookieStore, and check whether the device has a connected network.
 */
package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.handler.WeakMessenger;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public final class NetworkUtils {

    /**
     * The result starts as true and becomes false on any exception, from URL parsing through the
     * copy; a null item fails the same way. The streams and connection are closed in finally on
     * both paths.
     */
    public static boolean downloadToFile(File downloadingMediaFile, String strUrl, final ItemInfo item) {
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        boolean success = true;
        try {
            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Cookies go in as request headers, so this must run before connect(); headers cannot
            // be set once the connection is open.
            SitesManager.setCookies(item.site_id, connection);
            connection.connect();
            in = connection.getInputStream();
            out = new FileOutputStream(downloadingMediaFile);
            StreamUtils.copyStreamEx(in,out);
        } catch (Exception ex) {
            success = false;
            Utils.logEx();
        } finally {
            StreamUtils.silentlyCloseStreams(in, out, connection);
        }
        return success;
    }

    /**
     * Messages go out in a fixed order: connecting, start with the length, progress from the copy,
     * then finish. The result becomes true only after the whole body has been copied.
     */
    public static boolean downloadFromUrlMessenger(String strUrl, WeakMessenger messenger, ItemInfo item,File file_out) {
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            messenger.sendConnecting();
            URL myFileUrl = new URL(strUrl);
            connection = (HttpURLConnection) myFileUrl.openConnection();
            SitesManager.setCookies(item.site_id, connection);
            connection.connect();
            int entityLength = 0;
            // getContentLength gives -1 when the server sends no length; if the call itself
            // throws, the value stays 0, so the receiver must treat both values as unknown size.
            try {
                entityLength = connection.getContentLength();
            } catch (Exception ex) {
            }
            messenger.sendStartDownloading(entityLength);
            in = connection.getInputStream();
            out = new FileOutputStream(file_out);

            StreamUtils.copyStreamEx(in,out,messenger);

            success = true;
        } catch (Exception ex) {
            Utils.logEx();
        } finally {
            StreamUtils.silentlyCloseStreams(in, out, connection);
            // Sent from finally, so the receiver gets a closing message even when the download
            // failed.
            messenger.sendFinish();
        }
        return success;
    }

    /**
     * The target file comes from FileCache for this item and load state, and the file is
     * registered in the cache only when the download succeeded.
     */
    public static boolean downloadFileAndPutFileCache(WeakMessenger messenger,PhotoToLoad photoToLoad) {
        ItemInfo item = photoToLoad.getItemInfo();
        File file = FileCache.getInstance().get(item, photoToLoad.getIls());
        final boolean good = downloadFromUrlMessenger(photoToLoad.getUrl(), messenger, item, file);
        if (good) {
            // Shifting by 10 divides by 1024 and drops the remainder, so a 2,500-byte file counts
            // as 2 KB.
            int kb_size = (int)(file.length() >> 10);
            FileCache.getInstance().put(file,kb_size);
        }
        return good;
    }

    /**
     * Each cookie becomes "name=value; ", so a=1 and b=2 give "a=1; b=2; " with a trailing
     * separator. A null or empty list adds no header at all.
     */
    public static void addCookiesToConnection(URLConnection connection, List<Cookie> cookies) {
        if (cookies != null) {
            StringBuilder sb = new StringBuilder();
            if (!cookies.isEmpty()) {
                for (Cookie c : cookies) {
                    sb.append(c.getName()).append('=').append(c.getValue()).append("; ");
                }
                connection.addRequestProperty("Cookie", sb.toString());
            }
        }
    }

    public static void addCookiesToCookieStore(CookieStore cookie_store, List<Cookie> cookies) {
        if (cookies != null) {
            for(Cookie cookie : cookies) {
                cookie_store.addCookie(cookie);
            }
        }
    }

    /**
     * Returns true when there is no active network or it is not connected, and false only when an
     * active network reports itself connected.
     */
    public static boolean isInternetDisonnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
