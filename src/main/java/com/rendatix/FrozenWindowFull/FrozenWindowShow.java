/*
 * A live wallpaper whose engine paints a background picture and, over it, a semi-transparent frost
 * layer kept in myBitmapIce2. Touches erase frost along the finger path by stamping brush alpha
 * masks. Each touch also starts a tick counter that drives a timed cycle: the frost is faded out
 * with a DST_OUT ice mask, then restored from the plain frost image and let back in, and then the
 * counter resets. Preferences set the speed factor, frame pacing, picture choice and motion
 * options, while the accelerometer, the proximity sensor and the home-screen offset shift the
 * layers or the cycle. A Handler re-posts draw_frame after each frame while the wallpaper is
 * visible, and until a license is recorded a waiting message is drawn instead of the scene.
 */
package com.rendatix.FrozenWindowFull;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class FrozenWindowShow extends WallpaperService {
	static final boolean e3D = true;

	static final boolean dPic = false;

	/**
	 * Speed factors multiply every tick threshold of the melt cycle, so a larger value stretches
	 * the cycle: with SLOW the melt phase runs between ticks 600 and 800 instead of 300 and 400.
	 */
	static final double SLOW = 2;

	static final double FAST = 0.6;

	static final double VERYFAST = 0.3;

	static final boolean IBMenu = false;

	public static final String SHARED_PREFS_NAME = "FrozenSettings";

	/**
	 * Freeze-speed key from the SPEEDFREEZ preference: "1" selects SLOW, "3" FAST, "4" VERYFAST,
	 * and any other value keeps a factor of 1.
	 */
	public static String sMF;

	public static String sFP;

	public static String picURI;

	static final String sMFreez = "2";

	public static boolean i3D;

	public static boolean iBM;

	public static boolean iPic;

	public static boolean iHot;

	public static Random rnd = new Random();

	private static Context CONTEXT;

	public static Bitmap myBitmap;

	/**
	 * Horizontal home-screen offset in pixels, computed in onOffsetsChanged and subtracted from
	 * the draw positions of both layers.
	 */
	public static int gOffset = 0;

	public static int screen_width;

	public static int screen_height;

	public static boolean isVertical = true;

	public static int shir = 20;

	public static int aBitWidth;

	public static int aBitHeight;

	static int frame_rate = 25;

	Bitmap alpha1;

	Bitmap alpha1s;

	Bitmap alpha2;

	Bitmap alpha2s;

	Bitmap alpha3;

	Bitmap alpha3s;

	private boolean iLic;

	Bitmap ice;

	Bitmap myBitmapIce;

	Bitmap myBitmapIce2;

	private float ofs_old2;

	Bitmap snow;

	public int sostTouch;

	/**
	 * Cycle counter: 0 means idle, a touch sets it to 1, and draw_frame then advances it by one
	 * per frame unless the home screen is being scrolled.
	 */
	long tick;

	/**
	 * Set while the home screen is scrolling; it holds the tick counter and melting still until
	 * drawScreen clears it after the next frame.
	 */
	private boolean lock = false;

	private final Handler mHandler = new Handler();

	boolean iMove = true;

	boolean iMove3D = true;

	private String fps = "2";

	/**
	 * Delay in ms before the next frame while the cycle is idle, adjusted by the accelerometer
	 * handler.
	 */
	public int delay3D = 20;

	public int offset3D = 0;

	public int offset3D_old = 0;

	public int allMelt = 1;

	@Override
	public Engine onCreateEngine() {
		return new FrostEngine();
	}

	/**
	 * Returns -1, 0 or 1 according to the sign of x; the line stepping uses it as the unit step on
	 * each axis.
	 */
	private int sign(int x) {
		return (x > 0) ? 1 : (x < 0) ? -1 : 0;
	}

	/**
	 * Walks the integer points from start to end with Bresenham stepping and, on every 20th step,
	 * stamps the alpha1 brush into the frost layer with DST_IN. Example: a line whose longer axis
	 * is 50 px gets stamps after steps 19 and 39, so fast strokes leave a chain of holes between
	 * the touch samples.
	 */
	public void drawBresenhamLine(int xstart, int ystart, int xend, int yend) {
		int des = 0;
		int err;
		int x;
		int y;
		int t;

		int dx = xend - xstart;
		int dy = yend - ystart;
		int incx = sign(dx);
		int incy = sign(dy);
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;

		int pdx, pdy, es, el;

		// The axis with the larger distance is the major one: each step always moves along it, and
		// the error term decides when the minor axis also moves.
		if (dx > dy) {
			pdx = incx;
			pdy = 0;
			es = dy;
			el = dx;
		} else {
			pdx = 0;
			pdy = incy;
			es = dx;
			el = dy;
		}

		x = xstart;
		y = ystart;
		// Starting the error at half the major length rounds the minor-axis steps to the nearest
		// pixel.
		err = el / 2;
		des++;
		if (des >= 20) {
			Canvas canvas = new Canvas(myBitmapIce2);
			Paint p = new Paint();
			p.setFilterBitmap(false);
			p.setStyle(Paint.Style.FILL);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			p.setAlpha(119);

			canvas.drawBitmap(alpha1, x - alpha1.getWidth() / 2, y - alpha1.getHeight() / 2, p);
			des = 0;
		}

		for (t = 0; t < el; t++) {
			err -= es;
			if (err < 0) {
				err += el;
				x += incx;
				y += incy;
			} else {
				x += pdx;
				y += pdy;
			}

			des++;
			if (des >= 20) {
				Canvas canvas = new Canvas(myBitmapIce2);
				Paint p = new Paint();
				p.setFilterBitmap(false);
				p.setStyle(Paint.Style.FILL);
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				p.setAlpha(119);

				canvas.drawBitmap(alpha1, x - alpha1.getWidth() / 2, y - alpha1.getHeight() / 2, p);
				des = 0;
			}

		}
	}

	/**
	 * Receives the outcome of the license check started in draw_frame; only allow() changes state.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow() {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The flag goes to the default preferences, not to FrozenSettings, and onCreate reads
			// it back so later engines start licensed.
			prefs.edit().putBoolean("LIC", true).commit();
			prefs.edit().putBoolean("isFirst", true).commit();
			// Once set, draw_frame stops starting checks and drawScreen draws the scene instead of
			// the waiting text.
			iLic = true;
		}

		@Override
		public void dontAllow() {
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {

		}
	}

	class FrostEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener, AccelerometerListener, ProximityListener {

		/**
		 * Half sizes of the three brush masks, subtracted from the touch point so each stamp is
		 * centred on the finger.
		 */
		private int alpha1H;

		private int alpha1W;

		private int alpha2H;

		private int alpha2W;

		private int alpha3H;

		private int alpha3W;

		float sx = 1.0f;

		float sy = 1.0f;

		private int scrMax = 1;

		private int scrMin = 1;

		/**
		 * The initial touch points lie off screen and differ from each other, so the first brush
		 * choice has defined values to compare.
		 */
		float touchX = -160, touchY = -240;

		float oldTouchX = -155, oldTouchY = -233;

		float old2TouchX = -165, old2TouchY = -245;

		int tcolor = 0;

		int rad = 1;

		private boolean mVisible;

		private SharedPreferences mPrefs;

		private LicenseCheckerCallback mLicenseCheckerCallback;

		private LicenseChecker mChecker;

		private AESObfuscator mObsfuscator;

		private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

		// Salt for the license cache obfuscator
		private final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		/**
		 * Per-frame step: advances the tick counter, runs the melt or refreeze phase when the tick
		 * falls inside its window, then draws a frame, which also schedules the next run.
		 */
		private final Runnable draw_frame = new Runnable() {
			public void run() {

				// While no license has been recorded, a new checker is built and a check is
				// started on every frame.
				if (!iLic) {
					String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					mObsfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
					ServerManagedPolicy serverPolicy = new ServerManagedPolicy(getBaseContext(), mObsfuscator);
					mLicenseCheckerCallback = new MyLicenseCheckerCallback();
					mChecker = new LicenseChecker(getBaseContext(), serverPolicy, BASE64_PUBLIC_KEY);

					mChecker.checkAccess(mLicenseCheckerCallback);

				}

				// The counter only runs after a touch has set it to 1, and it holds still while
				// the home screen is being scrolled.
				if ((tick >= 1) & (!lock))
					tick = tick + 1;

				double koof = 1;
				if (sMF.equals("3"))
					koof = FAST;
				if (sMF.equals("4"))
					koof = VERYFAST;
				if (sMF.equals("1"))
					koof = SLOW;

				// Melt phase, then refreeze phase, both scaled by the freeze speed
				if ((tick > 300 * koof) & (tick < 400 * koof))
					drawSrc((int) (300 * koof));
				// Refreeze phase: with factor 1 it covers ticks 700 to 900, and tick 901 is still
				// idle time until the counter wraps to 0 after passing 901 times the factor.
				if ((tick >= 700 * koof) & (tick <= 900 * koof)) {
					drawIce((int) (700 * koof));
				}
				if (tick > 901 * koof)
					tick = 0;
				// drawFrame re-posts this runnable, so calling it here keeps the loop going.
				drawFrame(1);

			}
		};

		/**
		 * Restores the full frost from myBitmapIce, then cuts it away with the ice mask at a paint
		 * alpha that drops as the tick moves past ofTick. Example with factor 1: at 200 ticks in,
		 * the alpha is 255 - 24 * 200 / 20 = 15, so only a little is cut and most frost has
		 * returned. For any factor the final alpha works out to 15, because the phase length
		 * scales with the same factor.
		 */
		protected void drawIce( int ofTick ) {

			double koof = 1;
			if (sMF.equals("3"))
				koof = FAST;
			if (sMF.equals("4"))
				koof = VERYFAST;
			if (sMF.equals("1"))
				koof = SLOW;

			Canvas c = new Canvas(myBitmapIce2);
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			p.setStyle(Paint.Style.FILL);
			c.drawBitmap(myBitmapIce, 0.0f, 0.0f, null);

			if (tick - ofTick == 1) {
				p.setAlpha(254);
			} else {
				// The first few ticks use a much smaller slope so the switch from melted glass
				// back to frost starts almost fully cut.
				if (tick - ofTick < 5)
					p.setAlpha((int) (255 - 4.0 / koof * (tick - ofTick) / 20.0));
				else
					p.setAlpha((int) (255 - 24.0 / koof * (tick - ofTick) / 20.0));
			}
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			c.drawBitmap(ice, 0.0f, 0.0f, p);

			drawFrame(1);
		}

		/**
		 * Melting erodes the frost layer cumulatively: each call cuts the ice mask out of
		 * myBitmapIce2 again, with an alpha that grows with elapsed ticks. Example with factor 1:
		 * 50 ticks in, the alpha is 16 * 50 / 20 = 40, and it reaches 80 at the end of the phase.
		 * Nothing is cut while scrolling locks the counter.
		 */
		protected void drawSrc(int ofTick) {

			if (!lock) {

				double koof = 1;
				if (sMF.equals("3"))
					koof = FAST;
				if (sMF.equals("4"))
					koof = VERYFAST;
				if (sMF.equals("1"))
					koof = SLOW;

				Canvas c = new Canvas(myBitmapIce2);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				p.setStyle(Paint.Style.FILL);
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

				p.setAlpha((int) (16 / koof * (tick - ofTick) / 20.0));
				c.drawBitmap(ice, 0.0f, 0.0f, p);
			}

		}

		/**
		 * Rounds a downscale ratio down to a power of two for BitmapFactory sampling. For example,
		 * 3.7 becomes 2, and anything below 1 gives 1.
		 */
		private int getPowerOfTwoForSampleRatio(double ratio) {
			int k = Integer.highestOneBit((int) Math.floor(ratio));
			if (k == 0)
				return 1;
			else
				return k;
		}

		/**
		 * Decodes a resource and stretches it to exactly _xsize by _ysize without keeping the
		 * aspect ratio.
		 */
		private Bitmap loadBitmap(int _xsize, int _ysize, int Bitmap_id) {
			Bitmap _bitmap;

			_bitmap = BitmapFactory.decodeResource(FrozenWindowShow.this.getResources(), Bitmap_id);
			int width = _bitmap.getWidth();
			int height = _bitmap.getHeight();
			float scaleWidth = ((float) _xsize) / width;
			float scaleHeight = ((float) _ysize) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			return Bitmap.createBitmap(_bitmap, 0, 0, width, height, matrix, true);
		}

		/**
		 * Decodes an image from a content or resource URI in two passes: the first only reads the
		 * bounds, and the second decodes with a power-of-two sample size. The result is then
		 * scaled so that its shorter side equals _xsize, keeping the aspect ratio.
		 */
		private Bitmap loadBitmapUri(int _xsize, int _ysize, String uri, Bitmap.Config config) throws FileNotFoundException, IOException {
			Bitmap _bitmap = null;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = config;
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
			// large pictures can be sampled down before their memory is used.
			opts.inJustDecodeBounds = true;

			InputStream is = null;
			Uri tmpUri = Uri.parse(uri);

			is = getContentResolver().openInputStream(tmpUri);

			BitmapFactory.decodeStream(is, null, opts);
			is.close();

			int width = opts.outWidth;
			int height = opts.outHeight;
			// outWidth and outHeight stay -1 when the stream cannot be decoded, and in that case
			// the method returns null.
			if (width != -1 && height != -1) {
				int minWH = height;
				if (width < height) {
					minWH = width;
				}
				double ratio = 1;
				if (minWH > _xsize) {
					// Both operands are ints, so the ratio is already whole. Example: a shorter
					// side of 3000 with _xsize 800 gives 3, which is sampled as 2.
					ratio = minWH / _xsize;
				}

				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
				bitmapOptions.inDither = true;
				bitmapOptions.inPreferredConfig = config;
				is = getContentResolver().openInputStream(tmpUri);
				_bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
				is.close();

				width = _bitmap.getWidth();
				height = _bitmap.getHeight();

				minWH = height;
				if (width < height) {
					minWH = width;
				}

				// Both factors use the shorter side, so the image keeps its proportions. For
				// example, a 1600x1200 decode with _xsize 800 becomes 1066x800.
				float scaleWidth = ((float) _xsize) / minWH;
				float scaleHeight = ((float) _xsize) / minWH;

				return Bitmap.createScaledBitmap(_bitmap, (int) (width * scaleWidth), (int) (height * scaleHeight), true);
			}


			return null;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// mPrefs is already set by the constructor, which runs before onCreate, so it is safe
			// to read below.
			SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			iLic = prefs1.getBoolean("LIC", false);

			setTouchEventsEnabled(true);
			CONTEXT = FrozenWindowShow.this.getBaseContext();

			if (AccelerometerManager.isSupported())
				AccelerometerManager.startListening(this);
			if (ProximityManager.isSupported())
				ProximityManager.startListening(this);

			try {
				tick = 0;
				DisplayMetrics diMetrics = getBaseContext().getResources().getDisplayMetrics();
				int scrH = diMetrics.heightPixels;
				int scrW = diMetrics.widthPixels;
				// scrMax is the longer screen side; every full-screen layer is made scrMax square
				// so it still covers the screen after rotation.
				scrMax = 1;
				scrMin = 1;
				if (scrH > scrW) {
					scrMax = scrH;
					scrMin = scrW;
				} else {
					scrMax = scrW;
					scrMin = scrH;
				}

				picURI = mPrefs.getString("PIC", "");

				// A user picture is only used when choosePref is on and a URI is stored;
				// otherwise, or when loading fails, the built-in picture chosen by FREEPIC is
				// used.
				if (iPic) {
					if (!picURI.equals("")) {
						try {
							myBitmap = loadBitmapUri(scrMax, scrMax, picURI, Bitmap.Config.RGB_565);
						} catch (FileNotFoundException e) {
							Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.FileNotFound), Toast.LENGTH_LONG);
							toast.show();
						} catch (IOException e) {
							Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.IOException), Toast.LENGTH_LONG);
							toast.show();
						}
					} else{
						if (sFP.equals("1"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall1", Bitmap.Config.RGB_565);
						if (sFP.equals("2"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall3", Bitmap.Config.RGB_565);
						if (sFP.equals("3"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall4", Bitmap.Config.RGB_565);
					}

					if (myBitmap == null) {
						if (sFP.equals("1"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall1", Bitmap.Config.RGB_565);
						if (sFP.equals("2"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall3", Bitmap.Config.RGB_565);
						if (sFP.equals("3"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall4", Bitmap.Config.RGB_565);
					}
				} else {
					if (sFP.equals("1"))
						myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall1", Bitmap.Config.RGB_565);
					if (sFP.equals("2"))
						myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall3", Bitmap.Config.RGB_565);
					if (sFP.equals("3"))
						myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall4", Bitmap.Config.RGB_565);
				}

				alpha1s = BitmapFactory.decodeResource(getResources(), R.raw.scrb);
				alpha2s = BitmapFactory.decodeResource(getResources(), R.raw.scrb2);
				alpha3s = BitmapFactory.decodeResource(getResources(), R.raw.scrb3);
				snow = BitmapFactory.decodeResource(getResources(), R.raw.scrbsnow);

				if (scrW > scrH) {
					isVertical = false;
				} else {
					isVertical = true;
				}

				if (isVertical)
					ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/ice", Bitmap.Config.ALPHA_8);
				else
					ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/ice", Bitmap.Config.ALPHA_8);



				// extractAlpha keeps only the alpha channel of each brush image, which is all that
				// the DST_IN stamps use.
				alpha1 = alpha1s.extractAlpha();

				alpha2 = alpha2s.extractAlpha();
				alpha3 = alpha3s.extractAlpha();

				alpha1W = alpha1.getWidth() / 2;
				alpha1H = alpha1.getHeight() / 2;

				alpha2W = alpha2.getWidth() / 2;
				alpha2H = alpha2.getHeight() / 2;

				alpha3W = alpha3.getWidth() / 2;
				alpha3H = alpha3.getHeight() / 2;


				// myBitmapIce2 is the working frost layer that touches and the melt cycle change,
				// while myBitmapIce keeps the untouched frost used to restore it.
				myBitmapIce2 = Bitmap.createBitmap(scrMax, scrMax, Bitmap.Config.ARGB_8888);

				myBitmapIce = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall2", Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(myBitmapIce2);
				c.drawBitmap(myBitmapIce, 0.0f, 0.0f, null);
				aBitWidth = myBitmap.getWidth();
				aBitHeight = myBitmap.getHeight();

			} catch (java.io.IOException e) {
				e.printStackTrace();

			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();

			} catch (java.lang.NullPointerException e) {
				e.printStackTrace();

			} catch (java.lang.NumberFormatException e) {

			}
			
			// Fallbacks after the try: any bitmap still missing is loaded by stretching its raw
			// resource to the square size.
			if (myBitmap == null) {
				if (sFP.equals("1"))
					myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
				if (sFP.equals("2"))
					myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3_s);
				if (sFP.equals("3"))
					myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4_s);
			}

			if (ice == null)
				ice = loadBitmap(scrMax, scrMax, R.raw.ice);

			if (myBitmapIce == null) {
				myBitmapIce = loadBitmap(scrMax, scrMax, R.raw.wall2);

				myBitmapIce2 = Bitmap.createBitmap(scrMax, scrMax, Bitmap.Config.ARGB_8888);

				Canvas c = new Canvas(myBitmapIce2);
				c.drawBitmap(myBitmapIce, 0.0f, 0.0f, null);
				aBitWidth = myBitmap.getWidth();
				aBitHeight = myBitmap.getHeight();
			}

			// Repeating the brush decoding outside the try makes sure the masks and orientation
			// are set even when the try stopped early.
			alpha1s = BitmapFactory.decodeResource(getResources(), R.raw.scrb);
			alpha2s = BitmapFactory.decodeResource(getResources(), R.raw.scrb2);
			alpha3s = BitmapFactory.decodeResource(getResources(), R.raw.scrb3);
			snow = BitmapFactory.decodeResource(getResources(), R.raw.scrbsnow);
			DisplayMetrics _diMetrics = getBaseContext().getResources().getDisplayMetrics();
			int _scrH = _diMetrics.heightPixels;
			int _scrW = _diMetrics.widthPixels;

			if (_scrW > _scrH) {
				isVertical = false;
			} else {
				isVertical = true;
			}

			alpha1 = alpha1s.extractAlpha();

			alpha2 = alpha2s.extractAlpha();
			alpha3 = alpha3s.extractAlpha();

			alpha1W = alpha1.getWidth() / 2;
			alpha1H = alpha1.getHeight() / 2;

			alpha2W = alpha2.getWidth() / 2;
			alpha2H = alpha2.getHeight() / 2;

			alpha3W = alpha3.getWidth() / 2;
			alpha3H = alpha3.getHeight() / 2;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Removing the pending frame stops the draw loop before the engine goes away.
			mHandler.removeCallbacks(draw_frame);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Each visibility change resets the cycle to idle, and showing the wallpaper also
			// restores full frost.
			tick = 0;
			if (visible) {

				Canvas c = new Canvas(myBitmapIce2);
				c.drawBitmap(myBitmapIce, 0.0f, 0.0f, null);

				if (AccelerometerManager.isSupported())
					AccelerometerManager.startListening(this);
				if (ProximityManager.isSupported())
					ProximityManager.startListening(this);
				drawFrame(1);
			} else {
				if (AccelerometerManager.isSupported())
					AccelerometerManager.stopListening();
				if (ProximityManager.isSupported())
					ProximityManager.stopListening();
				// When hidden, the sensors stop and the pending frame is removed, so no drawing or
				// sensor work runs in the background.
				mHandler.removeCallbacks(draw_frame);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			super.onSurfaceChanged(holder, format, width, height);
			// A surface change resets the cycle, restores the frost, records the new size and
			// reloads the ice mask.
			tick = 0;


			Canvas c = new Canvas(myBitmapIce2);
			c.drawBitmap(myBitmapIce, 0.0f, 0.0f, null);

			screen_width = width;
			screen_height = height;
			if (screen_width > screen_height) {
				isVertical = false;

			} else {
				isVertical = true;

			}
			if (isVertical)
				try {
					ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/ice", Bitmap.Config.ALPHA_8);
				} catch (IOException e) {
					e.printStackTrace();
				}
			else {
				try {
					ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/ice", Bitmap.Config.ALPHA_8);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The format is passed on to drawScreen, where it is not read.
			drawFrame(format);

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			// Clearing mVisible also stops drawFrame from posting further frames.
			mHandler.removeCallbacks(draw_frame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep,
				int xPixels, int yPixels) {

			// Any change of the offset larger than 0.00002 since the last call counts as
			// scrolling.
			float dOfs = Math.abs(xOffset - ofs_old2);

			lock = false;

			// Pause the melting while the home screen is being scrolled
			if (dOfs > 2.0 / 100000)
				lock = true;
			else
				lock = false;

			ofs_old2 = xOffset;

			if (screen_width > screen_height) {
				isVertical = false;

			} else {
				isVertical = true;
			}
			// In portrait the scroll range is the height minus the width. For example, on 480x800
			// an offset of 0.5 gives gOffset 160.
			if (isVertical)
				gOffset = (int) (xOffset * (screen_height - screen_width));
			else
				gOffset = 0;

		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// The constructor calls this with key null so that every setting gets a value; a
			// bitmap is only reloaded when the key is choosePref.
			iBM = prefs.getBoolean("IBACKMENU", IBMenu);

			sMF = prefs.getString("SPEEDFREEZ", sMFreez);
			fps = prefs.getString("FPS", "2");
			// The FPS choice sets frame_rate, which the accelerometer handler uses as a
			// millisecond delay and to compute the delay cap.
			if (fps.equals("1")) {
				frame_rate = 65;
			}
			if (fps.equals("2")) {
				frame_rate = 45;
			}

			if (fps.equals("3")) {
				frame_rate = 33;
			}
			if (fps.equals("4")) {
				frame_rate = 18;
			}

			sFP = prefs.getString("FREEPIC", "1");
			i3D = prefs.getBoolean("I3D", e3D);

			iPic = prefs.getBoolean("choosePref", dPic);
			iMove = prefs.getBoolean("IMOVE", true);
			iMove3D = prefs.getBoolean("IMOVE3D", true);
			iHot = prefs.getBoolean("HOT", false);

			if ((key != null) && (key.equals("choosePref"))) {
				picURI = prefs.getString("PIC", "");
				if (iPic) {
					if (!picURI.equals("")) {

						try {
							
							myBitmap = loadBitmapUri(scrMax, scrMax, picURI, Bitmap.Config.RGB_565);

						} catch (FileNotFoundException e) {
							Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.FileNotFound), Toast.LENGTH_LONG);
							toast.show();
						} catch (IOException e) {
							Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.IOException), Toast.LENGTH_LONG);
							toast.show();
						}
					} else{
						try {
							if (sFP.equals("1"))
								myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall1", Bitmap.Config.RGB_565);
							if (sFP.equals("2"))
								myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall3", Bitmap.Config.RGB_565);
							if (sFP.equals("3"))
								myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall4", Bitmap.Config.RGB_565);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						if (myBitmap == null)
							loadBitmap(scrMax, scrMax, R.raw.wall1_s);
					
					}
					
					// If the chosen picture still failed to load, the reduced _s variants of the
					// built-in pictures are tried, and wall1_s is the last resort.
					if (myBitmap == null) {
						try {
							if (sFP.equals("1"))
								myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall1_s", Bitmap.Config.RGB_565);
							if (sFP.equals("2"))
								myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall3_s", Bitmap.Config.RGB_565);
							if (sFP.equals("3"))
								myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall4_s", Bitmap.Config.RGB_565);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
						
					if (myBitmap == null)
						myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
				} else {
					try {
						if (sFP.equals("1"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall1", Bitmap.Config.RGB_565);
						if (sFP.equals("2"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall3", Bitmap.Config.RGB_565);
						if (sFP.equals("3"))
							myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindowFull/raw/wall4", Bitmap.Config.RGB_565);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

					// If the built-in picture failed to load as a URI, it is stretched from its _s
					// resource instead.
					if (myBitmap == null) {
						if (sFP.equals("1"))
							myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
						if (sFP.equals("2"))
							myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3_s);
						if (sFP.equals("3"))
							myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4_s);
					}
				}


			}

		}

		/**
		 * Draws one frame to the wallpaper surface and schedules the next draw_frame while
		 * visible. During a cycle frames follow every 20 ms; when idle the accelerometer-tuned
		 * delay3D is used.
		 */
		void drawFrame(int format) {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;

			try {
				// lockCanvas can return null while the surface is not ready, and then the frame is
				// skipped but the next one is still scheduled.
				c = holder.lockCanvas();
				if (c != null) {
					drawScreen(c, format);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			// Removing the pending runnable first keeps at most one draw_frame queued, even when
			// several callers draw.
			mHandler.removeCallbacks(draw_frame);
			if (tick == 0) {
				if (mVisible)
					mHandler.postDelayed(draw_frame, delay3D);

			} else {
				if (mVisible)
					mHandler.postDelayed(draw_frame, 20);
			}

		}

		FrostEngine() {
			super();
			// Settings come from the private FrozenSettings store, which is separate from the
			// default preferences that hold the license flag.
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touches are ignored while the tick is between 301 and 699; these bounds are fixed
			// and not scaled by the speed factor.
			if ((tick < 301) | (tick > 699)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					oldTouchX = event.getX();
					oldTouchY = event.getY();
					touchX = event.getX();
					touchY = event.getY();
					sostTouch = 1;
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					old2TouchX = oldTouchX;
					old2TouchY = oldTouchY;
					oldTouchX = touchX;
					oldTouchY = touchY;
					touchX = event.getX();
					touchY = event.getY();
					sostTouch = 2;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					touchX = event.getX();
					touchY = event.getY();
					sostTouch = 3;
				}

				double koof = 1;
				if (sMF.equals("3"))
					koof = FAST;
				if (sMF.equals("4"))
					koof = VERYFAST;
				if (sMF.equals("1"))
					koof = SLOW;

				// A touch starts the cycle when idle, and restarts it once the refreeze phase has
				// begun.
				if (((tick == 0) | (tick > 700 * koof)))
					tick = 1;

				Canvas c = new Canvas(myBitmapIce2);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				p.setStyle(Paint.Style.FILL);
				// DST_IN multiplies the frost alpha by the brush mask alpha scaled by 119/255, so
				// each stamp thins the frost under the finger instead of removing it at once.
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				p.setAlpha(119);

				// Touch x is shifted by gOffset divided by the same factor that drawScreen uses to
				// offset the frost, so the stamp lands under the finger.
				int koof3D = 5;
				if (i3D)
					koof3D = 1;

				// The brush depends on movement: a jump of more than 10 px on both axes stamps
				// alpha1 and fills the gap with a stamped line, two near-still samples in a row
				// stamp alpha3, and anything else stamps alpha2.
				if ((Math.abs(oldTouchX - touchX) > 10) & (Math.abs(oldTouchY - touchY) > 10)) {
					c.drawBitmap(alpha1, (touchX - alpha1W + (gOffset / koof3D)), touchY - alpha1H, p);
					drawBresenhamLine((int) (oldTouchX + gOffset / koof3D), (int) oldTouchY,
							(int) (touchX + gOffset / koof3D), (int) touchY);

				} else if ((Math.abs(oldTouchX - touchX) < 3) && (Math.abs(oldTouchY - touchY) < 3)
						&& (Math.abs(old2TouchX - oldTouchX) < 3)
						&& (Math.abs(old2TouchY - oldTouchY) < 3))
				{
					c.drawBitmap(alpha3, (touchX - alpha3W + (gOffset / koof3D)), touchY - alpha3H, p);
				} else {
					c.drawBitmap(alpha2, (touchX - alpha2W + (gOffset / koof3D)), touchY - alpha2H, p);
				}
				allMelt++;
			}
		}

		void drawScreen(Canvas c, int format) {
			c.save();
			// Until the license flag is set, only the waiting text is drawn.
			if (iLic) {

				if (!iMove)
					gOffset = 0;
				if (!iMove3D)
					offset3D = 0;

				// In portrait the wide background is centred and moves at one fifth of gOffset,
				// plus the tilt offset. On 480x800 with gOffset 160 it is drawn at x = -32 - 160 +
				// offset3D.
				if (isVertical)
					c.drawBitmap(FrozenWindowShow.myBitmap, (-gOffset / 5 - (screen_height - screen_width)
							/ 2 + offset3D), 0.0f, null);
				else
					c.drawBitmap(FrozenWindowShow.myBitmap, 0.0f,
							-(screen_width - screen_height) / 2, null);

				Canvas cm = new Canvas(myBitmapIce2);
				Paint pm = new Paint();
				pm.setColor(Color.BLACK);
				if (isVertical)
				{
					// The black bar is drawn into the frost layer itself, so it stays there until
					// the frost is next restored from myBitmapIce.
					if (iBM)
						cm.drawRect(0, screen_height - screen_height / 10, screen_width + gOffset,
								screen_height, pm);}
				else {
					if (iBM)
						cm.drawRect(screen_width - screen_width / 10, 0, screen_width, screen_height,
								pm);
				}

				Paint p = new Paint();
				p.setFilterBitmap(false);
				p.setStyle(Paint.Style.FILL);
				p.setAlpha(207);

				// With 3D on, the frost moves at full gOffset while the background moves at a
				// fifth, which gives a parallax effect.
				if (i3D)
					c.drawBitmap(myBitmapIce2, -gOffset, 0.0f, p);
				else
					c.drawBitmap(myBitmapIce2, -gOffset / 5, 0.0f, p);
				
			} else {
				Paint p = new Paint();
				p.setColor(Color.WHITE);
				p.setTextSize(15);
				c.drawText("Please wait few minutes", 20, 60, p);
				c.drawText("for license", 20, 100, p);
			}

			c.restore();
			// Clearing the lock after each frame means scrolling pauses the cycle only while
			// offset changes keep arriving.
			if (lock)
				lock = false;
		}

		@Override
		public void onAccelerationChanged(float x, float y, float z) {
			int k = 1;
			if (x < 0)
				k = -1;

			// The offset grows with the square of the x tilt and keeps its sign. For example, x =
			// 4 gives 8 and x = -3 gives -4, because the cast truncates -4.5.
			offset3D = (int) (x * x * k / 2.0f);

			// While the tilt holds steady, the idle delay grows by 5 ms until it reaches 4000 /
			// frame_rate; any change drops it back to frame_rate. With frame_rate 45 the delay
			// goes 45, 50 … 90 and stops, since the cap is 88.
			if (Math.abs(offset3D - offset3D_old) < 1) {
				if (delay3D < 1000 / frame_rate * 4)
					delay3D += 5;
			} else {
				delay3D = frame_rate;

			}
			if (!iMove3D)
				delay3D = 1000 / frame_rate * 4;
			offset3D_old = offset3D;
		}

		@Override
		public void onProximityChanged(float x, float y, float z) {
			// With the HOT option on, a near reading jumps an idle or refreezing cycle to tick
			// 300, the start of melting at factor 1, and one already inside 300 to 700 moves ahead
			// by 50.
			if ((iHot) & (x < 0.01)) {
				if ((tick >= 300) && (tick <= 700)) {
					tick += 50;
				} else
					tick = 300;

			}
		}
	}

	/**
	 * Returns the base context stored by the latest engine's onCreate, or null before any engine
	 * has been created.
	 */
	public static Context getContext() {
		return CONTEXT;
	}
}
