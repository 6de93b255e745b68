/*
 * Binds deviantart to the shared LoginDialog: the constructor passes the site, a title text and
 * two string resources, and createLoginTask returns a new LoginDeviantArt for the username,
 * password and listener it receives.
 */
package com.braneno.goodfonandroid.sites.deviantart;

import android.app.Activity;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;

public final class LoginDialogDeviantart extends LoginDialog {

	public LoginDialogDeviantart(Activity activity) {
		super(activity, SitesManager.Site.deviantart, "deviantart", R.string.pref_login_deviantart_login, R.string.could_not_login);
	}

	@Override
	protected LoginTask createLoginTask(String username, String password, LoginTask.LoginTaskListener listener) {
		return new LoginDeviantArt(username, password, listener);
	}
}
