/*
 * Uploads a generated JPEG through each site's uploader to the server from TestSupport.server(),
 * logged in as alice. It then checks both the notifications HandlerUpload posts and the item the
 * upload adds to server.catalogue. upload builds the runnable as Android would restore it, through
 * the nested MyParcelableRunnable's CREATOR reached by reflection, so the parcel must be written
 * in the order that creator reads it. The worker thread is joined before the main looper is
 * drained, so the notification updates are replayed one task at a time afterwards. The new item is
 * removed from the shared catalogue again before upload returns.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.handler.HandlerUpload;
import com.braneno.goodfonandroid.sites.badfon.UploaderBadfon;
import com.braneno.goodfonandroid.sites.goodfon.UploaderGoodfon;
import com.braneno.goodfonandroid.sites.imgur.UploaderImgur;
import com.braneno.goodfonandroid.sites.wallbase.UploaderWallbase;
import com.braneno.goodfonandroid.threads.LoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Catalogue;
import stubserver.SiteServer;

/**
 * Uploading, behind the free variant's gate: each uploader, logged in as alice, posts a file to the stand-in, which adds it
 * to its catalogue, while HandlerUpload's notification shows the progress and the end.
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Logs in, makes the uploader's runnable from a parcel (catalog, car, car name, tags, file) through its CREATOR and
     * runs it; checks the notifications, one per message, and gives the catalogue's new item (taken out again).
     */
    private Catalogue.Item upload(Class<?> uploader, SitesManager.Site login, boolean fields) throws Exception {
        SiteServer server = TestSupport.server();
        TestSupport.freshApp();
        // The login runs synchronously on the test thread, so the session exists before the upload
        // starts.
        LoginTask.newLoginRunnable(login, "alice", "secret").run();
        File file = new File(app.getCacheDir(), "my cat.jpg");
        // A real 64x48 JPEG; its name "my cat.jpg" is what gives the uploaded item the title "my
        // cat".
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Parcel parcel = Parcel.obtain();
        // wallbase passes false, so its parcel holds only the file path.
        if (fields) {
            parcel.writeString("14");
            parcel.writeByte((byte) 0);
            parcel.writeString("");
            parcel.writeString("cat,kitten");
        }
        parcel.writeString(file.getPath());
        // Rewinds the parcel so createFromParcel reads from the first field.
        parcel.setDataPosition(0);
        // The binary name joins the nested class with $, e.g.
        // UploaderGoodfon$MyParcelableRunnable.
        Field creator = Class.forName(uploader.getName() + "$MyParcelableRunnable").getField("CREATOR");
        creator.setAccessible(true);
        Uploader.ParcelableRunnable runnable =
                (Uploader.ParcelableRunnable) ((Parcelable.Creator<?>) creator.get(null)).createFromParcel(parcel);
        runnable.setHandler(new HandlerUpload(app, login.name()));
        // Recorded before the run: Catalogue.add appends, so the upload lands at index before.
        int before = server.catalogue.items.size();
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();

        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<String> shown = new ArrayList<>();
        while (!main.isIdle()) {
            main.runOneTask();
            // One entry per main-looper task: the first notification's text after that task has
            // run.
            shown.add(nm.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(app.getString(R.string.connecting), shown.get(0));
        assertTrue(shown.toString(), shown.contains("100%"));
        // The first text must be the connecting message, some text must be 100%, and the last text
        // must be the success message.
        assertEquals(app.getString(R.string.uploaded_successfully), shown.get(shown.size() - 1));

        assertEquals(before + 1, server.catalogue.items.size());
        Catalogue.Item item = server.catalogue.items.remove(before);
        assertEquals("my cat", item.title);
        assertEquals("alice", item.user);
        return item;
    }

    @Test
    public void goodfon() throws Exception {
        Catalogue.Item item = upload(UploaderGoodfon.class, SitesManager.Site.goodfon, true);
        // 14 is the catalog string written first into the parcel.
        assertEquals(14, item.catalog);
        assertTrue(item.tags.contains("kitten"));
    }

    @Test
    public void badfon() throws Exception {
        upload(UploaderBadfon.class, SitesManager.Site.badfon, true);
    }

    @Test
    public void imgur() throws Exception {
        upload(UploaderImgur.class, SitesManager.Site.goodfon, true);
    }

    @Test
    public void wallbase() throws Exception {
        // wallbase's parcel carries no tags, so the item gets none.
        assertTrue(upload(UploaderWallbase.class, SitesManager.Site.wallbase, false).tags.isEmpty());
    }
}
