package com.rendatix.FrozenWindowFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrozenWindowTest {

	@Test
	public void continueStartsTheWallpaperChooserAndShowsTheHint() {
		FrozenWindow activity = Robolectric.buildActivity(FrozenWindow.class).setup().get();
		Button cont = activity.findViewById(R.id.cont);
		assertEquals(activity.getString(R.string.contin), cont.getText().toString());

		cont.performClick();

		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", started.getAction());
		assertEquals(activity.getString(R.string.chooseWall), ShadowToast.getTextOfLatestToast());
	}
}
