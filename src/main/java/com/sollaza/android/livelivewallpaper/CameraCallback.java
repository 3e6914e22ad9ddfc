/*
 * Opens the device camera through the legacy android.hardware.Camera API, picks a preview size
 * near width 260, and hands every preview frame's bytes to a MyEngineInterface. The camera is
 * opened either by surfaceCreated or by startCamera; surfaceChanged and startCamera both parse the
 * camera's flattened parameters, choose a size, call mEngine.initImageData with preview and
 * display sizes, then start the preview with this object as the frame callback. The shared _camera
 * field is dereferenced by most methods, so they need an open camera; stopCamera or
 * surfaceDestroyed releases it and sets it back to null.
 */
package com.sollaza.android.livelivewallpaper;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * カメラコールバック
 *
 */
public class CameraCallback extends SurfaceView 
		implements Camera.PreviewCallback , SurfaceHolder.Callback{

	private final static String TAG = CameraCallback.class.getSimpleName();
	private MyEngineInterface mEngine;
	private Camera _camera = null;
	private Camera.Size previewSize;
	/**
	 * Public so callers can read the frame rate; it is advanced once per frame in onPreviewFrame.
	 */
	public FrameRateChecker mFPS=new FrameRateChecker(10);

	/**
	 * These arrays and the default size string are filled by getCameraParametersStr and stay null
	 * until a parse finds their keys; the two int fields are indexes into the matching arrays.
	 */
	private String[] mWhitebalanceStr =null;
	private int mWhitebalanceValue = 0;
	private String[] mEffectStr =null;
	private int mEffectValue = 0;
	private String[] mPreviewSize =null;
	private String mPreviewSizeDef =null;
	
	/**
	 * Display size passed to initImageData by startCamera; 800x480 until setDisplayLandScapeSize
	 * changes it.
	 */
	private int _dispPWidth=800;
	private int _dispPHeight=480;
	
	/**
	 * Chosen camera preview size, overwritten by setPreviewSizeValue or setDefaultpreviewSize.
	 */
	private int _cameraWidth=800;
	private int _cameraHeight=480;
	

	
    /** コンストラクタ */
    public CameraCallback(Context context,MyEngineInterface mye){
    	super(context);
    	mEngine = mye;
    	setSurfaceHolder();// サーフェースホルダ設定
    }
    

    /**
     * Takes effect only on a later startCamera, which reads these fields; surfaceChanged uses the
     * surface's own width and height instead.
     */
    public void setDisplayLandScapeSize(int w,int h)
    {
    	_dispPWidth=w;
    	_dispPHeight=h;
    }


    /** サーフェースホルダ設定 */
	public void setSurfaceHolder(){
		SurfaceHolder sHolder = getHolder();
		sHolder.addCallback(this);
		sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// フォーカス関連の設定
		setFocusable(true);
        requestFocus();
		
	}
 	
	/**
	 * Returns false if a camera is already open, if Camera.open throws, or if no preview size is
	 * held; otherwise true once the preview runs.
	 */
	public boolean startCamera()
	{
    	Log.e(TAG,"XXX startCamera = " + _camera);
    	if( _camera != null ){
    		return false;
    	}else{
    		try {
				_camera = Camera.open(); 
			} catch (Exception e) {
		    	Log.e(TAG,"XXX startCamera error 1 = " + _camera);
					Log.e(TAG,"XXX startCamera error 1.2 = " + _camera);
	    		return false;
			}
	
	    	Log.e(TAG,"XXX startCamera  1 = " + _camera);
	    	
	    	setPreviewSizeValue();
	    	try{
				// Camera.setParameters throws on an unsupported size, so the catch falls back to
				// the camera's reported current size.
				previewSize = setPreviewSize(_cameraWidth,_cameraHeight);
			}catch(Exception e){
		    	Log.e(TAG,"XXX startCamera  1.5 =  set width="+_cameraWidth+" set height="+_cameraHeight);
		    	setDefaultpreviewSize();
			}

			// A size applied by an earlier start still sits in previewSize and passes this check.
			if (previewSize == null)
			{
				return false;
			}

	    	Log.e(TAG,"XXX startCamera  2 = " + _camera);
	        // Passes the chosen _cameraWidth/_cameraHeight, not the width and height read back
	        // into previewSize.
	        mEngine.initImageData(_cameraWidth, _cameraHeight,_dispPWidth,_dispPHeight);
	    	try {
		    	Log.e(TAG,"XXX startCamera  3 = " + _camera);
				_camera.setPreviewDisplay(getHolder());
			} catch (IOException e) {
		    	Log.e(TAG,"XXX startCamera error 3 = " + _camera);
			}
	    	Log.e(TAG,"XXX startCamera  4 = " + _camera+" set width="+_cameraWidth+" set height="+_cameraHeight);
			_camera.startPreview();
	    	Log.e(TAG,"XXX startCamera  5 = " + _camera);
			_camera.setPreviewCallback( this ); 
	    	Log.e(TAG,"XXX startCamera  6 = " + _camera);


	    	
	    	return true;
    	}
	}
	
	/**
	 * Parses a "WxH" string, e.g. "640x480" gives 640 and 480, applies it, and stores it only
	 * after setPreviewSize returns, so a throwing camera leaves the old width and height; every
	 * error is swallowed.
	 */
	private void setDefaultpreviewSize(){
		if(mPreviewSizeDef!=null && mPreviewSizeDef.split("x").length==2){
			try{
				previewSize = setPreviewSize(Integer.parseInt(mPreviewSizeDef.split("x")[0]),Integer.parseInt(mPreviewSizeDef.split("x")[1]));
				_cameraWidth=Integer.parseInt(mPreviewSizeDef.split("x")[0]);
				_cameraHeight=Integer.parseInt(mPreviewSizeDef.split("x")[1]);
			}catch(Exception e){
				
			}
		}

	    	
	   
	   
	}
	
	public void stopCamera()
	{
    	Log.e(TAG,"XXX stopCamera = " + _camera);
    	if( _camera != null ){
    		// Detaches the frame callback before stopping and releasing, so no frame reaches this
    		// object afterwards.
    		pausePreview();
    		_camera.stopPreview(); 
    		_camera.release();
    		_camera = null;
    	}
    	
	}

	
	/**
	 * Chooses a size without touching the camera: exact 260x200 wins, else the widest non-square
	 * size narrower than 260, else the narrowest non-square size wider than 260, else 260x200.
	 * Example: 320x240, 176x144, 640x480 gives 176x144, the only one narrower than 260.
	 */
	public void setPreviewSizeValue()
	{
		getCameraParametersStr();
		Log.e(TAG,"setPreviewSizeValue 1 mPreviewSize="+mPreviewSize+" mPreviewSizeDef="+mPreviewSizeDef);
		if(mPreviewSize!=null&&mPreviewSize.length != 0){
			int[] tmp=new int[2];
			int[] work={0,0};
			int[] work2={10000,0};
			for(int i=0;i<mPreviewSize.length;i++){
				tmp[0] = Integer.parseInt(mPreviewSize[i].split("x")[0]);
				tmp[1] = Integer.parseInt(mPreviewSize[i].split("x")[1]);
				Log.e(TAG,"setPreviewSizeValue 2 AA="+mPreviewSize[i]+" w="+tmp[0]+" h="+tmp[1]);
				if(tmp[0]==260&&tmp[1]==200){
					work[0]=tmp[0];
					work[1]=tmp[1];
					break;
				}
				if(tmp[0]<260&&tmp[0]!=tmp[1]&&tmp[0]>work[0]){
					work[0]=tmp[0];
					work[1]=tmp[1];
				}else if(tmp[0]>260&&tmp[0]!=tmp[1]&&tmp[0]<work2[0]){
					work2[0]=tmp[0];
					work2[1]=tmp[1];
				}
				
			}
				if(work[0]!=0){
					Log.e(TAG,"setPreviewSizeValue a w="+work[0]+" h="+work[1]);
					_cameraWidth=work[0];
					_cameraHeight=work[1];
				}else{
					// 10000 still there means no entry wider than 260 was found.
					if(work2[0]!=0 && work2[0]!=10000){
						Log.e(TAG,"setPreviewSizeValue b w="+work2[0]+" h="+work2[1]);
						_cameraWidth=work2[0];
						_cameraHeight=work2[1];
					}else{
						Log.e(TAG,"setPreviewSizeValue c w=260 h=260");
						_cameraWidth=260;
						_cameraHeight=200;
					}
				}
		}else{
			// An empty or missing list makes the fallback apply the camera's default size
			// directly.
			setDefaultpreviewSize();
		}
		Log.e(TAG,"end setPreviewSizeValue _cameraWidth="+_cameraWidth+" _cameraHeight="+_cameraHeight);
	}
	
	/** セーフェース変更時のイベントハンドラ */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){
		int[] tmp=new int[2];
		int[] work={0,0};
		int[] work2={10000,0};
		getCameraParametersStr();
		Log.e(TAG,"surfaceChanged a mPreviewSize="+mPreviewSize+" mPreviewSizeDef="+mPreviewSizeDef);
		if(mPreviewSize!=null&&mPreviewSize.length != 0){
			for(int i=0;i<mPreviewSize.length;i++){
				tmp[0] = Integer.parseInt(mPreviewSize[i].split("x")[0]);
				tmp[1] = Integer.parseInt(mPreviewSize[i].split("x")[1]);
				if(tmp[0]==260){
					work[0]=tmp[0];
					work[1]=tmp[1];
					break;
				}
				if(tmp[0]<260&&tmp[0]>work[0]){
					work[0]=tmp[0];
					work[1]=tmp[1];
				}else if(tmp[0]>260&&tmp[0]<work2[0]){
					work2[0]=tmp[0];
					work2[1]=tmp[1];
				}
				
			}

			if(work[0]!=0){
				Log.e(TAG,"surfaceChanged a w="+work[0]+" h="+work[1]);
		    	previewSize = setPreviewSize(work[0],work[1]);
			}else{
				if(work2[0]!=0 && work2[0]!=10000){
					Log.e(TAG,"surfaceChanged b w="+work2[0]+" h="+work2[1]);
			    	previewSize = setPreviewSize(work2[0],work2[1]);
				}else{
					Log.e(TAG,"surfaceChanged c w=260 h=260");
			    	previewSize = setPreviewSize(260,200);
				}
		    	
			}
		}else{
			setDefaultpreviewSize();
		}
		// Index 0 selects the first supported white balance and effect each time the surface
		// changes.
		setWhitebalance(0);
		setEffect(0);
		
		
		
    	Log.e(TAG,"XXX surfaceChanged = " + _camera);
        // Uses the preview size just set above, or the one from setDefaultpreviewSize.
        mEngine.initImageData(previewSize.width, previewSize.height,w,h);// 画像データ関連の初期化
		try {
			_camera.setPreviewDisplay(holder);
		} catch (IOException e) {
		}
		// The preview starts even if setPreviewDisplay threw its IOException.
		_camera.startPreview();
		
		_camera.setPreviewCallback( this ); // コールバック設定

	}
	
	/** １回目のプレビュー表示 */
	@Override
	public void surfaceCreated(SurfaceHolder holder){
		// surfaceChanged, which follows this callback, relies on the camera opened here.
		_camera = Camera.open(); // カメラのインスタンスを取得
    	Log.e(TAG,"XXX surfaceCreated = " + _camera);
	}
	
	/** 停止したとき */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		// Same teardown as stopCamera but with no null check on _camera.
		pausePreview();
		_camera.stopPreview(); // プレビュー画面を停止
		_camera.release(); // カメラの接続を終了
		_camera = null;
	}

	/** プレビューの画像サイズを設定 */
	public Camera.Size setPreviewSize(int w, int h){
		// A null return means no open camera; startCamera treats it as failure.
		if(_camera==null)return null;
		Camera.Parameters parameters = _camera.getParameters();
		parameters.setPreviewSize(w, h);
		_camera.setParameters(parameters);

		// 設定した画像サイズを取得
		return parameters.getPreviewSize();
	}
	

	
	public void setWhitebalance(int vd){
		if(mWhitebalanceStr==null)return;
		// vd is an absolute index, not a step from the current value; adding the length wraps -1
		// to the last entry, e.g. length 5 and vd -1 gives index 4.
		mWhitebalanceValue=(mWhitebalanceStr.length+vd)%mWhitebalanceStr.length;
		Camera.Parameters parameters = _camera.getParameters();
		parameters.set("whitebalance", mWhitebalanceStr[mWhitebalanceValue]);
		_camera.setParameters(parameters);
	}

	public void setEffect(int vd){
		if(mEffectStr==null)return;
		mEffectValue=(mEffectStr.length+vd)%mEffectStr.length;
		Camera.Parameters parameters = _camera.getParameters();
		parameters.set("effect", mEffectStr[mEffectValue]);
		_camera.setParameters(parameters);
	}


	/**
	 * Returns the value last chosen by setWhitebalance, or index 0 before any call.
	 */
	public String getWhitebalanceStr(){
		if(mWhitebalanceStr==null)return null;
		return mWhitebalanceStr[mWhitebalanceValue];
	}

	public String getEffectStr(){
		if(mEffectStr==null)return null;
		return mEffectStr[mEffectValue];
	}

	
	
