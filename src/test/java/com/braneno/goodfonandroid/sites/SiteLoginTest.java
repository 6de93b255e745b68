/*
 * Login tests for three sites through the settings activity, sharing one helper. The helper starts
 * a fresh app against the stub server and tries a wrong password: this must show the site's
 * failure toast, store no user and leave the given cookie list empty. The right password must then
 * store alice and secret and fill that list. The goodfon test then switches the auto changer to
 * badfon, which uses goodfon's account, and runs the service until it records a change time.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.PreferencesActivity;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Logins, begun behind the free variant's gate: each site's login dialog, then the auto changer's own login. */
@RunWith(RobolectricTestRunner.class)
public class SiteLoginTest {

    /**
     * Set by wrongThenGood and reused by the goodfon test for its preferences.
     */
    private PreferencesActivity settings;

    /**
     * cookies must be the very list LinksHolder fills, since it is checked after each login
     * without being fetched again.
     */
    private void wrongThenGood(SitesManager.Site site, int failed, List<Cookie> cookies) {
        TestSupport.server();
        TestSupport.freshApp();
        settings = Robolectric.buildActivity(PreferencesActivity.class, new Intent()).setup().get();
        // A failed login must show the string passed as failed, store no user or password and add
        // no cookie.
        assertFalse(TestSupport.logIn(settings, site, "wrong"));
        assertEquals(settings.getString(failed), ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesMan.getUserPass(site, settings));
        assertTrue(cookies.isEmpty());

        assertTrue(TestSupport.logIn(settings, site, "secret"));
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
        LinksHolder.getInstance().setGoodfonCookies(new ArrayList<Cookie>());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Turns the auto changer on with badfon as its site, so the service run below logs in with
        // goodfon's stored account.
        prefs.edit().putBoolean("auto_enabled", true).putInt("auto_site", SitesManager.Site.badfon.ordinal()).commit();
        Robolectric.buildService(AutoChangeService.class, new Intent()).create().startCommand(0, 1);
        // The service is done once autoLastTimeChanged has been written.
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
        // deviantart has no failure string of its own and uses the generic could_not_login.
        wrongThenGood(SitesManager.Site.deviantart, R.string.could_not_login, LinksHolder.getInstance().getDeviantArtCookies());
    }
}
