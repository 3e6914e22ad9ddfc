/*
 * Keeps the wallpaper entries of the live wallpaper in three shared structures: a map from entry
 * name to WallData, a sorted list of stored names, and an order array that puts a name in each
 * display slot. loadSetting reads a key=value text file from the package's /data/data directory
 * and rebuilds all three, falling back to the five built-in entries of getDefault when the file
 * cannot be opened; saveSetting writes the same format back. getWallData turns a slot index or a
 * page offset into the WallData named in that slot. Adding and deleting keep the map and the name
 * list in step, and deleting also frees order slots and the entry's picture file.
 */
package com.sollaza.android.livelivewallpaper.data;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.sollaza.android.livelivewallpaper.LiveLiveWallpaper;
import com.sollaza.android.livelivewallpaper.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 壁紙データのリストを管理するクラス
 *
 */
public class WallDataManager {
	/** タグ用文字列 */
	private static final String TAG = WallDataManager.class.getSimpleName();
	/** 設定ファイルのあるディレクトリ */
	private static final String LOCAL_DATA_DIR = "/data/data";
	/** 設定ファイル名 */
	private static final String LOCAL_DATA_FILE = "LiveLiveWallpaper.txt";
	
	/** 設定ファイル上でファイルをの区切りを表す文字列 */
	public static final String FILE_SEPARATOR = "=";
	/** 設定ファイル上で文字列をカンマで区切るための区切り文字 */
	public static final String DATA_SPLIT = ",";
	/** 設定ファイル上で文字列をチルダで区切るための区切り文字 */
	public static final String DATA_SPLIT2 = "~";
	
	/** 設定ファイル上でコメント行と判別する文字列 */
	public static final String COMMENT_STR = "#";
	
	/** 新規に作成したときにデフォルトでつける名前 */
	public static final String DEFAULT_NEW_DATA_NAME = "MyData";
	/** 新規に作成したときのデフォルトデータ */
	private static final String DEFAULT_NEW_DATA = "-1,,0~0,-1~-1,-1~-1,-1~-1,-1~-1,0,false,";
	
	/** 設定ファイルが無い場合でのデフォルトデータの名前用 */
	private static final String[] DEFAULT_WALL_NAME = {
		"Data: My Room",
		"Data: Theater",
		"Data: Nexus One",
		"Data: Three Quarters",
		"Data: Full Camera"
	};
	/** 設定ファイルが無い場合でのデフォルトデータの順番用 */
	private static final String[] DEFAULT_WALL_ORDER = {
		DEFAULT_WALL_NAME[0],
		DEFAULT_WALL_NAME[1],
		DEFAULT_WALL_NAME[2],
		DEFAULT_WALL_NAME[3],
		DEFAULT_WALL_NAME[4]
	};
	/** 設定ファイルが無い場合でのデフォルトデータの値 */
	private static final String[] DEFAULT_WALL_VALUE = {
		"0," + R.drawable.test + ",0~0,78~314,206~316,206~420,78~435,3,false",
		"0," + R.drawable.test2 + ",0~0,30~120,420~120,420~640,30~640,3,false",
		"0," + R.drawable.n1 + ",0~0,100~132,324~161,272~523,52~491,2,false",
		"2,,0~0,0~0,384~0,384~640,0~640,1,false",
		"2,,0~0,0~0,480~0,480~800,0~800,1,false"
	};
	/** 設定ファイルが無い場合でのデフォルトの存在しないデータ */
	private static final String DEFAULT_WALL_NAME_NO_DATA = DEFAULT_WALL_NAME[4];
	
	//-----------------------------------------------------
	/** 壁紙の名前から壁紙のデータを呼び出すためのラッチ */
	private HashMap<String,WallData> wallDatas;
	/** 更新したデータなどのリソースから呼び出したデータを保持しておく */
	private Resources res;

