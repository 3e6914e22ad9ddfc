/*
 * Starts the app's screens and its wallpaper under Robolectric, the way Android starts them, and
 * saves what they show as PNG files under target/screens/. Run one with
 *   mvn test -Dtest=host.Start#settings   (or #pointSet, #wallpaper)
 */
package host;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sollaza.android.livelivewallpaper.LiveLiveWallpaper;
import com.sollaza.android.livelivewallpaper.LiveLiveWallpaperSettings;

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
}
