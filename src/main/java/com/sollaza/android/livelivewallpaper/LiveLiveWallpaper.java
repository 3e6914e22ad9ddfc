/*
 * Runs a live wallpaper whose engine layers a picture from the current WallData and a live camera
 * image, then a spinning wireframe cube that doubles as a pause button. Settings come from
 * WallDataManager. The horizontal launcher offset picks which WallData is current, and each pick
 * rebuilds a Matrix that maps the camera frame onto that entry's four points. Camera frames arrive
 * through the MyEngineInterface methods as YUV bytes, and native code converts them into an int
 * pixel buffer that drawWall reads. Drawing runs on a Handler: each drawFrame posts the next one
 * 50 ms later while visible, and hiding, losing the surface or destroying the engine stops the
 * camera and drops the pending post.
 */
package com.sollaza.android.livelivewallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.sollaza.android.livelivewallpaper.data.Constant;
import com.sollaza.android.livelivewallpaper.data.WallData;
import com.sollaza.android.livelivewallpaper.data.WallDataManager;

/**
 * Holds the native conversion routines and hands out camera-drawing engines; all drawing state
 * lives in each engine, not in the service.
 */
public class LiveLiveWallpaper extends WallpaperService 
{
    /**
     * Log tag shared by every message in this service and its engine.
     */
    private static final String TAG = LiveLiveWallpaper.class.getSimpleName();

	/*
	 * import library
	 */
	static{
		// Loaded once when the class initializes, before any engine can call convertYUV2RGB8888 or
		// initTable; if the library cannot be found, class loading fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("picture");
	}
	
	/*
	 * YUV->RGB conversion function from NDK.
	 */
	private native int convertYUV2RGB8888(byte[] data, int[] img_buf, int offset);
	
	/*
	 * memory initialize function from NDK.
	 */
	private native void initTable(int width, int height, int y_add, int cr_dev, int cb_dev);
	


    /**
     * Each call returns a new engine with its own camera callback, buffers and timer, so a preview
     * engine and the active wallpaper engine share no drawing state.
     */
    @Override
    public Engine onCreateEngine() 
    {
		Log.d(TAG, "ZZZ onCreateEngine Live");
        return new MyCameraEngine();
    }
    

    /**
     * Implements MyEngineInterface so the engine can pass itself to CameraCallback; initImageData
     * and cameraLoop are its side of that interface.
     */
    class MyCameraEngine extends Engine implements MyEngineInterface {
        /**
         * Set to null by onSurfaceDestroyed and built again by onVisibilityChanged on the next
         * show.
         */
        private CameraCallback mCameraCallback = null;
    	/**
    	 * One white, anti-aliased, 2-pixel stroke paint used for the cube lines, the text labels
    	 * and every bitmap draw.
    	 */
    	private Paint mPaint = new Paint();
        /**
         * Bound to the looper of the thread that builds the engine; it schedules drawRunnable for
         * the redraw loop.
         */
        private final Handler handler = new Handler();
        /**
         * True while the camera is off, either because the user tapped the cube or because
         * startCamera reported failure; it also freezes the cube's X rotation.
         */
        private boolean camera_pause_flag = false;

        /**
         * Half the surface size, set in onSurfaceChanged; the cube and its tap target sit at 1.5
         * times these values.
         */
        private float centerX;
    	private float centerY;
    	
		/**
		 * True after a preview or a hide; the next visible, non-preview show reloads settings and
		 * pictures and then clears it.
		 */
		private boolean previewMode;
		
		/**
		 * Entry currently drawn; when the offset selects another entry, the old entry's picture is
		 * dropped.
		 */
		private WallData _wallData;
		private WallDataManager _wdm;
		/**
		 * Last xOffset from the launcher; it picks the entry and sets yrot. It starts at 0, not
		 * NaN, so the NaN branch in onVisibilityChanged runs only after a NaN offset was received.
		 */
		private float mOffset;
		
		
        /**
         * Checks mVisible again because a hide can happen between posting and running.
         */
        private final Runnable drawRunnable = new Runnable() {
            public void run() {
                if(mVisible) {
                	drawFrame();
                }
            }
        };

        private boolean mVisible;
        /**
         * Cube rotation angles in radians: xrot follows elapsed time and yrot follows mOffset.
         */
        private float xrot = 0, yrot = 0;
        
