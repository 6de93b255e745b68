/*
 * Binds goodfon to the shared LoginDialog with its own failure string resource; each
 * createLoginTask call builds a new LoginGoodFon from the username, password and listener it is
 * handed.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.app.Activity;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;

/**
 * The goodfon account (badfon shares it).
 */
public final class LoginDialogGoodfon extends LoginDialog {

	public LoginDialogGoodfon(Activity activity) {
		super(activity, SitesManager.Site.goodfon, "GoodFon", R.string.pref_login_goodfon_login, R.string.could_not_login_to_goodfon);
	}

	@Override
	protected LoginTask createLoginTask(String username, String password, LoginTask.LoginTaskListener listener) {
		return new LoginGoodFon(username, password, listener);
	}
}