	/**
	 * Number of display slots; getWallData(float) scales the page offset by it, and setMaxWallNum
	 * resizes the order array to match it.
	 */
	private int maxWallNum;
	/**
	 * Picks which of the two offset formulas in getWallData(float) is used, and is saved and
	 * loaded as its own key in the settings file.
	 */
	private boolean isNumBigger;
	
	/** 設定ファイルの存在する場所を格納 */ 
	private String settingFilePath;
	/** 指定の壁紙を扱うクラスに渡すための保存場所を格納 */ 
	private String pictureFilePath;
	
	/** 壁紙のオーダーリストの名前を格納 */ 
	private String[] wallOrderList;
	/** 保存されている壁紙のデータリストの名前を格納 */ 
	private ArrayList<String> wallNameList;

	/**
	 * コンストラクター
	 */
	public WallDataManager() {
		// wallOrderList and res stay null here, so getDataSize returns 0 until an order array is
		// set, and entries built before setResources get a null Resources.
		super();
		wallDatas = new HashMap<String,WallData>();
		maxWallNum = 1;  // デフォルト値
		isNumBigger = false;  // デフォルト値
		wallNameList = new ArrayList<String>();
	}

	/**
	 * これで設定したリソースからデータから、設定したデータを読み込む。(getDrawable(id))
	 * @param resources　設定したリソース
	 */
	public void setResources(Resources resources) {
		// Only WallData objects built after this call receive these Resources; loadSetting and
		// getDefault build their entries on a fresh manager before any call to this method.
		res = resources;
	}
	
	/**
	 * 登録数取得
	 * @return 登録した数
	 */
	public int getDataSize() {
		// Counts order slots, not stored entries; a slot may hold a name with no data behind it.
		return ((wallOrderList == null) ? 0 : wallOrderList.length);
	}


	/**
	 * 保存している全データ数を取得(名前のデータなので、動作しているかは不明)
	 * @return 保存しているデータの数
	 */
	public int getAllDataSize() {
		// Counts stored names, which can differ from getDataSize when several names share no slot
		// or one name fills many slots.
		return ((wallNameList == null) ? 0 : wallNameList.size());
	}
	

	/**
	 * 保存用などの空のデータを発行する。初期化用。
	 * @return 空のデータ
	 */
	public WallData getClearWalData() {
		// Each call parses DEFAULT_NEW_DATA afresh, so callers get a separate object and the fixed
		// name DEFAULT_NEW_DATA_NAME without any duplicate check.
		return new WallData(DEFAULT_NEW_DATA_NAME,DEFAULT_NEW_DATA.split(DATA_SPLIT),res);
	}
	
	/**
	 * 「MyData」など使用されていない名前をふって新しいデータを発行する。
	 * @return データ
	 */
	public WallData getNewWalData() {
		Log.d(TAG,"VVV getNewWalData");
		WallData w = new WallData(DEFAULT_NEW_DATA_NAME,DEFAULT_NEW_DATA.split(DATA_SPLIT),res);
		
		// 名前がかぶらないようにする処理。
		// まずは名前がないか調べる。
		String tmpName = DEFAULT_NEW_DATA_NAME;
		if (wallNameList != null) {
			int cnt = 1;
			boolean loop = true;
			while (loop) {
				// Candidates are built from the counter formatted by MyUtiles.getPaddingString
				// with width 2; if "MyData 01" is already stored, the next pass tries the value
				// for 2.
				tmpName = DEFAULT_NEW_DATA_NAME + " " + MyUtiles.getPaddingString(cnt, 2);
				boolean isDuplicate = false;
				// A linear scan of the stored names; the search stops at the first candidate not
				// found in the list.
				for (int i=0;i < wallNameList.size();i++) {
					Log.d(TAG,"UuU name=" + tmpName 
							+ " wallNameList.get(i)=" + wallNameList.get(i));
					if (tmpName.equals(wallNameList.get(i))) {
						isDuplicate = true;
						break;
					}
				}
				// ないようであれば、終了。
				if (!isDuplicate) {
					loop = false;
					w.setName(tmpName);
				} else {
					cnt++;
					// Counters 1 to 99 are tried; once all are taken the entry falls back to the
					// bare default name, which may then clash with an existing one.
					if (cnt == 100) {  // 100個以上出来たらアウト
						loop = false;
						w.setName(DEFAULT_NEW_DATA_NAME);
					}
				}
			}
		} else {  // if (wallNameList != null)
			// With no name list there is nothing to clash with, so the first numbered name is used
			// directly.
			tmpName += " 01";
			w.setName(tmpName);
		}
		return w;
	}

