/*
 * Lets the user place or drag four corner points over a picture and hands them back to the caller
 * as x and y int arrays. onCreate reads the following from the intent extras: the picture (a
 * content Uri, else a file path), the stored points, the rotation and the output size. It then
 * warps the picture onto rotated corners and installs PointDraw as the content view. The touch
 * handlers setPoint, movePoint and releasePoint share xy and pointMode with onDraw, which keeps
 * redrawing itself. The back key returns the points with RESULT_OK and finishes.
 */
package com.sollaza.android.livelivewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sollaza.android.livelivewallpaper.data.Constant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PointSetActivity extends Activity {
	private static final String TAG = PointSetActivity.class.getSimpleName();

	private int mWidth = 480;	// display size
	private int mHeight = 800;	//
	private int displayWidth;	// display size
	private int displayHeight;	//

	/**
	 * Four points packed as x0,y0,x1,y1,x2,y2,x3,y3 in view coordinates; entry i of pointMode
	 * describes pair i.
	 */
	private float   xy[];
	private float   rotate;
	/**
	 * Destination corners of the picture warp as four x,y pairs; replaced by the extras array in
	 * onCreate and then overwritten with the rotated output corners.
	 */
	private float   rotateMatrix[];
	private int     pointMode[];  // 0:not set 1:set 2:moving
	private Bitmap bitmap;
	private Paint paint = new Paint();
	private Paint paint1 = new Paint();
	private Paint paint2 = new Paint();
	private Paint paintPicUp = new Paint();
	private Paint paintPicUp2 = new Paint();
	private static final float POINT_RADIUS = 30;		// 30
	/**
	 * A dragged point is drawn at double size, but hit testing in setPoint uses only the square of
	 * half-side POINT_RADIUS.
	 */
	private static final float POINT_RADIUS_LARGE = POINT_RADIUS * 2;
	private static final int POINT_MODE_NOT_SET = 0;
	private static final int POINT_MODE_SET = 1;
	private static final int POINT_MODE_MOVING = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 親のonCreate呼び出し
		super.onCreate(savedInstanceState);
		// ステータスバーを非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.i(TAG, "onCreate");

		Display d = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		displayWidth = d.getWidth();
		displayHeight = d.getHeight();

		pointMode= new int[4];
		rotateMatrix = new float[8];
		xy = new float[8];

		Bundle exBundle = getIntent().getExtras();
		String stringUri = exBundle.getString(Constant.DATA_PICTURE);
		String stringFname = exBundle.getString(Constant.DATA_PICTURE_FILE);
		Uri picUri = null;
		if (stringUri != null) {
			picUri = Uri.parse(stringUri);
		}
		Log.i(TAG, "  imageuri="+stringUri);
		rotate = exBundle.getFloat(Constant.DATA_ROTATE);
		// The corner writes below index up to 7, so this extras array needs at least 8 entries.
		rotateMatrix = exBundle.getFloatArray(Constant.DATA_DISPLAY_ROUND);
		mWidth = exBundle.getInt(Constant.DATA_DISPLAY_X);
		mHeight = exBundle.getInt(Constant.DATA_DISPLAY_Y);

		int x[] = exBundle.getIntArray(Constant.DATA_POINT_X);
		int y[] = exBundle.getIntArray(Constant.DATA_POINT_Y);
		// Only the x value decides whether a point counts as set: an x of -1 means not set.
		for (int i1 = 0; i1 < 4; i1++) {
			xy[i1 * 2] = x[i1];
			xy[i1 * 2 + 1] = y[i1];
			if (xy[i1 * 2] == -1) {
				pointMode[i1] = POINT_MODE_NOT_SET;
			} else {
				pointMode[i1] = POINT_MODE_SET;
			}
		}

		if(null != picUri) {
			bitmap = loadBitmap(picUri);
		} else if (null != stringFname){
			bitmap = BitmapFactory.decodeFile(stringFname);
		} else {
			bitmap = null;
		}
		if (null != bitmap) {
			Log.d(TAG, "  bitmap w="+bitmap.getWidth()+" h="+bitmap.getHeight());
			Log.i(TAG, "  x0="+x[0]+" y0="+y[0]+" x1="+x[1]+" y1="+y[1]+" x2="+x[2]+" y2="+y[2]+" x3="+x[3]+" y3="+y[3]);

			// The start index picks which destination pair receives the picture's top-left corner,
			// and the writes wrap at 8. With rotate 90, i starts at 6, so the pairs end up
			// (mWidth,0),(mWidth,mHeight),(0,mHeight),(0,0). setPolyToPoly then sends the
			// picture's top-left to (mWidth,0), which is a quarter turn clockwise scaled to mWidth
			// by mHeight.
			int i = 0;
			if (rotate == 90) {
				i = 6;
			} else if (rotate == 180) {
				i = 4;
			} else if (rotate == 270) {
				i = 2;
			} else {
				i = 0;
			}

			rotateMatrix[i++] = 0;
			rotateMatrix[i++] = 0;
			if (i>= 8) {
				i = 0;
			}
			rotateMatrix[i++] = mWidth;
			rotateMatrix[i++] = 0;
			if (i >= 8) {
				i = 0;
			}
			rotateMatrix[i++] = mWidth;
			rotateMatrix[i++] = mHeight;
			if (i>= 8) {
				i = 0;
			}
			rotateMatrix[i++] = 0;
			rotateMatrix[i++] = mHeight;

			int pictureWidth = bitmap.getWidth();
			int pictureHeight = bitmap.getHeight();

			// With four point pairs, setPolyToPoly builds a perspective map from the whole picture
			// rectangle onto those corners, so the result is scaled to the output size as well as
			// rotated.
			Matrix mtxRND = new Matrix();
			mtxRND.setPolyToPoly(new float[] {
										0, 0,
										pictureWidth, 0,
										pictureWidth, pictureHeight,
										0, pictureHeight
									}, 0, rotateMatrix, 0, 4);
			// 写真イメージ回転対応
			for (i=0; i<5; i++) {
				try{
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtxRND, false);
					break;
				} catch(OutOfMemoryError e) {
					Log.d(TAG, " XXXXX Bitmap.createBitmap : OutOfMemoryError : count="+i);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			if (i == 5) {
				// Every try ran out of memory: no picture, as when none could be read.
				bitmap = null;
				openInfoDialog(getString(R.string.setting_dialog_ttl_set_point_err), getString(R.string.setting_dialog_msg_data_load_err));
			}
		} else {
			Log.d(TAG, "  bitmap is null");
			openInfoDialog(getString(R.string.setting_dialog_ttl_set_point_err), getString(R.string.setting_dialog_msg_data_load_err));
		}

		paint1.setColor(Color.WHITE);
		paint1.setAlpha(127);
		paint2.setColor(Color.RED);
		paint2.setAlpha(127);
		paintPicUp.setColor(Color.LTGRAY);
		paintPicUp.setStrokeWidth(5);
		paintPicUp2.setColor(Color.GREEN);
		paintPicUp2.setStrokeWidth(3);
		paintPicUp2.setAlpha(127);

		// The paints must be set up before the view starts drawing with them.
		setContentView(new PointDraw(getApplicationContext()));

		// 設定方法を表示(Toast)
		if ((xy[6] == -1) || (xy[7] == -1)) {
			ToastMaster.makeText(this, R.string.pointing_txt_first, Toast.LENGTH_LONG).show();
		} else {
			ToastMaster.makeText(this, R.string.pointing_txt_other, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Draws the picture at the origin, the point circles with their closed outline, and a
	 * magnifier around the point being dragged.
	 */
	public class PointDraw extends View {
		public PointDraw(Context context) {
			super(context);
			invalidate();
		}
		protected void onDraw(Canvas canvas) {
			// 座標が設定されていなければ、初期化する
			if (xy == null) {
				xy = new float[8];
				for (int i1 = 0; i1 < 8; i1++) {
					xy[i1] = -1;
				}
			}

			// 写真
			if (null != bitmap) {
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}

			// 枠と丸
			for (int i1 = 0; i1 < 8; i1 += 2) {
				if (pointMode[i1 / 2] != POINT_MODE_NOT_SET) {
					Log.d(TAG, "   +++ x="+xy[i1]+" y="+xy[i1 + 1]);
					if (pointMode[i1 / 2] ==  POINT_MODE_SET) {
						canvas.drawCircle(xy[i1], xy[i1 + 1], POINT_RADIUS, paint1);
					} else {
						canvas.drawCircle(xy[i1], xy[i1 + 1], POINT_RADIUS_LARGE, paint2);
					}
					if (i1 >= 2) {
						canvas.drawLine(xy[i1], xy[i1 + 1], xy[i1 - 2], xy[i1 - 1], paint1);
					}
					if (i1 == 6) {
						canvas.drawLine(xy[i1], xy[i1 + 1], xy[0], xy[1], paint1);
					}
				}
			}

			// Touchされていれば Picture Up を表示
			for (int i1 = 0; i1 < pointMode.length; i1++) {
				if (pointMode[i1] == POINT_MODE_MOVING) {
					// The source is an 80 px square around the point, shown at 160 px. Any part of
					// that square outside the display, doubled to the display scale, is trimmed
					// off the matching edge of the destination. A point at x=10 gives a source
					// left of -30 and a p_left of -60, so the destination left moves from mWidth/2
					// to mWidth/2+60.
					int p_left = (int)(xy[i1*2] - 40);
					int p_top = (int)(xy[i1*2+1] - 40);
					int p_right = (int)(xy[i1*2] + 40);
					int p_bottom = (int)(xy[i1*2+1] + 40);
					p_left = (p_left < 0) ? p_left * 2 : 0;
					p_top = (p_top < 0) ? p_top * 2 : 0;
					p_right = (p_right > displayWidth) ? (p_right - displayWidth) * 2 : 0;
					p_bottom = (p_bottom > displayHeight) ? (p_bottom - displayHeight) * 2 : 0;
					Rect srcRect = new Rect(
							(int)(xy[i1*2] - 40),
							(int)(xy[i1*2+1] - 40),
							(int)(xy[i1*2] + 40),
							(int)(xy[i1*2+1] + 40)
															 );
					Rect dstRect;
					// The magnifier sits near the top when the point is in the lower half,
					// otherwise lower down at y 600, so it doesn't cover the finger.
					if (xy[i1*2+1] > mHeight / 2) {
						dstRect = new Rect((mWidth/2)                             - p_left,
										(100)                            - p_top,
										(mWidth/2 + 160)  - p_right,
										(100 + 160)  - p_bottom );
					} else {
						dstRect = new Rect((mWidth/2)                             - p_left,
										(600)                            - p_top,
										(mWidth/2 + 160)  - p_right,
										(600 + 160)  - p_bottom );
					}
					Rect frameRect = new Rect(dstRect);
					frameRect.set(frameRect.left -5, frameRect.top -5, frameRect.right + 5, frameRect.bottom + 5);
					paintPicUp.setColor(Color.LTGRAY);
					canvas.drawRect(frameRect, paintPicUp);
					if (null != bitmap) {
						canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
					}

					// The cross lines shift by half the trims so they stay on the point. In the
					// x=10 example, centerX is mWidth/2+110, and adding -30 gives mWidth/2+80,
					// which is where the source x of 10 lands.
					canvas.drawLine(dstRect.left, dstRect.centerY()+(p_top+p_bottom)/2, dstRect.right, dstRect.centerY()+(p_top+p_bottom)/2, paintPicUp2);
					canvas.drawLine(dstRect.centerX()+(p_left+p_right)/2, dstRect.top, dstRect.centerX()+(p_left+p_right)/2, dstRect.bottom, paintPicUp2);
				}
			}


			// Invalidating from inside onDraw schedules the next frame, so changes made by the
			// touch handlers appear without those handlers invalidating anything.
			invalidate();
		}
	}

	/**
	 * Touch coordinates are used directly as drawing coordinates, which relies on the full-screen,
	 * untitled PointDraw filling the window from the origin.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		String action = "";
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			action = "ACTION_DOWN";
			setPoint(event.getX(),event.getY());
			break;

		case MotionEvent.ACTION_UP:
			action = "ACTION_UP";
			releasePoint(event.getX(),event.getY());
			break;

		case MotionEvent.ACTION_MOVE:
			action = "ACTION_MOVE";
			movePoint(event.getX(),event.getY());
			break;

		case MotionEvent.ACTION_CANCEL:
			action = "ACTION_CANCEL";
			break;

		default:
			break;
		}

		Log.v("MotionEvent", "action = " + action
				+ ", x = " + String.valueOf(event.getX())
				+ ", y = " + String.valueOf(event.getY()));

		return super.onTouchEvent(event);
	}

	/**
	 * D-pad, menu, search, call and volume keys are swallowed, and back returns the points. Every
	 * other key is passed to super, but true is returned in all cases.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			Log.i(TAG, "----------------  onKeyDown keyCode="+keyCode);
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_VOLUME_DOWN: // 音量
			case KeyEvent.KEYCODE_VOLUME_UP: {
				break;
			}

			case KeyEvent.KEYCODE_BACK: {		// backキー
				exitActivity();
				break;
			}

		default:
			super.onKeyDown(keyCode, event);		// 親クラスのメソッドをそのまま呼び出す
			break;
		}
		return true;
	}

	/**
	 * Points are scanned in index order. The first unset point takes the touch, so points are
	 * placed in order 0 to 3. Before that, a set point within POINT_RADIUS on both axes is grabbed
	 * for dragging instead; for example, a point at (100,100) touched at (120,90) becomes moving.
	 */
	private void setPoint(float x, float y) {
		for (int i1=0; i1<4; i1++){
			if (pointMode[i1] == POINT_MODE_NOT_SET) {
				Log.e(TAG, "   --- setPoint("+x+", "+y+") :i="+i1);
				xy[i1*2] = (int)x;
				xy[i1*2+1] = (int)y;
				pointMode[i1] = POINT_MODE_SET;
				if (i1 == 0) {
					ToastMaster.cancelToast();
					ToastMaster.makeText(this, R.string.pointing_txt_second, Toast.LENGTH_SHORT).show();
				} else if (i1 == 1) {
					ToastMaster.cancelToast();
					ToastMaster.makeText(this, R.string.pointing_txt_third, Toast.LENGTH_SHORT).show();
				} else if (i1 == 2) {
					ToastMaster.cancelToast();
					ToastMaster.makeText(this, R.string.pointing_txt_fourth, Toast.LENGTH_SHORT).show();
				} else {
					ToastMaster.cancelToast();
					ToastMaster.makeText(this, R.string.pointing_txt_other, Toast.LENGTH_LONG).show();
				}
				break;
			}
			if (pointMode[i1] == POINT_MODE_SET) {
				if ((xy[i1*2] >= x - POINT_RADIUS)
						&& (xy[i1*2] <= x + POINT_RADIUS)
						&& (xy[i1*2+1] >= y - POINT_RADIUS)
						&& (xy[i1*2+1] <= y + POINT_RADIUS)) {
					pointMode[i1] = POINT_MODE_MOVING;
					break;
				}
			}
		}
	}
	
	/**
	 * Only the first moving point follows the finger, and the position is truncated to whole
	 * pixels.
	 */
	private void movePoint(float x, float y) {
		for (int i1=0; i1<4; i1++) {
			if (pointMode[i1] == POINT_MODE_MOVING) {
				xy[i1*2] = (int)x;
				xy[i1*2+1] = (int)y;
				break;
			}
		}
	}
	
	/**
	 * The release position is ignored; the last move position stays.
	 */
	private void releasePoint(float x, float y) {
		for (int i1=0; i1<4; i1++) {
			if (pointMode[i1] == POINT_MODE_MOVING) {
				pointMode[i1] = POINT_MODE_SET;
				break;
			}
		}
	}

	/**
	 * Points are truncated to ints, so unset ones go back as -1.
	 */
	private void exitActivity() {
		Log.d(TAG, "in exitActivity");

		// データをセットして戻る
		Intent intent = new Intent();

		int x[] = new int[4];
		int y[] = new int[4];
		for (int i1 = 0; i1 < 4; i1++) {
			x[i1] = (int)xy[i1 * 2];
			y[i1] = (int)xy[i1 * 2 + 1];
		}
		intent.putExtra(Constant.DATA_POINT_X, x);
		intent.putExtra(Constant.DATA_POINT_Y, y);
		setResult(RESULT_OK, intent);

		finishActivity(Constant.REQUEST_ACTION_POINT_SET);
		finish();
		Log.d(TAG, "out exitActivity");
	}

	// 表示サイズに圧縮して読み込み
	private Bitmap loadBitmap(Uri picUri){
		Bitmap bitmap = null;
		InputStream is = null;

		// 写真の情報を取得
		BitmapFactory.Options opt = getImageInfo(picUri);
		if (opt == null) {
			Log.d(TAG, "VVV 2");
			return bitmap;
		}

		// 画像スケーリング値のセット（２次元）
		if ((opt.outWidth >= displayWidth) || (opt.outHeight >= displayHeight)) {
			// For example, a 1920x2560 picture on a 480x800 display gives sw 5 and sh 4, so a
			// sample size of 4 is requested.
			int sw = opt.outWidth / displayWidth + 1;
			int sh = opt.outHeight / displayHeight + 1;
			opt.inSampleSize = Math.min(sw, sh);	// 縦横大きい方に合わせるなら Math.max(sw, sh)
		}

		// データ読み出し
		opt.inJustDecodeBounds = false;		// 画像データ読み出し
		try{
			// データ読み出し前に GC ;)
			try {
				Log.e(TAG, "   onAsaveData bef save before GC");
				System.gc();
				Log.e(TAG, "   onAsaveData bef save after GC");
			} catch (Exception e) {
				Log.e(TAG, "   onAsaveData bef save GC error: "+ e.getMessage());
			}
			is = this.getContentResolver().openInputStream(picUri);
			bitmap = BitmapFactory.decodeStream(is, null, opt);
			if (bitmap == null) {
				Log.d(TAG, "VVV 2 w="+displayWidth+" h="+displayHeight);
			}
		}catch(FileNotFoundException e){
		}catch(OutOfMemoryError e){
		}finally {
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * Returns null for a null Uri or when the stream can't be opened; otherwise it returns options
	 * filled with the picture's bounds only, without pixels.
	 */
	private BitmapFactory.Options getImageInfo(Uri picUri){
		BitmapFactory.Options opt = null;
		InputStream is = null;
		if(picUri != null){
			try{
				is = this.getContentResolver().openInputStream(picUri);
				opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opt);			// 画像情報を読み出し
			}catch(FileNotFoundException e){
				return opt;
			}finally {
				if (is != null){
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return opt;
	}

	// ダイアログ表示
	private void openInfoDialog(String title, String message) {
		AlertDialog.Builder alertDialogInfo = new AlertDialog.Builder(this);

		alertDialogInfo.setTitle(title)
					.setMessage(message)
					.setPositiveButton("OK", null);
		alertDialogInfo.create().show();
	}
}