        /**
         * ARGB pixels filled by convertYUV2RGB8888, one int per camera pixel with a row stride of
         * mWidth; while it is null, the camera layer is skipped.
         */
        int [] mIntImage = null;
        /**
         * Camera frame size from initImageData; both stay 0 until it runs.
         */
        int mWidth = 0;
        int mHeight = 0;
        /**
         * Passed to initTable as y_add, cr_dev and cb_dev.
         */
        int mYStep = 0;
    	int mCrStep = 3;
    	int mCbStep = 3;
    	
    	/**
    	 * Counts frames converted while visible; it wraps to 0 at 2,000,000.
    	 */
    	int mFrameCount = 0;
    	
	  	/**
	  	 * Maps the camera rectangle onto the four points of _wallData; it is rebuilt each time
	  	 * _wallData changes.
	  	 */
	  	private Matrix matrix;
    	
	  	/**
	  	 * Screen-to-camera size ratios set in initImageData, e.g. 1280 / 640 = 2.0.
	  	 */
	  	float mSizeWidth = 1.0f;
	  	float mSizeHeight = 1.0f;

        /**
         * Sets only the paint and the time base; everything tied to settings, display or camera
         * waits for onCreate.
         */
        public MyCameraEngine() {
        	super();
			Log.d(TAG, "ZZZ CubeEngine CubeEngine");
			// Create a Paint to draw the lines for our cube
			final Paint paint = mPaint;
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);

			// Time base for xrot, so while running the cube's angle in radians equals the seconds
			// since construction.
			mStartTime = SystemClock.elapsedRealtime();
		}
		
		private long mStartTime;
		
