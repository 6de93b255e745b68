/*
 * Binds wallbase to the shared LoginDialog: the constructor passes the site, a title text and two
 * string resources, and createLoginTask returns a new LoginWallbase for the username, password and
 * listener it receives.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import android.app.Activity;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;

public final class LoginDialogWallbase extends LoginDialog {

	public LoginDialogWallbase(Activity activity) {
		super(activity, SitesManager.Site.wallbase, "wallbase", R.string.pref_login_wallbase_login, R.string.could_not_login_to_wallbase);
	}

	@Override
	protected LoginTask createLoginTask(String username, String password, LoginTask.LoginTaskListener listener) {
		return new LoginWallbase(username, password, listener);
	}
}
