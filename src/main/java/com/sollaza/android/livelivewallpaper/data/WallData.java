/*
 * Holds one wallpaper entry: its type, an optional image file name, an image scale, four points, a
 * camera layer, a flag against using the camera, and the loaded Bitmap. The constructor parses
 * these from a string array whose index order matches the fields that getParamString writes back
 * out; value pairs within a field are split with WallDataManager.DATA_SPLIT2. setPicture attaches
 * the bitmap after construction and can derive the image scale from its size. getPoints returns
 * the four points multiplied by the camera scale.
 */
package com.sollaza.android.livelivewallpaper.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

public class WallData {
	private static final String TAG = WallData.class.getSimpleName();
	public static final int LAYER_CAMERA_DRAW_NONE	  = 0;		//カメラ描画なし
	public static final int LAYER_CAMERA_DRAW_ONLY	  = 1;		//カメラ描画だけ
	public static final int LAYER_CAMERA_DRAW_FRONT = 2;		//カメラ描画が前（手前）
	public static final int LAYER_CAMERA_DRAW_BACK	  = 3;		//カメラ描画が後（奥）

	private String name;
	private int type;				//種類 -1=カメラ 0=標準 1=ユーザ
	private String fileName;		//カメラの場合はnull
	private float[] scaleCamera;	//スケール比 カメラの場合	
	private float[] scale;			//スケール比 画像の場合。
	private int[] x;				//位置 カメラの場合は四角の右上、左上、左下、右下 型ユーザの場合は中心からの位置
	private int[] y;				//位置 カメラの場合は四角の右上、左上、左下、右下 型ユーザの場合は中心からの位置
	private Bitmap picture;			//画像 カメラの場合はnull
	private int wallLayer;			//レイヤ位置 カメラの場合のみ。
	private boolean notUseCamera;	//カメラを使用しないフラグ
	private boolean isDefaultData;	//標準か否か



