package com.sollaza.android.livelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.sollaza.android.livelivewallpaper.data.WallDataManager;

import host.Device;
import host.WallpaperHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private static final int MY_ROOM = 0xA0703C;
	private static final int THEATER = 0x7A1020;
	private static final int NEXUS_ONE = 0x3050A0;
	private static final int GREY = 0x808080;
	private static final int RED = 0xFF0000;
	private static final int GREEN = 0x00FF00;
	private static final int BLUE = 0x0000FF;

	private WallpaperHost host;

	@Before
	public void install() {
		Device.install();
		host = new WallpaperHost(LiveLiveWallpaper.class, 480, 800, false);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** shows the wallpaper and lets it draw one camera frame */
	private void showWithFrame() {
		host.setVisible(true);
		host.feed(host.testCard());
		idle(50);
	}

	private static void assertColour(int rgb, int pixel) {
		int tolerance = 16;
		for (int shift = 0; shift <= 16; shift += 8) {
			int want = (rgb >> shift) & 0xFF;
			int got = (pixel >> shift) & 0xFF;
			assertTrue(String.format("want %06X got %08X", rgb, pixel), Math.abs(want - got) <= tolerance);
		}
		assertEquals(0xFF, pixel >>> 24);
	}

	private void assertScreen(int rgb, int x, int y) {
		assertColour(rgb, host.surface.getPixel(x, y));
	}

	/** whether the white text, drawn as the engine draws it (stroke 2, size 40), stands at x, y */
	private boolean shows(String text, float x, float y) {
		Bitmap mask = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(40);
		new Canvas(mask).drawText(text, x, y, paint);
		int inked = 0;
		for (int j = 0; j < 800; j++) {
			for (int i = 0; i < 480; i++) {
				if ((mask.getPixel(i, j) >>> 24) >= 250) {
					inked++;
					int p = host.surface.getPixel(i, j);
					if (Color.red(p) < 230 || Color.green(p) < 230 || Color.blue(p) < 230) {
						return false;
					}
				}
			}
		}
		return inked > 0;
	}

	/** whether white lines (the cube) run above the label at three quarters of the screen */
	private boolean showsCube() {
		for (int j = 520; j < 570; j++) {
			for (int i = 280; i < 440; i++) {
				if ((host.surface.getPixel(i, j) & 0xFFFFFF) == 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void showDrawsTheFirstEntryWithTheCameraInItsCorners() {
		showWithFrame();
		// "Data: My Room", layer 3: its picture around, the camera image inside its four corners
		assertScreen(MY_ROOM, 40, 200);
		assertScreen(GREEN, 110, 340);
		assertScreen(GREY, 180, 340);
		assertScreen(BLUE, 110, 400);
		assertScreen(RED, 180, 400);
		assertTrue(shows("LiveLiveWallpaper", 0, 80));
		assertTrue(shows("STOP", 312, 616));
		assertTrue(showsCube());

		// "Data: Nexus One", layer 2: the camera image lies over its picture
		host.scroll(0.5f);
		assertScreen(NEXUS_ONE, 440, 760);
		assertScreen(GREEN, 130, 220);
		assertScreen(GREY, 260, 240);
		assertScreen(BLUE, 110, 420);
		assertScreen(RED, 220, 430);

		// "Data: Three Quarters" is no built-in picture entry: no name is written
		host.scroll(0.75f);
		assertFalse(shows("LiveLiveWallpaper", 0, 80));
	}

	@Test
	public void showDrawsAUserEntryOfTheSettingsFile() throws IOException {
		Device.photo(new File(Environment.getExternalStorageDirectory(), "LiveLiveWallpaper/photo.png"));
		Files.write(Device.SETTINGS.toPath(), ("name-list=Data: My Room,Window\n"
				+ "data-order=Window,Window,Window,Window,Data: My Room\n"
				+ "num-bigger=false\n"
				+ "Window=1,photo.png,1.6~4.0,100~100,380~100,380~700,100~700,2,false,\n"
				+ "Data: My Room=0,2130837515,0~0,78~314,206~316,206~420,78~435,3,false\n").getBytes());
		host.destroy();
		host = new WallpaperHost(LiveLiveWallpaper.class, 480, 800, false);
		showWithFrame();
		// the 300x200 photo stretched by its scale to the screen, the camera image over it
		assertScreen(RED, 40, 40);
		assertScreen(0xFFFF00, 440, 760);
		assertScreen(GREEN, 150, 150);
		assertScreen(RED, 330, 650);
		assertFalse(shows("LiveLiveWallpaper", 0, 80));
		host.scroll(1f);
		assertScreen(MY_ROOM, 40, 200);
		// the last of five slots, though only two entries exist
		assertEquals("Data: My Room", WallDataManager.loadSetting(Device.DATA_DIR.getName()).getWallData(4).getName());
	}

	@Test
	public void cameraFramesAreConvertedByTheNativeLibrary() {
		LiveLiveWallpaper.MyCameraEngine engine = (LiveLiveWallpaper.MyCameraEngine) host.engine;
		// as a surface's callback: the camera opens on creation and the size chosen on change is used
		CameraCallback view = new CameraCallback(RuntimeEnvironment.getApplication(), engine);
		view.surfaceCreated(host);
		view.surfaceChanged(host, PixelFormat.RGBA_8888, 480, 800);
		assertEquals(320, engine.mWidth);
		view.surfaceDestroyed(host);

		host.setVisible(true);
		Camera camera = host.camera();
		assertTrue(shadowOf(camera).isPreviewing());
		// the preview size comes from the camera's preview-size-values
		assertEquals(320, engine.mWidth);
		assertEquals(240, engine.mHeight);

		host.feed(host.testCard());
		assertColour(GREY, engine.mIntImage[60 * 320 + 80]);
		assertColour(RED, engine.mIntImage[60 * 320 + 240]);
		assertColour(GREEN, engine.mIntImage[180 * 320 + 80]);
		assertColour(BLUE, engine.mIntImage[180 * 320 + 240]);
		assertEquals(1, engine.mFrameCount);
		host.feed(host.testCard());
		assertEquals(2, engine.mFrameCount);
		assertEquals(2, ((CameraCallback) host.cameraCallback()).mFPS.getFrame());
	}

	@Test
	public void scrollPicksTheOrderSlotAndMovesTheCamera() {
		showWithFrame();
		host.scroll(0.25f);
		assertScreen(THEATER, 10, 700);
		// inside the Theater's corners, outside My Room's: the camera image follows the entry
		assertScreen(GREY, 300, 200);
		// 0.3 lies between two slots: the entry stays
		host.scroll(0.3f);
		assertScreen(THEATER, 10, 700);

		// numbered the other way, offset 0.5 is slot 2 as well: (5 + 1) * 0.5 - 1
		WallDataManager wdm = WallDataManager.getDefault(Device.DATA_DIR.getName());
		wdm.setNumBigger(true);
		assertTrue(WallDataManager.saveSetting(wdm));
		host.destroy();
		host = new WallpaperHost(LiveLiveWallpaper.class, 480, 800, false);
		showWithFrame();
		host.scroll(0.5f);
		assertScreen(NEXUS_ONE, 440, 760);
		host.scroll(0.25f);
		assertScreen(NEXUS_ONE, 440, 760);
	}

	@Test
	public void tapOnTheLabelStopsAndRestartsTheCamera() {
		showWithFrame();
		Camera first = host.camera();
		host.tap(100, 100);
		assertFalse(shadowOf(first).isReleased());

		host.tap(360, 600);
		assertTrue(shadowOf(first).isReleased());
		assertNull(host.camera());
		assertTrue(shows("START", 304, 616));
		assertFalse(shows("STOP", 312, 616));

		host.tap(360, 600);
		assertTrue(shadowOf(host.camera()).isPreviewing());
		idle(50);
		assertTrue(shows("STOP", 312, 616));

		// stopped, the surface made anew and shown again: START still starts the camera
		host.tap(360, 600);
		host.engine.onSurfaceDestroyed(host);
		host.engine.onSurfaceCreated(host);
		host.engine.onSurfaceChanged(host, PixelFormat.RGBA_8888, 480, 800);
		host.setVisible(true);
		host.tap(360, 600);
		assertTrue(shadowOf(host.camera()).isPreviewing());
	}

	@Test
	public void hideSurfaceLossAndDestroyReleaseTheCameraAndStopDrawing() {
		showWithFrame();
		Camera shown = host.camera();
		host.setVisible(false);
		assertTrue(shadowOf(shown).isReleased());
		int posted = host.posted;
		idle(500);
		assertEquals(posted, host.posted);

		host.setVisible(true);
		Camera again = host.camera();
		assertTrue(shadowOf(again).isPreviewing());
		idle(500);
		assertTrue(host.posted > posted + 5);
		host.engine.onSurfaceDestroyed(host);
		assertTrue(shadowOf(again).isReleased());
		assertNull(host.cameraCallback());
		posted = host.posted;
		idle(500);
		assertEquals(posted, host.posted);
		host.engine.onDestroy();
	}
}