	/**
	 * 指定の名前のデータがあるかないかをチェック
	 * @param name 名前
	 * @return データがあるかどうか
	 */
	public boolean haveWallData(String name) {
		if (name == null) {
			return false;
		}
		if (wallNameList == null) {
			return false;
		}
		// Returns false whenever the order array or the map is missing or empty, even if the name
		// list holds the name.
		if (wallOrderList == null) {
			return false;
		}
		if ((wallDatas == null) || (wallDatas.size() == 0)) {
			return false;
		}
		Iterator<String> ite = wallNameList.iterator();
		if (ite == null) {
			return false;
		}
		while (ite.hasNext()) {
			if (ite.next().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * データを削除する
	 * @param name 対象名
	 * @return 成功
	 */
	public boolean deleteWallDat(String name) {
		if (name == null) {
			return false;
		}
		if (wallNameList == null) {
			return false;
		}
		if (wallOrderList == null) {
			return false;
		}
		if ((wallDatas == null) || (wallDatas.size() == 0)) {
			return false;
		}
		// データを削除。
		// その前にデータに設定されている写真を削除する。
		WallData wd = wallDatas.get(name);
		if (wd != null) {
			if (wd.getFileName() != null) {
				deleteLocalFile(
						getPictureFilePath(), wd.getFileName());
			}
		}
		
		// The name list and order are only touched when the map actually held the name, so a name
		// that is listed but has no data is left in place.
		if (wallDatas.remove(name) != null) {
			wallNameList.remove(name);
			// Order数の調整
			for (int i=0;i < wallOrderList.length;i++) {
				if (wallOrderList[i].equals(name)) {
					// Every slot holding the deleted name, not just the first, is refilled with
					// DEFAULT_WALL_NAME_NO_DATA, so the array length and maxWallNum stay the same.
					wallOrderList[i] = DEFAULT_WALL_NAME_NO_DATA;
				}
			}
			Collections.sort(wallNameList);
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Manager設定ファイルの保存場所指定
	 * @param packageName パッケージ名
	 */
	public void setSettingFilePath(String packageName) {
		// Yields "/data/data/" followed by the package name; loadSetting and saveSetting look for
		// LOCAL_DATA_FILE in this directory.
		settingFilePath = WallDataManager.LOCAL_DATA_DIR + "/" + packageName;
	}
	/**
	 * Manager設定ファイルの存在する場所を取得
	 * @return 設定ファイルのあるディレクトリ
	 */
	public String getSettingFilePath() {
		return settingFilePath;
	}

	/**
	 * Manager設定ファイルで指定の写真などを含めて保存する場所指定
	 * @param filePath 外部ストレージ上のディレクトリ名
	 */
	public void setPictureFilePath(String filePath) {
		// The directory is placed under the external storage root; deleteWallDat removes picture
		// files from here.
		pictureFilePath = Environment.getExternalStorageDirectory() + "/" + filePath;
	}
	/**
	 * Manager設定ファイルで指定の写真などを含めて保存する場所取得
	 * @return 写真などを保存するディレクトリ
	 */
	public String getPictureFilePath() {
		return pictureFilePath;
	}
		
	/**
	 * 保存する数を設定し、orderの数をそれに合わせる。
	 * @param maxWallNum 保存する数
	 */
	public void setMaxWallNum(int maxWallNum) {
		// Zero or negative counts are ignored, leaving both the count and the order untouched.
		if (maxWallNum > 0) {
			this.maxWallNum = maxWallNum;
			// orderの数を合わせる
			if ((wallOrderList != null) && (wallOrderList.length != this.maxWallNum)) {
				// The order is rebuilt by joining names with commas and splitting again: with
				// order A,B,C and a count of 5 the result is A,B,C plus two
				// DEFAULT_WALL_NAME_NO_DATA slots; with a count of 2 it is A,B.
				int i = 1;
				StringBuilder sb = new StringBuilder();
				sb.append(wallOrderList[0]);
				for (;i < wallOrderList.length;i++) {
					if (i >= this.maxWallNum) {
						break;
					}
					sb.append(DATA_SPLIT).append(wallOrderList[i]);
				}
				if (i < this.maxWallNum) {
					for (;i < this.maxWallNum;i++) {
						sb.append(DATA_SPLIT).append(DEFAULT_WALL_NAME_NO_DATA);
					}
				}
				wallOrderList = sb.toString().split(DATA_SPLIT);
			}
		}
	}
	/**
	 * これで設定してある数を呼び出す。
	 * @return 登録数
	 */
	public int getMaxWallNum() {
		return maxWallNum;
	}
	
	/**
	 * 数が大きいほうが「1」なのか、小さいほうが「1」なのかを変更。
	 * @param isNumBigger 数字が大きいほうが「1」なのか
	 */
	public void setNumBigger(boolean isNumBigger) {
		this.isNumBigger = isNumBigger;
	}
	/**
	 * 数が大きいほうが「1」なのかを取得。
	 * @return 数字が大きいほうが「1」なのか
	 */
	public boolean isNumBigger() {
		return this.isNumBigger;
	}
	
	/**
	 * 壁紙データ順番(注意 数は登録数に依存。MAXNumは変更しない）setWallOrderListWithNum 
	 * @param wallOrderList 壁紙データ順番
	 */
	public void setWallOrderList(String[] wallOrderList) {
		// Stores the caller's array itself, so later writes through setWallOrderList(int, String)
		// also change that array; maxWallNum is left as it was.
		this.wallOrderList = wallOrderList;
	}

	/**
	 * 壁紙データ順番
	 * @param wallOrderList 壁紙データ順番
	 */
	public void setWallOrderListWithNum(String[] wallOrderList) {
		this.wallOrderList = wallOrderList;
		// Unlike the other setter this also resets the slot count, which loadSetting relies on
		// when it reads the order line.
		this.maxWallNum = wallOrderList.length;
	}

	/**
	 * これでリストの指定の位置を変更する。<br />
	 * ※注：範囲外の位置の場合は何もしない。
	 * @param position 位置
	 * @param data 値
	 */
	public void setWallOrderList(int position,String data) {
		if (wallOrderList != null) {
			if ((position >= 0) && (position < wallOrderList.length)) {
				wallOrderList[position] = data;
			}
		}
	}

	/**
	 * 壁紙データ順番リストを取得
	 * @return 壁紙データ順番リスト
	 */
	public String[] getWallOrderList() {
		return wallOrderList;
	}
	
	/**
	 * リソース保存用文字列でorderリストを取得
	 * @return 文字列
	 */
	public String getWallOrderListStr() {
		// Produces the comma-joined form that loadSetting splits again with DATA_SPLIT, e.g. slots
		// A and B give "A,B"; an empty or missing order gives "".
		if ((wallOrderList == null) || (wallOrderList.length == 0)) {
			return "";
		}
		int len = wallOrderList.length;
		StringBuilder value = new StringBuilder();
		value.append(wallOrderList[0]);
		for (int i=1;i < len;i++) {
			value.append(DATA_SPLIT).append(wallOrderList[i]);
		}
		return value.toString();
	}

	
	

	/**
	 * これで保存してあるリストのデータ名を保存する。<br />
	 * これでデータは更新されません。
	 * @param wallNameList データ名のリスト
	 */
	public void setWallNameList(ArrayList<String> wallNameList) {
		// The caller's list is kept and sorted in place, so the caller sees its own list
		// reordered.
		this.wallNameList = wallNameList;
		Collections.sort(this.wallNameList);
	}
	
	/**
	 * これで保存してあるリストのデータ名を保存する。<br />
	 * これでデータは更新されません。
	 * @param nameList データ名の配列
	 */
	public void setWallNameList(String[] nameList) {
		if (nameList == null) {
			return;
		}
		int len = nameList.length;
		if (wallNameList == null) {
			wallNameList = new ArrayList<String>(len);
		} else {
			// An existing list is cleared and refilled rather than replaced, so a list obtained
			// earlier through getWallNameList shows the new names.
			wallNameList.clear();  // リストをクリア
		}
		for (int i=0;i < len;i++) {
			wallNameList.add(nameList[i]);
		}
		Collections.sort(wallNameList);
	}
	
	/**
	 * これで保存してあるリストのデータ名を取得する。<br />
	 * これでデータは更新されません。
	 * @return データ名のリスト
	 */
	public ArrayList<String> getWallNameList() {
		return wallNameList;
	}
	
	/**
	 * リソース保存用文字列でlistリストを取得
	 * @return 文字列
	 */
	public String getWallNameListStr() {
		// Same comma-joined format as the order string; saveSetting writes it as the name-list
		// line that loadSetting reads first.
		if ((wallNameList == null) || (wallNameList.size() == 0)) {
			return "";
		}
		int len = wallNameList.size();
		StringBuilder value = new StringBuilder();
		value.append(wallNameList.get(0));
		for (int i=1;i < len;i++) {
			value.append(DATA_SPLIT).append(wallNameList.get(i));
		}
		return value.toString();
	}
	
	
	/**
	 * これで指定した位置にある壁紙データを取り出すことが出来る。
	 * @param wallIndex 位置 (offet)
	 * @return　壁紙データ(指定位置にない場合はnullが返ってくる。)
	 */
	public WallData getWallData(float wallIndex) {
		float num = 0.f;
		if (isNumBigger == false) {
			// Maps a page offset to a slot: with 5 slots an offset of 0.25 gives 1.0, which is
			// slot 1, while 0.3 gives 1.2 and returns null below.
			num = wallIndex * (maxWallNum - 1);
		} else {
			// With 5 slots an offset of 0.5 gives 6*0.5-1 = 2.0, which is slot 2; an offset of 0
			// gives -1, whose remainder is zero, so it is clamped to slot 0.
			num = (maxWallNum + 1) * wallIndex - 1;
		}
		// Any fractional result means the offset falls between two slots, and no data is returned.
		if ((num%1.f) != 0.f) {  // 指定の位置(ViewPagerのオフセットの位置にWallDataの位置はない)
			return null;
		}
		if (num < 0) {  // 当然あり得ない(0~にチェックするためでもある)
			num = 0.f;
		} else if ((int)num >= maxWallNum) {  // あり得なくないか…　あってはならないな。
			num = maxWallNum -1;
		}

		if ((wallDatas == null) || (wallDatas.isEmpty())) {
			return null;
		}
		WallData data = null;
		Log.d(TAG,"WWW num=" + num 
				+ " offset=" + wallIndex 
				+ " max=" + maxWallNum 
				+ " isBig=" + isNumBigger );
		
		// maxWallNum can be larger than the order array, so the slot is checked against the actual
		// array length before indexing.
		if ((wallOrderList == null) 
				|| (wallOrderList.length <= num)) {
			return null;
		}
		Log.d(TAG,"WWW num=" + num 
				+ " offset=" + wallIndex 
				+ " ordernum=" + wallOrderList.length 
				+ " isBig=" + isNumBigger );
		// The slot holds only a name; if no entry with that name is stored the map lookup gives
		// null.
		data = wallDatas.get(wallOrderList[(int)num]);
		return data;
	}
	
	/**
	 * これで指定した位置にある壁紙データを取り出すことが出来る。
	 * @param position 位置
	 * @return　壁紙データ(指定位置にない場合はnullが返ってくる。)
	 */
	public WallData getWallData(int position) {
		// Out-of-range positions are clamped rather than rejected: with 5 slots a position of 7
		// reads slot 4 and -2 reads slot 0.
		if (position < 0) {
			position = 0;
		} else if (position >= getDataSize()) {
			position = getDataSize() - 1;
		}
		if ((wallDatas == null) || (wallDatas.isEmpty())) {
			return null;
		}
		if (getDataSize() <= position) {
			return null;
		}
		if ((wallOrderList == null) 
				|| (wallOrderList.length < position)) {
			return null;
		}
		return wallDatas.get(wallOrderList[position]);
	}

	/**
	 * 名前を指定して保存している全データから取得
	 * @param name 名前
	 * @return 壁紙データ(名前がnullの場合はnull)
	 */
	public WallData getAllWallData(String name) {
		if (name == null) {
			return null;
		}
		// Searches all stored entries by name, whether or not any slot uses them.
		return wallDatas.get(name);
	}
	
	/**
	 * 壁紙のハッシュマップを返す
	 * @return 壁紙のハッシュマップ
	 */
	public HashMap<String,WallData> getWallDatas() {
		return wallDatas;
	}
	
	/**
	 * 壁紙のデータを追加<br />
	 * 壁紙の名前などもDATA_SPLITで分け、追加するデータを文字列で渡す
	 * @param name 名前
	 * @param data データ
	 * @return 追加したかどうか
	 */
	private boolean addWallData(String name,String data) {
		// Used by loadSetting and getDefault to turn a comma-separated value string into a
		// WallData built with the current Resources.
		if ((name == null) || (name.length() <= 0)) {
			return false;
		}
		if (data == null) {
			return false;
		}
		if (wallNameList == null) {
			return false;
		}
		String[] datas = data.split(DATA_SPLIT);
		if (datas == null) {
			return false;  // 単純なデータがない状態だとまずい。
		}
		// データのチェックは難易度高め
		wallNameList.add(name);
		// 名前順に並び替え
		Collections.sort(wallNameList);
		wallDatas.put(name, new WallData(name,datas,res));
		Log.d(TAG,"addWallData 4 name=" + name);
		return true;
	}
	/**
	 * 壁紙のデータを追加<br />
	 * 追加するデータをWallDataで渡す
	 * @param name 名前
	 * @param data データ
	 * @return 追加したかどうか
	 */
	public boolean addWallData(String name,WallData data) {
		if ((name == null) || (name.length() <= 0)) {
			return false;
		}
		if (data == null) {
			return false;
		}
		if (wallNameList == null) {
			return false;
		}
		// A WallData whose parameter string is null is rejected, since saveSetting writes that
		// string as the entry's value.
		String datas = data.getParamString();
		if (datas == null) {
			return false;  // 単純なデータがない状態だとまずい。
		}
		// データのチェックは難易度高め
		wallNameList.add(name);
		// 名前順に並び替え
		Collections.sort(wallNameList);
		wallDatas.put(name, data);
		Log.d(TAG,"addWallData name=" + name);
		return true;
	}

	/**
	 * 壁紙のデータを変更する
	 * @param name 名前
	 * @param data データ
	 * @return 変更したかどうか
	 */
	public boolean changeWallData(String name,WallData data) {
		if ((name == null) || (name.length() <= 0)) {
			return false;
		}
		if (data == null) {
			return false;
		}
		if (wallNameList == null) {
			return false;
		}
		String datas = data.getParamString();
		if (datas == null) {
			return false;  // 単純なデータがない状態だとまずい。
		}
		// データを一度消す
		wallDatas.remove(name);
		wallDatas.put(name, data);
		Log.d(TAG,"changeWallData name=" + name);
		return true;
	}
	
//-------------------------------------------------------------------------------------------------
	/**
	 * 設定ファイルを取得する。
	 * @param packageName パッケージ名
	 * @return 壁紙データ管理(設定ファイルが無い場合はデフォルト)
	 */
	public static WallDataManager loadSetting(String packageName) {
		// The result always has both paths set, whether it comes from the file or from getDefault.
		WallDataManager wallManager = new WallDataManager();
		wallManager.setSettingFilePath(packageName);
		wallManager.setPictureFilePath(LiveLiveWallpaper.class.getSimpleName());
		BufferedReader reader = MyUtiles.openFileReader(
				wallManager.getSettingFilePath(),LOCAL_DATA_FILE);
		String readMsg;
		String[] nameList = null;
		if (reader == null) {
			wallManager = getDefault(packageName);
		} else {
			Log.d(TAG,"load setting ----------");
			do {
				readMsg = MyUtiles.readMessageLineString(reader);
				// Lines shorter than three characters are skipped without being parsed, and
				// continue in this do-while jumps to the test, which passes because the line was
				// non-null.
				if ((readMsg != null) && (readMsg.length() >= 3)) {
					if (readMsg.startsWith(COMMENT_STR)) {  // #始まり
						continue;
					}
					Log.i(TAG,readMsg);
					// コメント除外処理 
					{
						// Everything after the first "#" is cut off, so a "#" inside a name or
						// value truncates it.
						int index = readMsg.indexOf(COMMENT_STR);
						if (index >= 0) {
							readMsg = readMsg.substring(0, index);
						}
					}
					// 名前分岐
					String[] tmp = readMsg.split(FILE_SEPARATOR);
					// 「tag=」値の場合は無視。（ほぼないけど)
					if (tmp.length > 1) {
						// Names from this line only decide which later data lines are accepted;
						// the stored name list is filled by addWallData as each data line is read.
						if (tmp[0].equals(Constant.KEY_NAME_LIST)) {
							nameList = tmp[1].split(DATA_SPLIT);
						} else if (tmp[0].equals(Constant.KEY_DATA_ORDER)) {
							wallManager.setWallOrderListWithNum(tmp[1].split(DATA_SPLIT));
						} else if (tmp[0].equals(Constant.KEY_NUM_4_DESIRE)) {
							if (tmp[1].equals("true")) {
								wallManager.setNumBigger(true);
							} else {
								wallManager.setNumBigger(false);
							}
						} else {
							// A data line is accepted only if its name appeared on a name-list
							// line read earlier, so the name list must come before the data lines
							// in the file.
							if (nameList != null) {
								for (int j=0;j < nameList.length;j++) {
									if (tmp[0].equals(nameList[j])) {
										// タグ=設定値という名前で設定壁紙データ名が来る。
										wallManager.addWallData(tmp[0], tmp[1]);
									}
								}
							}
						}
					}
				}
			} while (readMsg != null);
			MyUtiles.closeFileReader(reader);
			Log.d(TAG,"load setting ---------- end");
		}  // if (reader == null) {} else	
		
		return wallManager;
	}
	

	/**
	 * 設定ファイルを保存する。
	 * @param wdm 保存する壁紙データ管理
	 * @return 保存したかどうか
	 */
	public static boolean saveSetting(WallDataManager wdm) {
		String dir = wdm.getSettingFilePath();
		// An empty directory string stops the save before any file is opened.
		if (dir.equals("")) {  // 書き込み用ディレクトリがない
			Log.d(TAG,"saveSetting data null");
			return false;
		}
		BufferedWriter writer = MyUtiles.openFileWriter(dir,LOCAL_DATA_FILE,false);
		Log.d(TAG,"saveSetting dir=" + dir + " file="+LOCAL_DATA_FILE);
		if (writer != null) {
			Log.d(TAG,"save setting ----------");
			// This first line starts with "#", so loadSetting skips it when reading the file back.
			MyUtiles.writeMessageLineString(writer, 
					"# save by system : " 
							+ MyUtiles.getNowTimeFullSeparator());
			// The name list is written before the data lines, which is the order loadSetting needs
			// to accept them.
			MyUtiles.writeMessageLineString(writer, 
					Constant.KEY_NAME_LIST + FILE_SEPARATOR + wdm.getWallNameListStr());
			Log.d(TAG,Constant.KEY_NAME_LIST + FILE_SEPARATOR + wdm.getWallNameListStr());
			MyUtiles.writeMessageLineString(writer, 
					Constant.KEY_DATA_ORDER + FILE_SEPARATOR + wdm.getWallOrderListStr());
			Log.d(TAG,Constant.KEY_DATA_ORDER + FILE_SEPARATOR + wdm.getWallOrderListStr());
			MyUtiles.writeMessageLineString(writer, 
					Constant.KEY_NUM_4_DESIRE + FILE_SEPARATOR + wdm.isNumBigger());
			Log.d(TAG,Constant.KEY_NUM_4_DESIRE + FILE_SEPARATOR + wdm.isNumBigger());
			// データ保存
			HashMap<String,WallData> map = wdm.getWallDatas();
			// Entries come out in HashMap order, so the data lines are not sorted; each line's key
			// is the WallData's own name.
			Set<String> set = map.keySet();
			Iterator<String> ite = set.iterator();
			WallData wd;
			while (ite.hasNext()) {
				wd = map.get(ite.next());
				MyUtiles.writeMessageLineString(writer, 
						wd.getName() + FILE_SEPARATOR + wd.getParamString());
				Log.d(TAG,wd.getName() + FILE_SEPARATOR + wd.getParamString());
			}
			MyUtiles.closeFileWriter(writer);
			Log.d(TAG,"save setting ---------- end");
			return true;
		}
		return false;
	}

	
	/** ローカルファイルの削除 */
	public static boolean deleteLocalFile(String path,String name) {
		boolean ret = false;
		if ((path == null) || (name == null)) {
			return ret;
		}
		// Only a regular file is deleted; a missing path or a directory returns false without
		// changes.
		File file = new File(path,name);
		if (file.isFile()) {
			ret = file.delete();
			Log.d(TAG, "deleteLocalFile : filename=" + file.getAbsolutePath() 
					+ " ret=" + ret);
		} else {
			Log.d(TAG, "deleteLocalFile : filename=" + file.getAbsolutePath() 
					+ " file.isFile=" + file.isFile()
					+ " isDir=" + file.isDirectory());
		}
		return ret;
	}

	/**
	 * 設定ファイルが無かった場合のデフォルトの壁紙を取得する。
	 * @param packageName パッケージ名
	 * @return 壁紙取得
	 */
	public static WallDataManager getDefault(String packageName) {
		WallDataManager wallManager = new WallDataManager();
		wallManager.setSettingFilePath(packageName);
		wallManager.setPictureFilePath(LiveLiveWallpaper.class.getSimpleName());
		wallManager.setNumBigger(false);
		
		// Names and values are paired by index, so DEFAULT_WALL_NAME and DEFAULT_WALL_VALUE must
		// stay the same length.
		for (int i=0;i < DEFAULT_WALL_NAME.length;i++) {
			Log.d(TAG,"def i="+i
					+ " " + DEFAULT_WALL_VALUE[i]
					);
			wallManager.addWallData(DEFAULT_WALL_NAME[i],DEFAULT_WALL_VALUE[i]);
			// Each pass sets the full five-name order and a count of 5. After the loop, order and
			// count match DEFAULT_WALL_ORDER. The order is a copy, so that changing a slot leaves
			// the built-in order as it is.
			wallManager.setWallOrderListWithNum(DEFAULT_WALL_ORDER.clone());					
		}
		return wallManager;
	}

}
