/*
 * Each test starts an engine through a FrozenWindowShowTest instance, then changes preferences on
 * the real settings screen. It then reads pixel (100, 100) of a frame that the engine draws. The
 * screen and the engine share one shared preferences file, so a change made on the screen reaches
 * the running engine as a preference change. Colours are compared with a tolerance of 3 per
 * channel.
 */
package com.rendatix.FrozenWindowFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the host opens it, beside a running engine (see FrozenWindowShowTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrozenWindowSettingsTest {

	/**
	 * Holds the picture file that is handed back as the picker's result. The folder is removed
	 * after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only its helpers and the service field are used here. Its own tests do not run from this
	 * class.
	 */
	final FrozenWindowShowTest wallpaper = new FrozenWindowShowTest();

	FrozenWindowSettings open() {
		return Robolectric.buildActivity(FrozenWindowSettings.class).setup().get();
	}

	/**
	 * This point lies in the frost area, well above the bottom strip.
	 */
	int background() {
		return wallpaper.frame().getPixel(100, 100);
	}

	/**
	 * 207 is the frost alpha that the engine tests also use. For example, a frost red of 200 over
	 * a picture red of 0 gives 200*207/255 = 162.
	 */
	int under(int frost, int picture) {
		return FrozenWindowShowTest.blend(frost, picture, 207);
	}

	@Test
	public void aPickedPictureShowsWhileChoosePrefIsTicked() throws Exception {
		// settings() stores FREEPIC as the string "3", because it is neither true nor false.
		wallpaper.start(true, "FREEPIC", "3");
		int wall2 = FrozenWindowShowTest.rawColour(R.raw.wall2);
		FrozenWindowSettings settings = open();
		// Each key must exist in R.xml.frozensettings, or findPreference returns null and the
		// assertion names the key.
		for (String key : new String[] { "SPEEDFREEZ", "FPS", "I3D", "IMOVE", "IMOVE3D", "HOT", "IBACKMENU",
				"FREEPIC", "choosePref", "choosePicBut" })
			assertNotNull(key, settings.findPreference(key));

		// List position 9 is expected to be choosePicBut. Its click listener starts the picker
		// checked below.
		settings.getListView().performItemClick(null, 9, 0);
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		File file = folder.newFile("picture.png");
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Sending back a RESULT_OK with the file's URI is what makes onActivityResult write PIC.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(Uri.fromFile(file).toString(), settings.getSharedPreferences(FrozenWindowShow.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE).getString("PIC", ""));

		CheckBoxPreference choosePref = (CheckBoxPreference) settings.findPreference("choosePref");
		// setChecked writes choosePref to the shared file. The running engine then draws the
		// magenta picture under the frost.
		choosePref.setChecked(true);
		FrozenWindowShowTest.assertColour(under(wall2, Color.MAGENTA), background());
		// Starting again shows that the engine reloads the picture from the stored PIC and
		// choosePref, not only from the change listener.
		wallpaper.start(true);
		FrozenWindowShowTest.assertColour(under(wall2, Color.MAGENTA), background());
		choosePref.setChecked(false);
		// With choosePref off, the engine goes back to a bundled picture. The test expects wall4
		// for FREEPIC "3".
		FrozenWindowShowTest.assertColour(under(wall2, FrozenWindowShowTest.rawColour(R.raw.wall4)), background());

		((ListPreference) settings.findPreference("FPS")).setValue("4");
		// An FPS value of "4" is expected to set the engine's static frame_rate to 18.
		assertEquals(18, FrozenWindowShow.frame_rate);
	}

	@Test
	public void aMissingPictureIsToldAndKeepsTheBackground() {
		wallpaper.start(true);
		int before = background();
		// PIC names a file in the temporary folder that is never created.
		FrozenWindowShowTest.settings("PIC", Uri.fromFile(new File(folder.getRoot(), "gone.png")).toString());
		((CheckBoxPreference) open().findPreference("choosePref")).setChecked(true);
		// The failed load is reported with the FileNotFound toast, and the frame stays as it was.
		assertEquals(wallpaper.service.getString(R.string.FileNotFound), ShadowToast.getTextOfLatestToast());
		assertEquals(before, background());
	}

	@Test
	public void aBundledPictureThatFailsToLoadGivesWayToItsSmallCopy() {
		wallpaper.start(true, "choosePref", "true");
		// An empty stream for wall1's resource URI makes its decode fail.
		shadowOf(wallpaper.service.getContentResolver()).registerInputStream(
				Uri.parse("android.resource://com.rendatix.FrozenWindowFull/raw/wall1"), new ByteArrayInputStream(new byte[0]));
		((CheckBoxPreference) open().findPreference("choosePref")).setChecked(false);
		FrozenWindowShowTest.assertColour(under(FrozenWindowShowTest.rawColour(R.raw.wall2),
				FrozenWindowShowTest.rawColour(R.raw.wall1_s)), background());
	}
}
