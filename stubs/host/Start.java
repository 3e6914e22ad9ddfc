/*
 * Starts the app's screens and its wallpaper under Robolectric, the way Android starts them, and
 * saves what they show as PNG files under target/screens/. Run one with
 *   mvn test -Dtest=host.Start#settings   (or #pointSet, #wallpaper)
 */
package host;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.sollaza.android.livelivewallpaper.LiveLiveWallpaper;
import com.sollaza.android.livelivewallpaper.LiveLiveWallpaperSettings;
import com.sollaza.android.livelivewallpaper.PointSetActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Before
	public void device() {
		Device.install();
	}

	/** the settings screen, as the wallpaper picker opens it */
	@Test
	public void settings() throws Exception {
		LiveLiveWallpaperSettings settings = Robolectric.buildActivity(LiveLiveWallpaperSettings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("saved " + Device.savePng(Device.screen(settings, 480, 800), "settings"));
	}

	/** the extras that LiveLiveWallpaperSettings.openSetPointActivity sends for a new picture turned right */
	public static Intent pointSetIntent(String pictureFile) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointSetActivity.class);
		intent.putExtra("data_picture_file", pictureFile);
		intent.putExtra("data_rotate", 90.0f);
		intent.putExtra("data_disp_rnd", new float[] {480, 0, 480, 800, 0, 800, 0, 0});
		intent.putExtra("data_disp_x", 480);
		intent.putExtra("data_disp_y", 800);
		intent.putExtra("data_x", new int[] {-1, -1, -1, -1});
		intent.putExtra("data_y", new int[] {-1, -1, -1, -1});
		return intent;
	}

	/** the point screen, as "set points" opens it for a new photo turned right, with four taps */
	@Test
	public void pointSet() throws Exception {
		File photo = Device.photo(new File(System.getProperty("build.dir", "target"), "screens/photo.png"));
		PointSetActivity activity = Robolectric.buildActivity(PointSetActivity.class, pointSetIntent(photo.getPath())).setup().get();
		int[][] taps = {{100, 150}, {380, 120}, {400, 700}, {80, 650}};
		for (int[] tap : taps) {
			Device.touch(activity, MotionEvent.ACTION_DOWN, tap[0], tap[1]);
			Device.touch(activity, MotionEvent.ACTION_UP, tap[0], tap[1]);
		}
		System.out.println("saved " + Device.savePng(Device.screen(activity, 480, 800), "point_set"));
	}

	/** the wallpaper on the home screen: shown, scrolled, tapped twice, fed camera frames */
	@Test
	public void wallpaper() throws Exception {
		WallpaperHost host = new WallpaperHost(LiveLiveWallpaper.class, 480, 800, false);
		host.setVisible(true);
		host.scroll(Float.parseFloat(System.getProperty("offset", "0")));
		host.tap(360, 600);
		host.tap(360, 600);
		for (int i = 0; i < 3; i++) {
			host.feed(host.testCard());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("saved " + Device.savePng(host.surface, "wallpaper"));
		host.setVisible(false);
		host.destroy();
	}
}
