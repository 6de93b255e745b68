/*
 * Checks that an image sent with ACTION_SEND resolves to ImageUploadActivity, and that in the free
 * variant this activity only shows a you_need_account dialog. It stays open until the dialog's
 * positive button is pressed and the main looper is idled.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing an image to the free variant answers that an account is needed and closes with the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShareToAppTest {

    @Test
    public void shareAnswersYouNeedAccount() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Pictures/cat.jpg"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(ImageUploadActivity.class.getName(), target.activityInfo.name);

        Activity activity = Robolectric.buildActivity(ImageUploadActivity.class, share).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.you_need_account), shadowOf(dialog).getMessage().toString());
        // While the dialog shows, the activity has not finished; it ends only after the button's
        // click is processed.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }
}