		/**
		 * Loads settings, creates the camera callback, selects entry 0 and builds the first
		 * matrix; touch events are enabled so onTouchEvent can toggle the camera.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			Log.e(TAG, "XXX ZZZ onCreate");
			super.onCreate(surfaceHolder);
			
			Log.d(TAG, "dir="+Environment.getExternalStorageDirectory());
			
			_wdm = WallDataManager.loadSetting(LiveLiveWallpaper.this.getApplicationContext().getPackageName());
			_wdm.setResources(LiveLiveWallpaper.this.getApplicationContext().getResources());
			
			Log.e(TAG, "package name = "+LiveLiveWallpaper.this.getApplicationContext().getPackageName());
			
			mCameraCallback = new CameraCallback(LiveLiveWallpaper.this.getApplicationContext(), this);

			Display disp = ((WindowManager)LiveLiveWallpaper.this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Height is passed first, which gives the callback the display size as a landscape
			// pair.
			mCameraCallback.setDisplayLandScapeSize(disp.getHeight(), disp.getWidth());
			
    		Log.d(TAG, "liveLiveWallpaper onCreate");
	
	    	previewMode = true;

			_wallData = _wdm.getWallData(0);
	    	
			// Scales against a 480 by 800 reference: a 720 by 1280 display gives 1.5 and 1.6.
			_wallData.setScaleCamera(disp.getWidth()/480f, disp.getHeight()/800f);
	
	    		
			Log.e(TAG, "XXX scaleCamera x="+_wallData.getScaleCamera()[0]+"  y="+_wallData.getScaleCamera()[1]);
			Log.d(TAG, "def mWidth=" + mWidth + " mHeight=" + mHeight );
	    	
	    	
			matrix = new Matrix();
			// Source corners are the camera frame's bottom-left, top-left, top-right and
			// bottom-right, matched in that order to the eight floats from getPoints;
			// onVisibilityChanged and onOffsetsChanged rebuild the same mapping.
			matrix.setPolyToPoly(new float[] { 0, mHeight, 
											 0 , 0, 
											 mWidth, 0, 
											 mWidth, mHeight
											}, 0, 
								 _wallData.getPoints(), 0, 4);
			
			
			
			
			setTouchEventsEnabled(true);
			camera_pause_flag = false;
		}
		
		/**
		 * Sets or clears w's bitmap based on its layer and type; a null Resources or an
		 * OutOfMemoryError clears it, and types that match no branch are left as they are.
		 */
		private void loadPic(Resources r, WallData w) {
			if(r==null) {
				w.setPicture(null,0,0);
				return;
			}
			
			try {
				Display disp = ((WindowManager)LiveLiveWallpaper.this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				
				// Refreshes the callback's landscape display size on every load, as onCreate does.
				mCameraCallback.setDisplayLandScapeSize(disp.getHeight(), disp.getWidth());

				
				// Camera-only entries never hold a picture.
				if(w.getWallLayer()==WallData.LAYER_CAMERA_DRAW_ONLY) {
					Log.d(TAG, "in loadPic 1 type="+ w.getType()+" file="+w.getFileName());
					w.setPicture(null,0,0);
				}
				else if(w.isDefaultData() && w.getPicture()==null && w.getType()==Constant.DATA_TYPE_RESOURCE){
					
					Log.d(TAG, "in loadPic 2 type="+ w.getType()+" file="+w.getFileName());
					
					// For bundled data the file name holds a resource id as decimal text, and the
					// branch runs only while no picture is loaded, so repeated calls do not decode
					// again. A non-numeric name throws NumberFormatException, which is not caught
					// here.
					w.setPicture(BitmapFactory.decodeResource(r, Integer.parseInt(w.getFileName())), disp.getWidth(), disp.getHeight());
					
				}
				else if(w.getType()==Constant.DATA_TYPE_LOCAL_FILE) {
					Log.d(TAG, "in loadPic 3 type="+ w.getType()+" file="+w.getFileName()+" path="+_wdm.getPictureFilePath());
					// Local files are decoded from the manager's picture directory on every call,
					// even if a picture is already set.
					w.setPicture(BitmapFactory.decodeFile(_wdm.getPictureFilePath()+"/"+w.getFileName()), disp.getWidth(), disp.getHeight());
				}
			}
			catch(OutOfMemoryError e) {
				Log.d(TAG, "in loadPic err OutOfMemoryError type="+ w.getType()+" file="+w.getFileName());
				w.setPicture(null,0,0);
				
			}
		}

		/**
		 * Stops the camera first, then drops any pending redraw so drawRunnable cannot run on a
		 * destroyed engine.
		 */
		@Override
		public void onDestroy() {
			Log.e(TAG, "XXX ZZZ stop 211");
			if (mCameraCallback != null) {
				mCameraCallback.stopCamera();
			}
			super.onDestroy();
			handler.removeCallbacks(drawRunnable);
		}

		/**
		 * On show: reload settings when coming from a preview or a hide, make sure a callback
		 * exists, start the camera unless paused, reselect the entry by offset and draw. On hide:
		 * set previewMode, stop the camera and cancel the redraw.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			Log.e(TAG, "XXX onVisibilityChanged ZZZ aa"+" visible = "+visible +"  isPreview() = "+isPreview()+"  previewMode = "+previewMode);
			
			mVisible = visible;
			if (visible) {
				// Only a non-preview show after a preview or a hide reloads; repeated shows as the
				// wallpaper skip this.
				if(!isPreview() && previewMode ) {
					Log.e(TAG, "XXX onVisibilityChanged if bb"+" visible = "+visible +"  isPreview() = "+isPreview()+"  previewMode = "+previewMode);
					
					_wdm = WallDataManager.loadSetting(LiveLiveWallpaper.this.getApplicationContext().getPackageName());
					_wdm.setResources(LiveLiveWallpaper.this.getApplicationContext().getResources());
					Log.e(TAG, "XXX onVisibilityChanged package name = "+LiveLiveWallpaper.this.getApplicationContext().getPackageName());


					Resources r = LiveLiveWallpaper.this.getApplicationContext().getResources();
					
					// Null entries are skipped and every other entry gets its bitmap through
					// loadPic, so all pictures in the settings are decoded at once.
					int len = _wdm.getDataSize();
					for(int i=0; i<len; i++) {
						WallData w = _wdm.getWallData(i);
						
						if(w==null) {
							Log.d(TAG, "onVisibilityChanged loadpic i="+i+" null");
						}
						else {
							Log.d(TAG, "onVisibilityChanged loadpic i="+i+" data a="+w.isDefaultData());
							loadPic(r, w);
						}
					}
					
					previewMode = false;
				
				}
				else if(isPreview()) {
					previewMode = true;
					Log.e(TAG, "XXX onVisibilityChanged else bb"+" visible = "+visible +"  isPreview() = "+isPreview()+"  previewMode = "+previewMode);
				}
				
				// The callback is made on every show, paused or not, so that a tap on START finds
				// one after the surface was made anew.
				if (mCameraCallback == null) {
					mCameraCallback = new CameraCallback(LiveLiveWallpaper.this.getApplicationContext(), this);

					Display disp = ((WindowManager)LiveLiveWallpaper.this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					mCameraCallback.setDisplayLandScapeSize(disp.getHeight(), disp.getWidth());
				}
				if (!camera_pause_flag) {
					// If startCamera returns false, the flag becomes true, so the engine shows
					// START and a later tap retries.
					camera_pause_flag = !mCameraCallback.startCamera();
					Log.e(TAG, "XXX start 284 isPreview="+isPreview());
					
					
					// The preview keeps the entry chosen in onCreate; only the real wallpaper
					// follows the offset.
					if(!isPreview()) {
						
						WallData w=null;
						if(Float.isNaN(mOffset)) {
							Log.e(TAG, "+++++ onVisibilityChanged isnan");
							w = _wdm.getWallData(0);
						}
						else  {
							Log.e(TAG, "+++++ onVisibilityChanged offset"+mOffset);
							w = _wdm.getWallData(mOffset);
						}
	
						if(w!=null) {
							// Drops the outgoing entry's bitmap before switching; drawWall reloads
							// a missing picture when it needs it.
							_wallData.setPicture(null, 0, 0);
							_wallData=w;
							
							
							Display d = ((WindowManager)LiveLiveWallpaper.this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
							
							_wallData.setScaleCamera(d.getWidth()/480f, d.getHeight()/800f);

							Log.e(TAG, "XXX onVisibilityChanged scaleCamera x="+_wallData.getScaleCamera()[0]+"  y="+_wallData.getScaleCamera()[1]);

							matrix.setPolyToPoly(new float[] { 0, mHeight, 
									 0 , 0, 
									 mWidth, 0, 
									 mWidth, mHeight
									}, 0, 
						 _wallData.getPoints(), 0, 4);

							Log.e(TAG, "---- onVisibilityChanged w=not null");
						}
						else {
							Log.e(TAG, "---- onVisibilityChanged w=null");
						}
					}
				}
				
				
				// Draws at once and, through drawFrame, starts the 50 ms redraw loop.
				drawFrame();
			} else {
				// Every hide resets this, so the next non-preview show reloads settings.
				previewMode = true;
			
				Log.e(TAG, "XXX stop 281 isPreview="+isPreview());
				if (mCameraCallback != null) {
					mCameraCallback.stopCamera();
				}
				handler.removeCallbacks(drawRunnable);
			}
		}

		/**
		 * Records the surface center used for the cube and its tap target, sets text size 40 for
		 * the labels, and redraws.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.e(TAG, "XXX onSurfaceChanged");
			super.onSurfaceChanged(holder, format, width, height);
			centerX = width / 2.0f;
			centerY = height / 2.0f;
			mPaint.setAntiAlias(true);
            mPaint.setTextSize(40);
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Log.e(TAG, "XXX onSurfaceCreated");
			super.onSurfaceCreated(holder);
		}

		/**
		 * Marks the engine invisible so cameraLoop and drawRunnable do no work, stops the camera
		 * and drops the callback; onVisibilityChanged builds a new one.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Log.e(TAG, "XXX onSurfaceDestroyed");
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			if (mCameraCallback != null) {
				mCameraCallback.stopCamera();
			}
			mCameraCallback = null;
			handler.removeCallbacks(drawRunnable);
		}
		
		/**
		 * Only xOffset is used: it is stored for yrot and used to look up an entry. A null result
		 * keeps the current entry, but the frame is still redrawn.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, 
											float yStep, int xPixels, int yPixels) {
			Log.d(TAG, "onOffsetsChanged xOffset=" + xOffset + " yOffset="+yOffset );
			
			mOffset = xOffset;
			
			
			WallData w = _wdm.getWallData(mOffset);
			
			if(w!=null) {
				_wallData.setPicture(null, 0, 0);
				_wallData=w;
				
				Display d = ((WindowManager)LiveLiveWallpaper.this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				
				_wallData.setScaleCamera(d.getWidth()/480f, d.getHeight()/800f);
				
				

				Log.e(TAG, "XXX a scaleCamera x="+_wallData.getScaleCamera()[0]+"  y="+_wallData.getScaleCamera()[1]);
				
				matrix.setPolyToPoly(new float[] { 0, mHeight, 
						 0 , 0, 
						 mWidth, 0, 
						 mWidth, mHeight
						}, 0, 
			 _wallData.getPoints(), 0, 4);
				Log.e(TAG, "---- w=not null");
			}
			else {
				Log.e(TAG, "---- w=null");
			}
			
			drawFrame();
		}
		

		/**
		 * A press within 50 px of the cube center on both axes toggles the camera; on a 1080 by
		 * 1920 surface the target spans x 760 to 860 and y 1390 to 1490. The event is passed to
		 * super in every case.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			Log.d(TAG, "XXX onTouchEvent CubeEngine");
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if ( Math.abs(event.getX() - centerX*3/2) < 50
					&& Math.abs(event.getY() - centerY*3/2) < 50 ) {
					camera_pause_flag = !camera_pause_flag;
					if (camera_pause_flag) {
						Log.e(TAG, "XXX stop 356");
						mCameraCallback.stopCamera();
						// Draws once so the label changes to START right away.
						drawFrame();
					} else {
						camera_pause_flag = !mCameraCallback.startCamera();
					}
				}
			}
			super.onTouchEvent(event);
		}
		
		/**
		 * Locks, draws and posts one frame, then reschedules itself for 50 ms later while visible.
		 * Removing the pending post first keeps calls from onVisibilityChanged, onSurfaceChanged,
		 * onOffsetsChanged and taps from stacking extra loops.
		 */
		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			if (mVisible) {
				try {
					// lockCanvas can return null, e.g. while the surface is not ready; then
					// nothing is drawn or unlocked.
					c = holder.lockCanvas();
					if( c==null  ) {
						Log.e(TAG, "---- XXX drawFrame 3 c="+c);
					}
					
					if(c!=null) {
						drawWall(c);
					}
					
				} finally {
					if (c != null) holder.unlockCanvasAndPost(c);
				}
				handler.removeCallbacks(drawRunnable);
				if (mVisible) {
					handler.postDelayed(drawRunnable, 50); //描画間隔を50msに設定
				}
				
			}
		}

