/*
 * Copies streams with an optional running byte count, and closes streams, HttpClient entities and
 * connections while swallowing close errors and taking null for any of them. The two-argument
 * helpers are built on the single-argument ones, so a failure closing the first item never stops
 * the second from being closed.
 */
package com.braneno.goodfonandroid.utils;

import com.braneno.goodfonandroid.handler.WeakMessenger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;

public final class StreamUtils {

    private static final int BUFFER_SIZE = 16 * 1024;

    public static void copyStreamEx(InputStream is, OutputStream os) throws IOException {
        copyStreamEx(is, os, null);
    }

    /**
     * Copies to the end of is. A messenger, when given, gets the bytes copied so far after each
     * chunk.
     */
    public static void copyStreamEx(InputStream is, OutputStream os, WeakMessenger messenger) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // total counts the whole copy, not one chunk, so each message carries the running sum:
        // 16384, then 32768, for full reads.
        int total = 0;
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
            total += count;
            if (messenger != null) {
                messenger.sendProgress(total);
            }
        }
    }

    /**
     * Each silentlyClose takes nulls and swallows the close errors.
     */
    public static void silentlyClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void silentlyClose(HttpEntity entity) {
        if (entity != null) {
            try {
                // consumeContent reads out what remains of the entity's content, which is how an
                // entity is released in place of close.
                entity.consumeContent();
            } catch (IOException ignored) {
            }
        }
    }

    public static void silentlyClose(Closeable first, Closeable second) {
        silentlyClose(first);
        silentlyClose(second);
    }

    public static void silentlyClose(Closeable closeable, HttpEntity entity) {
        silentlyClose(closeable);
        silentlyClose(entity);
    }

    public static void silentlyClose(Closeable closeable, HttpURLConnection connection) {
        silentlyClose(closeable);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static void silentlyCloseStreams(InputStream is, OutputStream os, HttpURLConnection connection) {
        // The output stream is closed first, then the input, and the connection is disconnected
        // last.
        silentlyClose(os);
        silentlyClose(is, connection);
    }
}
