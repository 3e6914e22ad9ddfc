/*
 * Stand-in for the parts of an Android device that Robolectric leaves to the host: the app's own
 * data folder /data/data/<package>, which Android makes when it installs an app (the settings file
 * LiveLiveWallpaper.txt lives there), a photo in the gallery, and the screen, whose pixels go to a
 * PNG file.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Device {
	public static final File DATA_DIR = new File("/data/data/com.sollaza.android.livelivewallpaper");
	public static final File SETTINGS = new File(DATA_DIR, "LiveLiveWallpaper.txt");

	private Device() {
	}

	/** the app as just installed: its data folder there, no settings file in it */
	public static void install() {
		DATA_DIR.mkdirs();
		SETTINGS.delete();
	}

	/** a photo as the gallery holds it: a 300x200 PNG of red, green / blue, yellow quarters */
	public static File photo(File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < 4; i++) {
			paint.setColor(colours[i]);
			canvas.drawRect((i % 2) * 150, (i / 2) * 100, (i % 2) * 150 + 150, (i / 2) * 100 + 100, paint);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** a finger on the screen: one touch event of the given action at x, y */
	public static void touch(Activity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** draws the activity's window as a width x height screen shows it */
	public static Bitmap screen(Activity activity, int width, int height) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** writes the bitmap to target/screens/<name>.png and returns that file */
	public static File savePng(Bitmap bitmap, String name) throws IOException {
		File dir = new File(System.getProperty("build.dir", "target"), "screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
