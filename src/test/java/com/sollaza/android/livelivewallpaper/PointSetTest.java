/*
 * Robolectric checks of PointSetActivity, opened with the intent Start.pointSetIntent builds for a
 * photo path. The activity shows the photo turned and stretched to a 480x800 screen and steps the
 * user through four corner taps, with a hint toast for each. A set corner can then be dragged
 * under a magnifier, and Back returns the corners as "data_x" and "data_y" arrays. A missing
 * picture still opens, with an error dialog.
 */
package com.sollaza.android.livelivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import host.Device;
import host.Start;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointSetTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File photo;

	@Before
	public void photo() throws Exception {
		photo = Device.photo(folder.newFile("photo.png"));
	}

	private static void assertToast(Activity activity, int resId) {
		assertEquals(activity.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapsSetTheFourCornersAndBackReturnsThem() {
		PointSetActivity activity = Robolectric.buildActivity(PointSetActivity.class, Start.pointSetIntent(photo.getPath())).setup().get();
		// the photo turned right and stretched to the display: its top-left quarter at the top right
		Bitmap screen = Device.screen(activity, 480, 800);
		assertEquals(Color.BLUE, screen.getPixel(100, 200));
		assertEquals(Color.RED, screen.getPixel(380, 200));
		assertEquals(Color.YELLOW, screen.getPixel(100, 600));
		assertEquals(Color.GREEN, screen.getPixel(380, 600));
		assertToast(activity, R.string.pointing_txt_first);

		// Tap i sets corner i. The hints expected after taps 1 to 4 are the prompts for the
		// second, third and fourth corners, then the "other" prompt.
		int[][] taps = {{100, 100}, {380, 120}, {400, 700}, {80, 650}};
		int[] hints = {R.string.pointing_txt_second, R.string.pointing_txt_third, R.string.pointing_txt_fourth,
				R.string.pointing_txt_other};
		for (int i = 0; i < 4; i++) {
			// The toast showing before each tap must end cancelled, so a hint never queues behind
			// the one before it.
			Toast before = ShadowToast.getLatestToast();
			// A tap is a DOWN and an UP at the same point.
			Device.touch(activity, MotionEvent.ACTION_DOWN, taps[i][0], taps[i][1]);
			Device.touch(activity, MotionEvent.ACTION_UP, taps[i][0], taps[i][1]);
			assertTrue(shadowOf(before).isCancelled());
			assertToast(activity, hints[i]);
		}

		// press on corner 3 and drag it: the magnifier shows at the top while the corner is low
		Device.touch(activity, MotionEvent.ACTION_DOWN, 410, 690);
		// The press at 410,690 lands 10 pixels from corner 3 at 400,700 and grabs it. Moving to
		// 420,720 carries the corner there, as the result arrays confirm.
		Device.touch(activity, MotionEvent.ACTION_MOVE, 420, 720);
		// While dragging, the pixel at 237,180 is light grey instead of the photo's blue; once the
		// finger lifts it is blue again.
		assertEquals(Color.LTGRAY, Device.screen(activity, 480, 800).getPixel(237, 180));
		Device.touch(activity, MotionEvent.ACTION_UP, 420, 720);
		assertEquals(Color.BLUE, Device.screen(activity, 480, 800).getPixel(237, 180));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// Corners come back in tap order, and corner 3 holds the dragged position 420,720 rather
		// than its tap at 400,700.
		assertArrayEquals(new int[] {100, 380, 420, 80}, result.getIntArrayExtra("data_x"));
		assertArrayEquals(new int[] {100, 120, 720, 650}, result.getIntArrayExtra("data_y"));
	}

	@Test
	public void anUnreadablePictureStillOpensWithTheLoadErrorDialog() {
		// The path names a file that was never written, so the picture cannot load.
		PointSetActivity activity = Robolectric.buildActivity(PointSetActivity.class,
				Start.pointSetIntent(new File(folder.getRoot(), "gone.png").getPath())).setup().get();
		assertEquals(activity.getString(R.string.setting_dialog_msg_data_load_err),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The first-corner hint still shows after the error dialog, so pointing can go on.
		assertToast(activity, R.string.pointing_txt_first);
	}
}
