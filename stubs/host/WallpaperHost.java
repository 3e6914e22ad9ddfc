/*
 * Stand-in for Android's wallpaper system, which is not rebuilt here. It plays the host that binds
 * a WallpaperService, attaches the engine that onCreateEngine returns to a surface and tells it
 * about preview, visibility, offsets, touches and the surface, as the system does. The surface is
 * a Bitmap: ShadowEngine, a Robolectric shadow of WallpaperService.Engine, gives the engine
 * isPreview and a SurfaceHolder whose canvas draws into that Bitmap. The camera is a device:
 * Robolectric's shadow camera stands in for it, and feed() hands it NV21 frames.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class WallpaperHost implements SurfaceHolder {
	public final WallpaperService.Engine engine;
	public final Bitmap surface;
	/** frames the engine has posted to the surface */
	public int posted;

	public WallpaperHost(Class<? extends WallpaperService> service, int width, int height, boolean preview) {
		surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine = Robolectric.setupService(service).onCreateEngine();
		ShadowEngine shadow = Shadow.extract(engine);
		shadow.preview = preview;
		shadow.holder = this;
		engine.onCreate(this);
		engine.onSurfaceCreated(this);
		engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, width, height);
	}

	public void setVisible(boolean visible) {
		engine.onVisibilityChanged(visible);
	}

	/** a home-screen scroll: xOffset from 0 (first page) to 1 (last page) */
	public void scroll(float xOffset) {
		engine.onOffsetsChanged(xOffset, 0.5f, 0.25f, 0f, Math.round(-xOffset * surface.getWidth()), 0);
	}

	public void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		engine.onTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		engine.onTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	public void destroy() {
		engine.onSurfaceDestroyed(this);
		engine.onDestroy();
	}

	/** the engine's camera callback, or null */
	public SurfaceHolder.Callback cameraCallback() {
		return (SurfaceHolder.Callback) fieldOfType(engine, SurfaceHolder.Callback.class);
	}

	/** the camera that the engine holds open now, or null */
	public Camera camera() {
		Object callback = cameraCallback();
		return (callback == null) ? null : (Camera) fieldOfType(callback, Camera.class);
	}

	/** hands one preview frame to the open camera, as the device does */
	public void feed(byte[] nv21) {
		shadowOf(camera()).invokePreviewCallback(nv21);
	}

	/** YUV of the test card's quarters: grey, red (top), green, blue (bottom) */
	private static final int[][] CARD = {{128, 128, 128}, {76, 85, 255}, {150, 44, 21}, {29, 255, 107}};

	/** an NV21 frame of the camera's preview size: grey, red / green, blue quarters */
	public byte[] testCard() {
		Camera.Size size = camera().getParameters().getPreviewSize();
		int w = size.width;
		int h = size.height;
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] yuv = CARD[(y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1)];
				frame[y * w + x] = (byte) yuv[0];
				int vu = w * h + (y / 2) * w + (x / 2) * 2;
				frame[vu] = (byte) yuv[2];
				frame[vu + 1] = (byte) yuv[1];
			}
		}
		return frame;
	}

	private static Object fieldOfType(Object owner, Class<?> type) {
		for (Field f : owner.getClass().getDeclaredFields()) {
			if (type.isAssignableFrom(f.getType())) {
				try {
					f.setAccessible(true);
					return f.get(owner);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(surface);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		posted++;
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, surface.getWidth(), surface.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	/** What the attached window gives an engine: preview mode and its surface. */
	@Implements(className = "android.service.wallpaper.WallpaperService$Engine")
	public static class ShadowEngine {
		boolean preview;
		SurfaceHolder holder;

		@Implementation
		protected boolean isPreview() {
			return preview;
		}

		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			return holder;
		}
	}
}
