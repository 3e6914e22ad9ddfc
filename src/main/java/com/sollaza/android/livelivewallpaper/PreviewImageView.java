/*
 * An ImageView that, once given four points through setXy, draws a green closed outline through
 * them over its image on each draw.
 */
package com.sollaza.android.livelivewallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class PreviewImageView extends ImageView {
	private static final String TAG = PreviewImageView.class.getSimpleName();

	private int[][] xy = null;
	public PreviewImageView(Context context) {
		super(context);
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (xy != null) {
			canvas.save();
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			// The outline runs through the four points in order and closes back to the first.
			for (int i = 0; i < 4; i++) {
				canvas.drawLine(xy[i][0], xy[i][1], xy[(i + 1) % 4][0], xy[(i + 1) % 4][1], paint);
			}
			canvas.restore();
		}
	}

	/**
	 * Any array other than four rows with a two-entry first row clears the points, so nothing is
	 * drawn. The array itself is kept, so later changes to it show on the next draw.
	 */
	public void setXy(int xy[][]) {
		if (xy.length != 4 || xy[0].length != 2) {
			this.xy = null;
		} else {
			this.xy = xy;
		}
	}

}
