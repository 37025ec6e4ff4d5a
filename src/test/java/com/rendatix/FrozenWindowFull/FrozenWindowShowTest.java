/*
 * Calls the engine's callbacks in the host's order: create, a 320×470 surface, offsets, then
 * visible. The LIC flag and the settings are written before the service is built, so the engine
 * reads them at start, and later settings() calls reach it as changes. Frames are advanced by
 * moving the fake clock and idling the main looper. Results are read from the alpha of
 * service.myBitmapIce2 and from the service fields tick, offset3D and delay3D. Sensor readings go
 * through the shadow SensorManager to whatever listeners the engine registered.
 */
package com.rendatix.FrozenWindowFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives the wallpaper as the host does. Robolectric gives the engine no surface to lock, so the
 * frames that the loop draws are seen through drawScreen on a bitmap of the screen's size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrozenWindowShowTest {

	/**
	 * The surface size given to onSurfaceChanged, and the size of every bitmap from frame().
	 */
	static final int WIDTH = 320, HEIGHT = 470;

	FrozenWindowShow service;
	FrozenWindowShow.FrostEngine engine;
	SensorManager sensorManager;
	/**
	 * These are added to the SensorManager in start, so getDefaultSensor finds them when the
	 * engine registers.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

	/** Settings go to FrozenSettings before the engine starts; LIC as an earlier allow() stored it. */
	void start(boolean licensed, String... settings) {
		Context app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(proximity);
		if (licensed)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LIC", true).commit();
		// Written before the service is created, so the engine sees them from its first frame.
		settings(settings);
		service = Robolectric.buildService(FrozenWindowShow.class).create().get();
		engine = (FrozenWindowShow.FrostEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		// Becoming visible is what registers the two sensor listeners and schedules frames, as the
		// hiding test checks.
		engine.onVisibilityChanged(true);
	}

	/** Writes to FrozenSettings, as the settings screen does; the running engine listens to it. */
	static void settings(String... settings) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences(FrozenWindowShow.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
		// The arguments are key/value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last key. "true" and "false" become booleans; anything else, such as "3", stays a
		// string, which is how a ListPreference stores values.
		for (int i = 0; i < settings.length; i += 2) {
			String value = settings[i + 1];
			if (value.equals("true") || value.equals("false"))
				editor.putBoolean(settings[i], Boolean.parseBoolean(value));
			else
				editor.putString(settings[i], value);
		}
		editor.commit();
	}

	/** Runs the frame loop n times, far enough apart that the holder does not throttle them. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each step moves the clock 100 ms, and idle then runs every task due by the new time.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	Bitmap frame() {
		Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// Draws into a fresh bitmap on every call, so no pixels carry over from earlier frames.
		engine.drawScreen(new Canvas(screen), 1);
		return screen;
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	int frost(int x, int y) {
		// Only the alpha is read: 255 is full frost, and anything lower is wiped or melted.
		return Color.alpha(service.myBitmapIce2.getPixel(x, y));
	}

	/** The colour that the frost (wall2) at alpha a over the background gives. */
	static int blend(int frost, int background, int a) {
		// Integer division per channel. For example, a frost red of 255 over a background red of 0
		// at a = 207 gives 255*207/255 = 207.
		return Color.rgb((Color.red(frost) * a + Color.red(background) * (255 - a)) / 255,
				(Color.green(frost) * a + Color.green(background) * (255 - a)) / 255,
				(Color.blue(frost) * a + Color.blue(background) * (255 - a)) / 255);
	}

	/**
	 * A tolerance of 3 per channel absorbs rounding in the blend. Alpha is not compared.
	 */
	static void assertColour(int expected, int actual) {
		String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 3);
		assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 3);
		assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
	}

	static int rawColour(int id) {
		// Only the first pixel is read, and the tests use it as the colour of the whole picture.
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id)
				.getPixel(0, 0);
	}

	@Test
	public void withoutALicenceTheFramesShowOnlyTheWaitNotice() {
		start(false);
		frames(3);
		Bitmap screen = frame();
		// 0 means fully transparent: without a licence, nothing is drawn at (160, 300).
		assertEquals(0, screen.getPixel(160, 300));
		boolean text = false;
		// Any pure white pixel in this box counts as text of the notice.
		for (int x = 20; x < 200; x++)
			for (int y = 45; y < 102; y++)
				text |= screen.getPixel(x, y) == Color.WHITE;
		assertTrue(text);
	}

	@Test
	public void aLicensedFrameShowsThePictureUnderTheFrostAndTheBlackStrip() {
		start(true, "IBACKMENU", "true");
		Bitmap screen = frame();
		int wall1 = rawColour(R.raw.wall1), wall2 = rawColour(R.raw.wall2);
		assertColour(blend(wall2, wall1, 207), screen.getPixel(100, 100));
		// With IBACKMENU on, the bottom edge blends black over the picture instead of the frost
		// colour.
		assertColour(blend(Color.BLACK, wall1, 207), screen.getPixel(100, HEIGHT - 5));
	}

	@Test
	public void touchesWipeTheFrostUnderTheFingerAndStartTheCycle() {
		start(true);
		touch(MotionEvent.ACTION_DOWN, 60, 60);
		// The first touch starts the cycle at tick 1.
		assertEquals(1, service.tick);
		assertTrue(frost(60, 60) < 255);
		// The point 25 px to the right is still full, so the wiped spot is smaller than that.
		assertEquals(255, frost(85, 60));

		touch(MotionEvent.ACTION_DOWN, 60, 250);
		// A 1 px move from (60, 250) clears (86, 250), farther out than a tap alone reached.
		touch(MotionEvent.ACTION_MOVE, 61, 250);
		assertTrue(frost(86, 250) < 255);

		touch(MotionEvent.ACTION_DOWN, 150, 150);
		// A long drag wipes along its path, and (209, 209) lies on the line between its ends.
		touch(MotionEvent.ACTION_MOVE, 250, 250);
		assertTrue(frost(250, 250) < 255);
		assertTrue(frost(209, 209) < 255);
		assertEquals(255, frost(300, 60));
	}

	@Test
	public void aTapLandsUnderTheFingerWhereverTheHomeScreenIsScrolled() {
		for (String i3D : new String[] { "true", "false" }) {
			start(true, "I3D", i3D);
			// Offset 1 is the far end of the home screen, and the wipe must still follow the
			// finger.
			engine.onOffsetsChanged(1, 0, 0, 0, 0, 0);
			touch(MotionEvent.ACTION_DOWN, 100, 200);
			Bitmap screen = frame();
			assertTrue(screen.getPixel(100, 200) != screen.getPixel(100, 300));
			// (140, 200) is still plain frost, like (100, 300), so the wiped spot is not shifted
			// by the scroll.
			assertEquals(screen.getPixel(140, 200), screen.getPixel(100, 300));
		}
	}

	@Test
	public void theCycleMeltsRefreezesAndWraps() {
		start(true);
		// Each check sets tick just below a point and runs one frame. Here 349 becomes 350, where
		// (235, 235) melts and (5, 5) stays frozen.
		service.tick = 349;
		frames(1);
		assertEquals(350, service.tick);
		assertTrue(frost(235, 235) < 255);
		assertEquals(255, frost(5, 5));

		service.tick = 709;
		frames(1);
		// Alpha after tick 710 is compared with alpha after 890: the frost grows back between
		// them.
		int refreezing = frost(235, 235);
		service.tick = 889;
		frames(1);
		assertTrue(refreezing < frost(235, 235));
		assertEquals(255, frost(5, 5));

		// One frame from 901 wraps the cycle to 0.
		service.tick = 901;
		frames(1);
		assertEquals(0, service.tick);
	}

	@Test
	public void slowFreezingStretchesTheWindowsAndScrollingPausesTheCycle() {
		// SPEEDFREEZ "1" delays the melt: nothing has melted at 350, but it has by 700.
		start(true, "SPEEDFREEZ", "1");
		service.tick = 349;
		frames(1);
		assertEquals(255, frost(235, 235));
		service.tick = 699;
		frames(1);
		assertTrue(frost(235, 235) < 255);

		// A scroll holds tick at 700 for the next frame, where it would otherwise reach 701.
		engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
		frames(1);
		assertEquals(700, service.tick);
	}

	@Test
	public void tiltMovesThePictureThroughTheAccelerometer() {
		start(true);
		// The expected results of the x readings: 4 gives offset3D 8, then -3 gives -4, and a
		// repeated -3 adds 5 to delay3D.
		tilt(4);
		assertEquals(8, service.offset3D);
		tilt(-3);
		assertEquals(-4, service.offset3D);
		int delay = service.delay3D;
		tilt(-3);
		assertEquals(delay + 5, service.delay3D);

		settings("IMOVE3D", "false");
		tilt(4);
		// Integer division comes first. For example, at a frame_rate of 18 this is 1000/18 = 55,
		// times 4 = 220, not 222. The next frame then resets offset3D to 0.
		assertEquals(1000 / FrozenWindowShow.frame_rate * 4, service.delay3D);
		frame();
		assertEquals(0, service.offset3D);
	}

	void tilt(float x) {
		// Sends x, with 9.8 on z, straight to the registered listeners.
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 9.8f }).build(), accelerometer);
	}

	@Test
	public void aNearReadingPushesTheCycleOnOnlyWithHot() {
		start(true);
		near();
		// Without HOT, a near reading leaves the tick alone. With HOT, the first one sets it to
		// 300 and the next to 350.
		assertEquals(0, service.tick);

		settings("HOT", "true");
		near();
		assertEquals(300, service.tick);
		near();
		assertEquals(350, service.tick);
	}

	void near() {
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(proximity, new float[] { 0, 0, 0 }).build(), proximity);
	}

	@Test
	public void hidingStopsTheSensorsAndFramesAndShowingResetsTheFrost() {
		start(true);
		engine.onVisibilityChanged(false);
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		// A Duration.ZERO next task time means nothing is scheduled, so no frames run while
		// hidden.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// A wipe made while hidden is undone when the wallpaper shows again, together with tick 0
		// and both listeners back.
		touch(MotionEvent.ACTION_DOWN, 60, 60);
		engine.onVisibilityChanged(true);
		assertEquals(2, shadowOf(sensorManager).getListeners().size());
		assertEquals(0, service.tick);
		assertEquals(255, frost(60, 60));
		assertFalse(Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));

		touch(MotionEvent.ACTION_DOWN, 60, 60);
		// A surface change also restores full frost after a wipe.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		assertEquals(255, frost(60, 60));
	}
}
