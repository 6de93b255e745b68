/*
 * Shows a login form for one site, filled with any name and password PreferencesMan already holds.
 * A subclass supplies the LoginTask for its site. login() checks both fields, disables the button,
 * shows the progress view and runs the task on a new thread. The task reports back through
 * onLoginEnd, which switches to the UI thread to restore the controls. Only a success saves the
 * entered values under the suffix and closes the dialog; a failure shows the site's message and
 * leaves the form open. show() must run first, because it creates the views and the dialog the
 * other methods use.
 */
package com.braneno.goodfonandroid.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.Utils;

import org.apache.http.NameValuePair;

/**
 * Asks for a site account, logs in on a worker thread and, when the site accepts it, keeps the
 * name and password under the prefs_username_* / prefs_password_* keys PreferencesMan reads.
 */
public abstract class LoginDialog implements LoginTask.LoginTaskListener {
	private final Activity activity;
	private final SitesManager.Site site;
	private final String prefsSuffix;
	private final int titleId;
	private final int failedId;

	private AlertDialog dialog;
	private EditText editLogin;
	private EditText editPass;
	private View buttonLogin;
	private View progress;

	/**
	 * The subclass supplies the site, the preference key suffix and the title and failure string
	 * resources.
	 */
	protected LoginDialog(final Activity activity, final SitesManager.Site site, final String prefsSuffix, final int titleId, final int failedId){
		this.activity = activity;
		this.site = site;
		this.prefsSuffix = prefsSuffix;
		this.titleId = titleId;
		this.failedId = failedId;
	}

	protected abstract LoginTask createLoginTask(String username, String password, LoginTask.LoginTaskListener listener);

	public void show(){
		final View view = activity.getLayoutInflater().inflate(R.layout.acc_dialog, null);
		editLogin = (EditText) view.findViewById(R.id.acc_dialog_editLogin);
		editPass = (EditText) view.findViewById(R.id.acc_dialog_editPass);
		buttonLogin = view.findViewById(R.id.acc_dialog_buttonLogin);
		progress = view.findViewById(R.id.acc_dialog_progress);
		// Null when nothing is saved, and then the fields stay empty.
		final NameValuePair userPass = PreferencesMan.getUserPass(site, activity);
		if (userPass != null){
			editLogin.setText(userPass.getName());
			editPass.setText(userPass.getValue());
		}
		// A plain view button, unlike an AlertDialog positive button, does not close the dialog
		// when pressed, so the form stays up while the task runs.
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		dialog = new AlertDialog.Builder(activity).setTitle(titleId).setView(view)
				.setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}

	private void login(){
		final String username = editLogin.getText().toString();
		final String password = editPass.getText().toString();
		// No trimming, so a field holding only spaces passes this check.
		if (username.isEmpty() || password.isEmpty()){
			Utils.alert(activity, R.string.pref_dialog_login_enter_login_and_password);
			return;
		}
		// Disabling the button blocks a second login while one is running.
		buttonLogin.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		new Thread(createLoginTask(username, password, this)).start();
	}

	@Override
	public void onLoginEnd(final boolean isSuccess){
		// onLoginEnd is called by the task on its worker thread, so the views are touched only
		// inside runOnUiThread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				buttonLogin.setEnabled(true);
				if (isSuccess){
					// commit() writes both keys synchronously before the dialog is dismissed.
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putString("prefs_username_"+prefsSuffix, editLogin.getText().toString())
							.putString("prefs_password_"+prefsSuffix, editPass.getText().toString())
							.commit();
					Utils.log("logged in to "+site);
					dialog.dismiss();
				} else {
					Utils.alert(activity, failedId);
				}
			}
		});
	}
}