/**
 * flatten() yields "key=value;key=value" text; an entry without "=" throws when its second part is
 * read, is caught and skipped. Lists such as "auto, daylight" lose their spaces and split on
 * commas, and a key absent from this parse leaves the earlier array in place.
 */
private void getCameraParametersStr()
{
			Camera.Parameters parameters = _camera.getParameters();
			
			String[] flatten_str_t = parameters.flatten().split(";"); 
			String[][] flatten_str = new String[flatten_str_t.length][];
			
			for(int ii = 0; ii < flatten_str_t.length; ii++){ 
				try{
					   flatten_str[ii] = flatten_str_t[ii].split("=");
					   
					   Log.i("Camera.Parameters",flatten_str[ii][0]+" = "+flatten_str[ii][1]);
					   
					   if(flatten_str[ii][0].equals("whitebalance-values")){
						   mWhitebalanceStr=flatten_str[ii][1].replaceAll(" ","").split(",");
						   
					   }
					   
					   if(flatten_str[ii][0].equals("effect-values"))
						   mEffectStr=flatten_str[ii][1].replaceAll(" ","").split(",");
					   
					   if(flatten_str[ii][0].equals("preview-size-values"))
						   mPreviewSize=flatten_str[ii][1].replaceAll(" ","").split(",");
					   
					   if(flatten_str[ii][0].equals("preview-size"))
						   mPreviewSizeDef=flatten_str[ii][1].replaceAll(" ","");
					
				}catch(Exception e){
					
				}
			}
			if(mWhitebalanceStr!=null){
				for(int i=0;i<mWhitebalanceStr.length;i++){
					Log.i("Camera.Parameters","whitebalance-values:"+i+" = "+mWhitebalanceStr[i]);
				}
			}
			if(mEffectStr!=null){
				for(int i=0;i<mEffectStr.length;i++){
					Log.i("Camera.Parameters","effect-values:"+i+" = "+mEffectStr[i]);
				}
			}
		
}
	
	
	
	
	
	/** カメラでプレビューした時にデータがここに呼ばれます */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The callback is detached while the engine works on the frame and re-attached afterwards;
		// invalidate asks for a redraw of this view.
		pausePreview();
		mFPS.measurement();
		mEngine.cameraLoop(data);
		restartPreview();
		invalidate();
	}

		/** プレビューを一時停止する */
	public void pausePreview(){
		if(_camera!=null)_camera.setPreviewCallback(null);
	}
		
		
	 
		/** プレビューを再開する */
	public void restartPreview(){
		if(_camera!=null)_camera.setPreviewCallback(this);
	}



}