		/**
		 * Paints layers over black in order: a FRONT-layer picture, the camera image, a BACK-layer
		 * picture on top of it, then the title, the cube and its START/STOP label.
		 */
		private void drawWall(Canvas c) {
			
			c.drawColor(Color.BLACK);
			
			Log.d(TAG, "drawCube _wallData="+_wallData );
			Log.d(TAG, "drawCube _wallData.getName()="+_wallData.getName()+" _wallData.getFileName()="+_wallData.getFileName()+" _wallData.getWallLayer()="+_wallData.getWallLayer()+" _wallData.getType()="+_wallData.getType());
			
			// 背景画像をカメラ映像より先に描画
			if(_wallData!=null && _wallData.getWallLayer()==WallData.LAYER_CAMERA_DRAW_FRONT && _wallData.getType()!=Constant.DATA_TYPE_NONE) {
				// Loads the picture lazily if an entry switch dropped it.
				if(_wallData.getPicture()==null)
					loadPic(LiveLiveWallpaper.this.getResources(), _wallData);
			
				Log.e(TAG, "drawCube bf type="+_wallData.getType());
				
				if(_wallData.getPicture()!=null) {
					Log.e(TAG, "drawCube  w="+_wallData.getPicture().getWidth());
					Log.e(TAG, "drawCube  h="+ _wallData.getPicture().getHeight());
				}
				
				c.save();
				c.scale(_wallData.getScale()[0], _wallData.getScale()[1]);
				// Drawing a missing bitmap throws; the catch reloads once and retries, and ignores
				// a second failure so one bad picture never stops the frame.
				try {
					c.drawBitmap(_wallData.getPicture(), 0, 0, mPaint);
				}
				catch (Exception e) {
					loadPic(LiveLiveWallpaper.this.getResources(), _wallData);
					
					try {
						c.drawBitmap(_wallData.getPicture(), 0, 0, mPaint);
					}
					catch(NullPointerException e2) {
						
					}
					catch (Exception e2) {
						
					}
					
				}
				
				
				c.restore();
			}
			

			
			
			// カメラ表示
			if(_wallData!=null && _wallData.getWallLayer()!=WallData.LAYER_CAMERA_DRAW_NONE &&  !_wallData.isNotUseCamera()) {
				
				if(mIntImage!=null) {
					Log.e(TAG, "drawCube  image matrix");
					
					c.save();
					// setMatrix replaces the canvas transform, so only the quad mapping places the
					// frame; save and restore bring back the previous transform for the layers
					// that follow.
					c.setMatrix(matrix);
					try {
						// Offset 0 and stride mWidth read the buffer row by row; hasAlpha true
						// keeps the alpha channel of the pixels.
						c.drawBitmap(mIntImage, 0, mWidth, 0, 0, mWidth,  mHeight, true, mPaint);
					}
					catch(Exception e) {
						
					}
					c.restore();
				}
			}
								

			// 背景画像をカメラ映像の後に描画
			if(_wallData!=null && _wallData.getWallLayer()==WallData.LAYER_CAMERA_DRAW_BACK && _wallData.getType()!=Constant.DATA_TYPE_NONE) {
				
				// Guards only the log line: a missing picture skips the message.
				try {
				Log.e(TAG, "drawCube af type="+_wallData.getType()+"  pic w="+_wallData.getPicture().getWidth()+" h="+_wallData.getPicture().getHeight());
				} catch ( NullPointerException e) {
					
				}
				c.save();
				// Scales by the entry's own factors before drawing at the origin.
				c.scale(_wallData.getScale()[0], _wallData.getScale()[1]);
				try {
					c.drawBitmap(_wallData.getPicture(), 0, 0, mPaint);
				}
				catch (Exception e) {
					loadPic(LiveLiveWallpaper.this.getResources(), _wallData);
 
					try {
						c.drawBitmap(_wallData.getPicture(), 0, 0, mPaint);
					}
					catch (Exception e1) {
						
						
					}
					
					
					
				}
				
				c.restore();
			}
			
			c.save();
			
			// The title is shown only for bundled resource data.
			if(_wallData.getType()==Constant.DATA_TYPE_RESOURCE)
				c.drawText("LiveLiveWallpaper", 0, 80, mPaint);
			
			// Moves the origin to the cube center, at 0.75 of the surface width and height.
			c.translate((float) (centerX*1.5), (float)(centerY*1.5));
			
			if (!camera_pause_flag) {
				// Not updated while paused, so the cube stops at its current angle.
				xrot = (SystemClock.elapsedRealtime() - mStartTime)/1000f;
			}
			// An offset of 0 gives 1 radian, 0.5 gives 0 and 1 gives -1, so scrolling turns the
			// cube about its vertical axis.
			yrot = (0.5f - mOffset) * 2.0f;
	
			drawCube(c);
	
			if (!camera_pause_flag) {
				// Negative offsets roughly center the label on the cube at text size 40.
				c.drawText("STOP", -48, 16, mPaint);
			} else {
				c.drawText("START", -56, 16, mPaint);
			}
			c.restore();
		}
		
