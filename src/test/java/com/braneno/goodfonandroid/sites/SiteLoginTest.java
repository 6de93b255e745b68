package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.PreferencesActivity;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J23, begun behind the free variant's gate: each site's login dialog, then the auto changer's own login. */
@RunWith(RobolectricTestRunner.class)
public class SiteLoginTest {

    private PreferencesActivity settings;

    /** The sessions live in LinksHolder, which outlives a test. */
    @Before
    @After
    public void forgetSessions() {
        LinksHolder.getInstance().setGoodfonCookies(new ArrayList<Cookie>());
        LinksHolder.getInstance().setWallbaseCookies(new ArrayList<Cookie>());
        LinksHolder.getInstance().setDeviantArtCookies(new ArrayList<Cookie>());
    }

    /** Fills in the site's login dialog as alice and waits for the answer; true when the dialog went. */
    private boolean login(SitesManager.Site site, String password) {
        SitesManager.createLoginDialog(site, settings).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.acc_dialog_editLogin)).setText("alice");
        ((EditText) dialog.findViewById(R.id.acc_dialog_editPass)).setText(password);
        View progress = dialog.findViewById(R.id.acc_dialog_progress);
        dialog.findViewById(R.id.acc_dialog_buttonLogin).performClick();
        TestSupport.waitUntil("the login", () -> progress.getVisibility() == View.GONE);
        return !dialog.isShowing();
    }

    private void wrongThenGood(SitesManager.Site site, int failed, List<Cookie> cookies) {
        TestSupport.server();
        settings = Robolectric.buildActivity(PreferencesActivity.class, new Intent()).setup().get();
        assertFalse(login(site, "wrong"));
        assertEquals(settings.getString(failed), ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesMan.getUserPass(site, settings));
        assertTrue(cookies.isEmpty());

        assertTrue(login(site, "secret"));
        NameValuePair stored = PreferencesMan.getUserPass(site, settings);
        assertEquals("alice", stored.getName());
        assertEquals("secret", stored.getValue());
        assertFalse(cookies.isEmpty());
    }

    @Test
    public void goodfonThenTheAutoChangerOnBadfon() {
        List<Cookie> cookies = LinksHolder.getInstance().getGoodfonCookies();
        wrongThenGood(SitesManager.Site.goodfon, R.string.could_not_login_to_goodfon, cookies);

        // badfon shares goodfon's account: the auto changer logs in with it before its listing
        forgetSessions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        prefs.edit().putBoolean("auto_enabled", true).putInt("auto_site", SitesManager.Site.badfon.ordinal()).commit();
        Robolectric.buildService(AutoChangeService.class, new Intent()).create().startCommand(0, 1);
        TestSupport.waitUntil("the auto changer", () -> prefs.contains("autoLastTimeChanged"));
        assertFalse(cookies.isEmpty());
    }

    @Test
    public void wallbase() {
        wrongThenGood(SitesManager.Site.wallbase, R.string.could_not_login_to_wallbase,
                LinksHolder.getInstance().getWallbaseCookies());
    }

    @Test
    public void deviantart() {
        wrongThenGood(SitesManager.Site.deviantart, R.string.could_not_login, LinksHolder.getInstance().getDeviantArtCookies());
    }
}
