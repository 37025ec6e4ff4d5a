/*
 * Binds the preference screen to the FrozenWindowShow.SHARED_PREFS_NAME file and then inflates it
 * from R.xml.frozensettings. A click on choosePicBut opens a GET_CONTENT picker for any image, and
 * its result comes back through onActivityResult under PICK_PICTURE.
 */
package com.rendatix.FrozenWindowFull;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. Its preferences live in FrozenSettings, where the engine reads
 * and listens for them; the picture chosen with choosePicBut is stored there as PIC.
 */
public class FrozenWindowSettings extends PreferenceActivity {

	/**
	 * Request code that ties the picker's answer back to onActivityResult. A result under any
	 * other code is ignored there.
	 */
	private static final int PICK_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource. Otherwise the preferences would bind
		// to the default shared preferences file, not the one the engine reads.
		getPreferenceManager().setSharedPreferencesName(FrozenWindowShow.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.frozensettings);
		findPreference("choosePicBut").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PICTURE);
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick or a null intent leaves PIC as it was. The URI is stored as its string
		// form, and FrozenWindowSettingsTest compares it with Uri.fromFile(file).toString().
		if ((requestCode == PICK_PICTURE) && (resultCode == RESULT_OK) && (intent != null))
			getPreferenceManager().getSharedPreferences().edit()
					.putString("PIC", intent.getData().toString()).commit();
	}
}