	/**
	 * コンストラクタ
	 */
	public WallData(String name, String[] wallparam, Resources resources ){
		// At least seven entries are required: [0] type, [1] file name, [2] image scale pair, and
		// [3] to [6] the four point pairs; [7] layer and [8] camera flag are optional. Shorter or
		// null input takes the fallback branch.
		if (  name!=null && wallparam != null && wallparam.length >= 7 ) {
			this.name = name;
			if (wallparam[1] != null && wallparam[1].length()>0){
				this.fileName = wallparam[1];
			}
			this.type = Constant.DATA_TYPE_RESOURCE;
			try{
				type = Integer.parseInt(wallparam[0]);
			}catch( NumberFormatException e ){
				// A non-numeric type becomes DATA_TYPE_NONE and falls into the default branch below.
				type = Constant.DATA_TYPE_NONE;
			}
			Log.d(TAG, "   load : type=" + type + " filename=" + this.fileName );
			//type指定あり
			switch (type) {
			// The type only decides picture and isDefaultData; only the resource type marks the
			// entry as default data.
			case Constant.DATA_TYPE_NEW_DATA:
				this.picture = null;
				isDefaultData = false;
				Log.d(TAG, "   load : picture = null" );
				break;
			case Constant.DATA_TYPE_RESOURCE:
				isDefaultData = true;
				break;
			case Constant.DATA_TYPE_LOCAL_FILE:
				isDefaultData = false;
				break;
			default:
				this.picture = null;
				isDefaultData = false;
				break;
			}
			x = new int[4];
			y = new int[4];
			//画像のスケール
			this.scale = new float[2];
			this.scale[0] = 1.0f;
			this.scale[1] = 1.0f;
			// Scale stays 1.0 by 1.0 unless this field splits into exactly two parts. In a pair
			// such as 2.0 and a non-number, the first value is kept and the second stays 1.0.
			String[] tmp1 = wallparam[2].split(WallDataManager.DATA_SPLIT2);
			if ( tmp1 != null && tmp1.length==2 ) {
				Log.d(TAG, "scale data=" + wallparam[2] + " tmp,len="+tmp1.length+" tmp0="+tmp1[0] + " tmp1="+tmp1[1]);
				try{
					scale[0] = Float.parseFloat(tmp1[0]);
					scale[1] = Float.parseFloat(tmp1[1]);
				}catch( NumberFormatException e ){
				} catch(Exception e){
				}
			}
			//カメラのスケール
			this.scaleCamera = new float[2];
			// A camera scale of zero makes getPoints return the points unscaled until
			// setScaleCamera sets another value.
			this.scaleCamera[0] = 0.0f;
			this.scaleCamera[1] = 0.0f;

			for ( int i=0; i<4; i++ ) {
				// Point i comes from entry i+3. A field that does not split into two parts, or
				// that fails to parse, stores -1 for both coordinates.
				tmp1 = wallparam[i+3].split(WallDataManager.DATA_SPLIT2);
				if ( tmp1 != null && tmp1.length==2) {
					Log.d(TAG, "i="+i+" data=" + wallparam[i+3] + " tmp,len="+tmp1.length+" tmp0="+tmp1[0] + " tmp1="+tmp1[1]);
					try{
						x[i] = Integer.parseInt(tmp1[0]);
						y[i] = Integer.parseInt(tmp1[1]);
					}catch( NumberFormatException e ){
						x[i] = -1;
						y[i] = -1;
					} catch(Exception e){
						x[i] = -1;
						y[i] = -1;
					}
				}
				else {
					x[i] = -1;
					y[i] = -1;
				}
			}
			//レイヤ位置
			if (wallparam.length > 7){
				try{
					wallLayer = Integer.parseInt(wallparam[7]);
				}catch( NumberFormatException e ){
					wallLayer = LAYER_CAMERA_DRAW_NONE;
				}
			} else{
				wallLayer = LAYER_CAMERA_DRAW_NONE;
			}
			Log.d(TAG, "camera aa layer=" + wallLayer );

			if (wallparam.length > 8){
				// Only the exact lowercase text true sets the flag. Without a ninth entry the flag
				// keeps its default of false.
				notUseCamera = (wallparam[8].equals("true"));
			}
			Log.d(TAG, "not use camera=" + notUseCamera );
		}
		else{
			// The fallback leaves name unset and x and y null, and it uses LAYER_CAMERA_DRAW_FRONT
			// instead of the NONE default of the parsed path.
			isDefaultData = false;
			this.fileName = null;
			this.scale = new float[2];
			this.scale[0] = 1.0f;
			this.scale[1] = 1.0f;
			this.scaleCamera = new float[2];
			this.scaleCamera[0] = 0.0f;
			this.scaleCamera[1] = 0.0f;
			notUseCamera = false;
			x = null;
			y = null;
			this.wallLayer = LAYER_CAMERA_DRAW_FRONT;
			this.picture = null;
			Log.e(TAG, "new WallData null");
		}
	}

	/**
	 * パラメータを「,」区切りの文字列に変換する
	 * 順番は、type,fileName,scale(xscale~yscale),x1~y1,x2~y2,x3~y3,x4~y4,wallLayer,notUseCamera
	 * @return
	 */
	public String getParamString() {
		// Fields follow the constructor's index order, and every field, including the last, is
		// followed by DATA_SPLIT; name is not written. When x or y is null, as after the fallback
		// branch, the NullPointerException is caught and null is returned.
		String paramString = null;
		StringBuilder out = new StringBuilder(); 
		try {
			out.append(type).append(WallDataManager.DATA_SPLIT);
			out.append((fileName == null) ? "" : fileName).append(WallDataManager.DATA_SPLIT);
			out.append(scale[0]).append(WallDataManager.DATA_SPLIT2).append(scale[1]).append(WallDataManager.DATA_SPLIT);
			for ( int i=0; i<4; i++) {
				out.append(x[i]).append(WallDataManager.DATA_SPLIT2).append(y[i]).append(WallDataManager.DATA_SPLIT);
			}
			out.append(wallLayer).append(WallDataManager.DATA_SPLIT);
			out.append(notUseCamera).append(WallDataManager.DATA_SPLIT);
			paramString = out.toString();
		} catch (NullPointerException e) {
			
		}
		return paramString;
	}
	

