/*
 * Activity that starts a license check and offers a button that opens the system live-wallpaper
 * chooser. In onCreate, getPrefs runs first, then the check is started, and then the layout and
 * button are set up. The license result arrives later through MyLicenseCheckerCallback, which
 * stores it in default shared preferences. A denial shows the buy-or-quit dialog from
 * onCreateDialog, and an error shows a toast and closes the activity. Returning from the chooser
 * also finishes the activity, and onDestroy releases the checker.
 */
package com.rendatix.FrozenWindowFull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class FrozenWindow extends Activity {
	 private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	 private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
	 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	 private LicenseCheckerCallback mLicenseCheckerCallback;
	 private LicenseChecker mChecker;
	 private AESObfuscator mObsfuscator;
	Boolean isFirst;
	Button bCont;
	private int REQUEST_CODE = 78957;
	String XPa;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPrefs();
		{
			String deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			mObsfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
			ServerManagedPolicy serverPolicy = new ServerManagedPolicy(this,
					mObsfuscator);
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			// Construct the LicenseChecker with a policy.
			mChecker = new LicenseChecker(this, serverPolicy, BASE64_PUBLIC_KEY);
			// checkAccess returns at once, so the callback may fire after the layout below is
			// already showing.
			mChecker.checkAccess(mLicenseCheckerCallback);

		}
		setContentView(R.layout.main);
		bCont = findViewById(R.id.cont);
		bCont.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The finally block shows the hint toast whether or not a chooser exists, and
				// ActivityNotFoundException is swallowed silently.
				try {
					
					Intent intent = new Intent();
					intent
							.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
					startActivityForResult(intent, REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
				}finally{
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.chooseWall),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the chooser's request code closes the activity, and any result code counts,
		// including a cancel.
		if (requestCode == REQUEST_CODE) {
			finish();
		}
	}


	protected void onDestroy() {
		super.onDestroy();
		// This guards against onDestroy running before onCreate built the checker.
		if (mChecker != null){
		mChecker.onDestroy();}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so any showDialog call builds the unlicensed prompt, and dontAllow
		// requests it with id 0.
		return new AlertDialog.Builder(this).setTitle(
				R.string.unlicensed_dialog_title).setMessage(
				R.string.unlicensed_dialog_body).setPositiveButton(
				R.string.buy_button, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent marketIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri
										.parse("http://market.android.com/details?id="
												+ getPackageName()));
						startActivity(marketIntent);
						finish();
					}
				}).setNegativeButton(R.string.quit_button,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();

					}
				}).create();
	}

	/**
	 * Each outcome writes the LIC flag or ends the activity, and the work is done on the outer
	 * activity's context.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			// Each flag is written and committed by its own editor, so the two writes are
			// separate.
			prefs.edit().putBoolean("LIC", true).commit();
			prefs.edit().putBoolean("isFirst", true).commit();
			Log.i("ok", "");

		}

		public void dontAllow() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			prefs.edit().putBoolean("LIC", false).commit();
			Log.i("deny", "");
			// This makes the activity call onCreateDialog, which shows the buy or quit prompt.
			showDialog(0);

		}

		public void applicationError(ApplicationErrorCode errorCode) {
			// The %1$s format turns the error code enum into its name for the toast.
			Toast.makeText(getBaseContext(), String.format("%1$s", errorCode),
					Toast.LENGTH_SHORT).show();
			finish();

		}

	}

	private void getPrefs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// The value is false until allow() has stored true at least once.
		isFirst  = prefs.getBoolean("isFirst", false);

		
	}
}
