/*
 * Opens the FrozenWindow activity under Robolectric and checks three things: its continue button,
 * the results that come back from the wallpaper chooser, and the licence answer. The stub
 * LicenseChecker always refuses on a later main-looper pass, so every opened screen is expected to
 * store LIC false and show the unlicensed dialog. That dialog's positive button opens the store
 * page, and its negative button only closes the screen.
 */
package com.rendatix.FrozenWindowFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrozenWindowTest {

	private FrozenWindow open() {
		// setup() runs create, start and resume. The tests expect the stub's refusal to have
		// arrived before it returns.
		return Robolectric.buildActivity(FrozenWindow.class).setup().get();
	}

	@Test
	public void continueStartsTheWallpaperChooserForAResultAndShowsTheHint() {
		FrozenWindow activity = open();
		Button cont = activity.findViewById(R.id.cont);
		assertEquals(activity.getString(R.string.contin), cont.getText().toString());

		cont.performClick();

		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// This action is the platform's live wallpaper chooser.
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", started.getAction());
		assertEquals(activity.getString(R.string.chooseWall), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void continueWithoutAChooserStillShowsTheHint() {
		FrozenWindow activity = open();
		// With checkActivities on, starting an intent that no activity resolves fails, as on a
		// device without a chooser. The hint must still appear.
		shadowOf(activity.getApplication()).checkActivities(true);

		activity.findViewById(R.id.cont).performClick();

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.chooseWall), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anyResultFromTheChooserClosesTheScreenAndNoOtherDoes() {
		for (int resultCode : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			FrozenWindow activity = open();
			activity.findViewById(R.id.cont).performClick();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			// Both an OK and a cancelled result from the chooser close the screen.
			shadowOf(activity).receiveResult(chooser, resultCode, null);
			assertTrue(activity.isFinishing());
		}
		FrozenWindow activity = open();
		// A result under request code 1, which this screen never started, must leave it open.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theRefusedLicenceShowsTheDialogWhoseBuyOpensTheStorePage() {
		FrozenWindow activity = open();
		// The default of true means this only passes if false was actually written, not if the key
		// is missing.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LIC", true));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.quit_button),
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is handled through the main looper, so the looper is idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();

		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page URL ends with the application's package id.
		assertEquals("http://market.android.com/details?id=com.rendatix.FrozenWindowFull", store.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitClosesTheScreen() {
		FrozenWindow activity = open();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closingTheScreenBeforeTheAnswerDropsTheCheck() {
		// create() alone starts the check without idling the looper. destroy then runs before the
		// stub's posted answer, and it is expected to cancel that answer, so idling afterwards
		// writes no LIC and shows no dialog.
		ActivityController<FrozenWindow> controller = Robolectric.buildActivity(FrozenWindow.class).create();
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(controller.get()).contains("LIC"));
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
