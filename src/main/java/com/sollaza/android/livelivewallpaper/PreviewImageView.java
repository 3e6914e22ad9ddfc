package com.sollaza.android.livelivewallpaper;

import android.content.Context;
import android.graphics.Canvas;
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

			canvas.restore();
		}
	}

	public void setXy(int xy[][]) {
		// Only the outer length and the first row are checked. Any other shape clears xy, so
		// onDraw draws nothing extra.
		if (xy.length != 4 || xy[0].length != 2) {
			this.xy = null;
		} else {
			this.xy = xy;
		}
	}

}
