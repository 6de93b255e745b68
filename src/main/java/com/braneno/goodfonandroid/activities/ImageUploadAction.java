/*
 * Shows a cancelable dialog saying an account is needed and closes the activity once the dialog is
 * dismissed.
 */
package com.braneno.goodfonandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;

import com.braneno.goodfonandroid.R;

public abstract class ImageUploadAction extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
      String mess=getString(R.string.you_need_account);
      
      builder.setTitle(R.string.something_wrong).setMessage(mess).setPositiveButton("OK", null).setCancelable(true);
      
      AlertDialog alertDialog=builder.create();
      // Pressing OK or cancelling both dismiss the dialog, so each way out ends the activity.
      alertDialog.setOnDismissListener(new OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
			
		}
	});
      alertDialog.show();
      
      
	}

      
	
}