		/**
		 * Draws the 12 edges of a cube whose corners lie at plus or minus k on each axis. Each
		 * block rotates two corners about X by xrot, then about Y by yrot, then divides by (offset
		 * - z/d) for perspective. Corners lie within k√3 ≈ 346 of the center, so z/d stays within
		 * ±0.87 and the divisor stays between about 3.13 and 4.87, never zero.
		 */
		private void drawCube(Canvas c) {
			float sinx = (float) Math.sin(xrot);
			float cosx = (float) Math.cos(xrot);
			float siny = (float) Math.sin(yrot);
			float cosy = (float) Math.cos(yrot);

			int k = 200;
			int d = 400;
			int offset = 4;
			float ay1, az1;
			float ay2, az2;
			float bx1, by1, bz1;
			float bx2, by2, bz2;
			float x3, y3;
			float x4, y4;

			// Rotate around the X axis.
			ay1 = -k * sinx + -k * cosx;
			az1 = -k * cosx - -k * sinx;
			ay2 = -k * sinx + -k * cosx;
			az2 = -k * cosx - -k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + -k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - -k * siny;
			bx2 = siny * az2 + k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			// Only the end points are projected; Canvas draws the straight segment between them.
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = -k * sinx + -k * cosx;
			az1 = -k * cosx - -k * sinx;
			ay2 = -k * sinx + k * cosx;
			az2 = -k * cosx - k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - k * siny;
			bx2 = siny * az2 + k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = -k * sinx + k * cosx;
			az1 = -k * cosx - k * sinx;
			ay2 = -k * sinx + k * cosx;
			az2 = -k * cosx - k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - k * siny;
			bx2 = siny * az2 + -k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - -k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = -k * sinx + k * cosx;
			az1 = -k * cosx - k * sinx;
			ay2 = -k * sinx + -k * cosx;
			az2 = -k * cosx - -k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + -k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - -k * siny;
			bx2 = siny * az2 + -k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - -k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + -k * cosx;
			az1 = k * cosx - -k * sinx;
			ay2 = -k * sinx + -k * cosx;
			az2 = -k * cosx - -k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + -k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - -k * siny;
			bx2 = siny * az2 + -k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - -k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + -k * cosx;
			az1 = k * cosx - -k * sinx;
			ay2 = k * sinx + -k * cosx;
			az2 = k * cosx - -k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + -k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - -k * siny;
			bx2 = siny * az2 + k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + -k * cosx;
			az1 = k * cosx - -k * sinx;
			ay2 = k * sinx + k * cosx;
			az2 = k * cosx - k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - k * siny;
			bx2 = siny * az2 + k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + k * cosx;
			az1 = k * cosx - k * sinx;
			ay2 = k * sinx + k * cosx;
			az2 = k * cosx - k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - k * siny;
			bx2 = siny * az2 + -k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - -k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + k * cosx;
			az1 = k * cosx - k * sinx;
			ay2 = k * sinx + -k * cosx;
			az2 = k * cosx - -k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + -k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - -k * siny;
			bx2 = siny * az2 + -k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - -k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + -k * cosx;
			az1 = k * cosx - -k * sinx;
			ay2 = -k * sinx + -k * cosx;
			az2 = -k * cosx - -k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - k * siny;
			bx2 = siny * az2 + k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + k * cosx;
			az1 = k * cosx - k * sinx;
			ay2 = -k * sinx + k * cosx;
			az2 = -k * cosx - k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - k * siny;
			bx2 = siny * az2 + k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);