	public float[] getPoints(){
		float[] p = null;
		Log.e(TAG, "XXX scaleCamera x="+getScaleCamera()[0]+"  y="+getScaleCamera()[1]);
		// A camera x scale of 0, or a scale of exactly 1 by 1, returns the raw points. Otherwise
		// each x is multiplied by scaleCamera[0] and each y by scaleCamera[1], so the point (100,
		// 40) with scale 0.5 by 2 becomes (50, 80).
		if ( scaleCamera[0] == 0.0f || (scaleCamera[0] == 1.0f && scaleCamera[1] == 1.0f)) {
			p = new float[] {
					x[0], y[0]
					,x[1], y[1]
					,x[2], y[2]
					,x[3], y[3]
				};
			
		} else {
			p = new float[] {
					x[0]*scaleCamera[0], y[0]*scaleCamera[1]
					,x[1]*scaleCamera[0], y[1]*scaleCamera[1]
					,x[2]*scaleCamera[0], y[2]*scaleCamera[1]
					,x[3]*scaleCamera[0], y[3]*scaleCamera[1]
				};
		}
		return p;
	}



	public boolean isDefaultData(){
		return isDefaultData;
	}

	//情報のセット先
	public void setType(int atype){
		type = atype;
	}
	public int getType(){
		return type;
	}
	public String getName(){
		return name;
	}
	public void setName(String aname){
		name = aname;
	}
	public String getFileName(){
		return fileName;
	}
	public void setFileName(String aname){
		fileName = aname;
	}
	//スケーリング比
	public void setScaleCamera(float xx,float yy){
		scaleCamera[0] = xx;
		scaleCamera[1] = yy;
	}
	public float[] getScaleCamera(){
		return scaleCamera;
	}
	/**
	 * Stores the caller's array itself; setPicture and getParamString read indexes 0 and 1 of it.
	 */
	public void setScale(float[] x){
		this.scale = x;
	}
	public float[] getScale(){
		return scale;
	}
	public void setNotUseCamera(boolean value){
		notUseCamera = value;
	}
	public boolean isNotUseCamera(){
		return notUseCamera;
	}
	public void setx(int[] x){
		// Arrays that are null or not exactly four long are ignored, keeping the previous points.
		// The accepted array is stored itself, so later changes the caller makes to it show here.
		if ( x!=null && x.length==4){
			this.x = x;
		}
	}
	public int getx(int arg){
		// An index outside 0 to 3 returns -1, the same value the constructor stores for a point it
		// could not parse.
		if (arg>=0 && arg<4){
			return x[arg];
		}
		return -1;
	}
	public void sety(int[] y){
		if ( y!=null && y.length==4){
			this.y = y;
		}
	}
	public int gety(int arg){
		if (arg>=0 && arg<4){
			return y[arg];
		}
		return -1;
	}
	public void setWallLayer(int alayer){
		wallLayer = alayer;
	}
	public int getWallLayer(){
		return wallLayer;
	}
	public void setPicture(Bitmap bitmap, int dpWidth, int dpHeight){
		if ( null == bitmap) {
			Log.e(TAG, "xxx type="+type +" pic=null");
			this.picture = null;
		}
		else {
			Log.e(TAG, "xxx type="+type +" pic=not null");
			this.picture = bitmap;
			//スケール（大きさ）自動設定
			if (scale[0] == 0.0f) {
				scale[0] = (float)dpWidth/(float)picture.getWidth();
				scale[1] = (float)dpHeight/(float)picture.getHeight();
			}
		}
	}
	public Bitmap getPicture(){
		return picture;
	}

}
