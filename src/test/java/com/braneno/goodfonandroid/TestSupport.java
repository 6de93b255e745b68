package com.braneno.goodfonandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubserver.SiteServer;

/** Starts the site stand-in and waits for the app's background work, running the main looper meanwhile. */
public final class TestSupport {

    private TestSupport() {
    }

    public static SiteServer server() {
        try {
            return SiteServer.start();
        } catch (Exception e) {
            throw new AssertionError("site stand-in did not start", e);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
