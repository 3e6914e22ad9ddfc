/*
 * Starts the app's screens and its wallpaper under Robolectric, the way Android starts them, and
 * saves what they show as PNG files under target/screens/. Run one with
 *   mvn test -Dtest=host.Start#settings   (or #pointSet, #wallpaper)
 */
package host;

import android.os.Looper;

import com.sollaza.android.livelivewallpaper.LiveLiveWallpaper;
import com.sollaza.android.livelivewallpaper.LiveLiveWallpaperSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
