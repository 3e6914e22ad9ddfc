/*
 * Checks PreviewImageView's outline. draw builds a 200x200 view around a blank bitmap, gives it
 * the corner points, lays it out at an exact size and renders it into a fresh bitmap, so any
 * non-zero pixel comes from the outline.
 */
package com.sollaza.android.livelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewImageViewTest {
	private static Bitmap draw(int[][] xy) {
		PreviewImageView view = new PreviewImageView(RuntimeEnvironment.getApplication());
		// The image is fully transparent, so every pixel that the outline does not cover reads 0.
		view.setImageBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		view.setXy(xy);
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Accepts pure green at any alpha of 0x80 or more, so anti-aliased edge pixels still pass.
	 */
	private static void assertOutline(int pixel) {
		assertEquals(0x00FF00, pixel & 0xFFFFFF);
		assertTrue(Color.alpha(pixel) >= 0x80);
	}

	@Test
	public void outlinesTheFourPointsAndNothingForAnotherShape() {
		Bitmap outlined = draw(new int[][] {{20, 30}, {180, 30}, {180, 170}, {20, 170}});
		assertOutline(outlined.getPixel(100, 30));
		assertOutline(outlined.getPixel(180, 100));
		assertOutline(outlined.getPixel(100, 170));
		assertOutline(outlined.getPixel(20, 100));
		// The centre stays 0 because the shape is outlined, not filled.
		assertEquals(0, outlined.getPixel(100, 100));

		// With only three points, nothing at all may be drawn.
		Bitmap plain = draw(new int[][] {{20, 30}, {180, 30}, {180, 170}});
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				assertEquals(0, plain.getPixel(x, y));
			}
		}
	}
}