			// Rotate around the X axis.
			ay1 = k * sinx + k * cosx;
			az1 = k * cosx - k * sinx;
			ay2 = -k * sinx + k * cosx;
			az2 = -k * cosx - k * sinx;

			// Rotate around the y axis.
			bx1 = siny * az1 + -k * cosy;
			by1 = ay1;
			bz1 = cosy * az1 - -k * siny;
			bx2 = siny * az2 + -k * cosy;
			by2 = ay2;
			bz2 = cosy * az2 - -k * siny;

			// Project to 2d space.
			x3 = bx1 / (offset - bz1 / d);
			y3 = by1 / (offset - bz1 / d);
			x4 = bx2 / (offset - bz2 / d);
			y4 = by2 / (offset - bz2 / d);
			c.drawLine(x3, y3, x4, y4, mPaint);
		}
		
		
		
		/**
		 * Sizes the pixel buffer and the native table for a cam_w by cam_h frame; the buffer is
		 * allocated only while null, e.g. 640 by 480 gives 307,200 ints.
		 */
		@Override
		public void initImageData(int cam_w, int cam_h, int scr_w, int scr_h) {
			Log.e(TAG, " XXX   initImageData");
			if (mIntImage == null) {
				mIntImage = new int[cam_w * cam_h];
			}
			
			mWidth = cam_w;
			mHeight = cam_h ;
			mSizeWidth = scr_w / (float)cam_w;
			mSizeHeight = scr_h / (float)cam_h;
			// Passes the frame size and the three step values to the native side.
			initTable(cam_w, cam_h, mYStep, mCrStep, mCbStep);
			
			Log.e(TAG, "initImageData  mWidth=" + mWidth + "  mHeight="	+ mHeight+"  cam_w="+cam_h+"  cam_w="+cam_h);
		}

		/**
		 * Converts one YUV frame into mIntImage while visible and drops frames that arrive while
		 * hidden; the next drawFrame draws the result.
		 */
		@Override
		public void cameraLoop(byte[] data)
		{
			if (mVisible) {
				mFrameCount++;
				Log.e(TAG, "    cameraLoop  frame count=" + mFrameCount+"  offset="+mOffset+"  data.len="+data.length);
				// Keeps the counter bounded so it cannot overflow.
				if(mFrameCount>=2000*1000) {
					mFrameCount = 0;
				}
				
				// Overwrites the buffer from index 0; the return value is ignored.
				convertYUV2RGB8888(data, mIntImage, 0);
			}
		}
    }
}
