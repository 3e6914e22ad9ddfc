/*
 * Runs the settings screen of a live wallpaper: it loads the stored WallDataManager, sets how many
 * wallpapers are used at once and in which order, and creates, edits or deletes wallpaper entries,
 * each made of a picture, a rotation, four points and two camera flags. A pick in _spnData goes
 * through selectDataSpn to setDataLayout, which fills the detail fields and the working bitmap.
 * Buttons go through btnClick to the gallery picker, rotation, the point screen, saveData and
 * deleteData, and the two pickers answer in onActivityResult, which loads pictures with
 * getImageInfo and loadBitmap. Fields such as bitmap, imageUri, imageFile, picRotate and
 * isNotPointSet carry the state between these steps. drawImageWorkPicture redraws the preview
 * after each change, and chgDataOrder rebuilds both adapters and the order table after the count
 * changes, a save or a delete.
 */
package com.sollaza.android.livelivewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollaza.android.livelivewallpaper.data.Constant;
import com.sollaza.android.livelivewallpaper.data.MyUtiles;
import com.sollaza.android.livelivewallpaper.data.WallData;
import com.sollaza.android.livelivewallpaper.data.WallDataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A single Activity whose listeners all run on the UI thread and share its fields. Changes to the
 * wallpaper count, the size flag, an order slot or an entry are written at once with
 * WallDataManager.saveSetting; there is no separate save step when the screen closes.
 */
public class LiveLiveWallpaperSettings extends Activity {
	private final static String TAG = "LiveLiveWallpaperSettings";

			
	/**
	 * Sentinel entries at positions 0 and 1 of adapterNew. selectDataSpn tells them apart by text,
	 * and saveData relies on "create data" being at position 1.
	 */
	private static final String ADAPTER_NONE = "not select";
	private static final String ADAPTER_NEW = "create data";

	/**
	 * Loaded in onCreate before any view is wired; chgDataOrder and every listener dereference it.
	 */
	private WallDataManager _wdManager = null;
	private EditText _editNumberWall = null;
	private CheckBox _chkNumBigger = null;

	/**
	 * One spinner per order slot, filled by chgDataOrder each time it rebuilds the table.
	 */
	private ArrayList<Spinner> _listSpn = null;
	/**
	 * False while onCreate builds the screen. The order spinners write their choice back only once
	 * it is true.
	 */
	boolean isInitEnd;

	private LinearLayout _lnrDataDetail = null;
	private EditText _editDataName = null;
	private Button _btnFileSelect = null;

	private ImageView _imgWorkPic = null;
	
	private Button _btnRotateLeft = null;
	private Button _btnRotateRight = null;

	private CheckBox _chkCamNotUse = null;
	private EditText _editPoint1x = null;
	private EditText _editPoint1y = null;
	private EditText _editPoint2x = null;
	private EditText _editPoint2y = null;
	private EditText _editPoint3x = null;
	private EditText _editPoint3y = null;
	private EditText _editPoint4x = null;
	private EditText _editPoint4y = null;
	private Button _btnSetPoint = null;
	private CheckBox _chkWallLayer = null;
	
	private Button _btnSaveData = null;
	private Button _btnDeleteData = null;
	private TableLayout _tblOrder = null;

	private Spinner _spnData = null;
	/**
	 * Holds the two sentinels followed by every wallpaper name, so an entry's name is at its
	 * name-list index plus 2; used by _spnData.
	 */
	private ArrayAdapter<String> adapterNew;
	/**
	 * Holds only the wallpaper names, in name-list order, so a position in an order spinner equals
	 * an index into getWallNameList.
	 */
	private ArrayAdapter<String> adapter;

	/**
	 * Working picture of the entry being edited. While it is null the rotate and point buttons do
	 * nothing and saveData reports an error.
	 */
	private Bitmap bitmap = null;
	/**
	 * Decoded text of the URI of a picture picked from the gallery; it is cleared when an entry is
	 * selected.
	 */
	private String imageUri = null;
	/**
	 * Path of the picture file of a local-file entry, sent to the point screen together with
	 * imageUri.
	 */
	private String imageFile = null;
	/**
	 * Rotation in degrees. The rotate buttons keep it at 0, 90, 180 or 270, and it returns to 0 on
	 * each entry selection and each new pick.
	 */
	private float picRotate = 0.0f;
	/**
	 * Set after a new picture is picked, so openSetPointActivity sends -1 for every point instead
	 * of the old field values; cleared when the point screen returns a result.
	 */
	private boolean isNotPointSet;
	/**
	 * Display width and height are read once in onCreate. They give the saved scale, the preview
	 * height, the point mapping and the subsampling limit.
	 */
	private int displayWidth;
	private int displayHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//-----------------------------------------------
		setContentView(R.layout.setting);
		//-----------------------------------------------
		
		isInitEnd = false;

		// Reads the size of the default display through the WindowManager service.
		final WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		
		// The stored settings are keyed by the package name.
		_wdManager = WallDataManager.loadSetting(getApplicationContext().getPackageName());
		_wdManager.setResources(getApplicationContext().getResources());

		//-----------------------------------------------
		//  設定：「同時に使用する壁紙データ数」
		//-----------------------------------------------
		_editNumberWall = (EditText)findViewById(R.id.txt_setting_num_value);
		// Commits the count when the field loses focus. The text is parsed, values of 0 or less
		// become 1 and are written back to the field, and only a value that differs from the
		// stored count is stored, the order table rebuilt and the settings saved. Example: typing
		// "0" when the stored count is 3 stores 1 and builds one row. Text that does not parse is
		// left in the field and nothing changes.
		_editNumberWall.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG,"number wall onFocusChange hasFocus=" + hasFocus);
				if (!hasFocus) {
					int currentNum = _wdManager.getMaxWallNum();
					String tmp = _editNumberWall.getText().toString();
					try {
						int n = Integer.parseInt(tmp);
						if (n <= 0) {
							n = 1;
							_editNumberWall.setText(""+n);
						}
						if (n != currentNum) {
							_wdManager.setMaxWallNum(n);
							chgDataOrder(n);
							// 強制的に保存
							Log.d(TAG,"saveData focus aaa");
							boolean ret = WallDataManager.saveSetting(_wdManager);
							Log.d(TAG,"saveData focus bbb ret="+ret);
						}
					} catch(NumberFormatException e) {
						// 処理なし
					} catch(Exception e) {
						// 処理なし
					}
				}
			}});
					
		// Filling the field does not move focus, so this does not fire the focus listener.
		_editNumberWall.setText(""+_wdManager.getMaxWallNum());
			
		//-----------------------------------------------
		//  チェックボックス：isNumBigger の設定
		//-----------------------------------------------
		_chkNumBigger = (CheckBox)findViewById(R.id.chk_setting_num_4_desire);
		// The stored value is set before the listener is attached, so loading it does not trigger
		// a save.
		_chkNumBigger.setChecked(_wdManager.isNumBigger());
		_chkNumBigger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (_wdManager != null) {
					_wdManager.setNumBigger(buttonView.isChecked());
					// 強制的に保存
					Log.d(TAG,"saveData check aaa");
					boolean ret = WallDataManager.saveSetting(_wdManager);
					Log.d(TAG,"saveData check bbb ret="+ret);
				}
			}});
		
		//-----------------------------------------------
		//  壁紙登録データの選択と詳細設定
		//-----------------------------------------------
		_spnData= (Spinner)findViewById(R.id.spn_setting_select_data);
		// Selecting an item here shows or hides the detail panel and loads the chosen entry
		// through selectDataSpn.
		_spnData.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView,View view,int position,long id){
            	selectDataSpn(position);
        		try {
        			// The selection has already been handled, so a failure while building this log
        			// line only gets logged.
        			Log.d(TAG,"onItemSelected view.id="+view.getId()+" id="+id);
        		} catch(Exception e) {
        			Log.d(TAG,e.getMessage());
        		}
            }
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });
		
		
		// 「not select」以外が選択された時のみ出現
		_lnrDataDetail = (LinearLayout)findViewById(R.id.layout_add_data_detail);
		// The detail panel stays hidden until an entry or "create data" is selected.
		_lnrDataDetail.setVisibility(View.INVISIBLE);
		
		_editDataName = (EditText)findViewById(R.id.txt_setting_data_name_value);
		
		_btnFileSelect = (Button)findViewById(R.id.btn_setting_data_name_select);
		_btnFileSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnClick(v.getId());
			}});

		// 壁紙画像を表示（幅200）
		_imgWorkPic = (ImageView)findViewById(R.id.image_select_file);

		_btnRotateLeft = (Button)findViewById(R.id.btn_setting_data_rotate_left);
		_btnRotateLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnClick(v.getId());
			}});
		
		_btnRotateRight = (Button)findViewById(R.id.btn_setting_data_rotate_right);
		_btnRotateRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnClick(v.getId());
			}});
		
		_chkCamNotUse = (CheckBox)findViewById(R.id.chk_setting_num_not_use_camera);
		// Starts unchecked; setDataLayout sets it from the selected entry.
		_chkCamNotUse.setChecked(false);
		
		_editPoint1x = (EditText)findViewById(R.id.txt_setting_data_point_1_x);
		_editPoint1y = (EditText)findViewById(R.id.txt_setting_data_point_1_y);
		_editPoint2x = (EditText)findViewById(R.id.txt_setting_data_point_2_x);
		_editPoint2y = (EditText)findViewById(R.id.txt_setting_data_point_2_y);
		_editPoint3x = (EditText)findViewById(R.id.txt_setting_data_point_3_x);
		_editPoint3y = (EditText)findViewById(R.id.txt_setting_data_point_3_y);
		_editPoint4x = (EditText)findViewById(R.id.txt_setting_data_point_4_x);
		_editPoint4y = (EditText)findViewById(R.id.txt_setting_data_point_4_y);
		_btnSetPoint = (Button)findViewById(R.id.btn_setting_data_point);
		_btnSetPoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnClick(v.getId());
			}});
		
		_chkWallLayer = (CheckBox)findViewById(R.id.chk_setting_data_foword);
		_btnSaveData = (Button)findViewById(R.id.btn_setting_data_save);
		_btnSaveData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnClick(v.getId());
			}});
		_btnDeleteData = (Button)findViewById(R.id.btn_setting_data_delete);
		_btnDeleteData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnClick(v.getId());
			}});

		_tblOrder = (TableLayout)findViewById(R.id.layout_order_table);

		//-----------------------------------------------
		chgDataOrder(_wdManager.getMaxWallNum());
		
		// Set only after chgDataOrder has built the first table. The laidOut flag in each order
		// spinner's listener also skips that spinner's first callback.
		isInitEnd = true;
			
		// Position 0 is "not select", so the screen opens with the detail panel collapsed.
		_spnData.setSelection(0);
		// Keeps the soft keyboard closed when the screen opens, even though the count field is
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		_listSpn = new ArrayList<Spinner>();
	}

    /**
     * Adds two items, exit and help, each with a system icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // "End" 
        menu.add(0, R.id.id_menu_exit, 0, R.string.setting_menu_item_exit)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        
        // "Help"
        menu.add(0, R.id.id_menu_help, 0, R.string.setting_menu_item_help)
                .setIcon(android.R.drawable.ic_menu_help);
        return true;
    }
    
    /**
     * Exit closes this screen and help opens the help dialog. The method returns true for every
     * item, including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.id_menu_exit:
            	// 終了
            	Log.d(TAG,"onOptionsItemSelected : exit");
            	finish();
                break;
            case R.id.id_menu_help:
            	// help
            	Log.d(TAG,"onOptionsItemSelected : help");
        		openHelpDialog();
                break;
            default:
                break;
        }
        return true;
    }
	
    /**
     * Rebuilds both adapters from the current name list, gives _spnData its new adapter, then
     * builds num rows, each with a label and a spinner preset to the name stored in that order
     * slot. It is called at start, when the count changes, after a save and after a delete.
     */
    private void chgDataOrder(int num) {
    	
    	Log.d(TAG,"chgDataOrder orderNum="+num);
    	
		// A count of 0 or less still builds one row.
		if (num <= 0) {
			num = 1;
		}

    	if (_tblOrder != null) {
    		_tblOrder.removeAllViews();
        	TableRow row;
        	Spinner spinner;
        	TextView text;
    	
    		adapterNew = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_layout);
    		adapterNew.setDropDownViewResource(R.layout.spinner_list_layout);
    		
    		adapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_layout);
    		adapter.setDropDownViewResource(R.layout.spinner_list_layout);
    		adapterNew.add(ADAPTER_NONE);
    		adapterNew.add(ADAPTER_NEW);

    		// A null order list counts as length 0, so no slot gets a preset.
    		String[] listOrder = _wdManager.getWallOrderList();
			int lenOrder = 0;
			if (listOrder != null) {
				lenOrder = listOrder.length;
			}
			String tmpName;
			ArrayList<String> list = _wdManager.getWallNameList();
    		int len = list.size();
    		
    		// Both adapters get the names in the same order; adapterNew already holds the two
    		// sentinels, so its indexes are 2 higher.
    		for (int i=0; i<len; i++) {
    			adapterNew.add(list.get(i));
        		adapter.add(list.get(i));
    		}

    		Log.d(TAG,"adapter str len="+len);
    		_spnData.setAdapter(adapterNew);
    		
            // Drops the previous spinner list and creates a new one sized for num rows.
            if (_listSpn != null) {
            	_listSpn.clear();
            	_listSpn = null;
            }
            if (_listSpn == null) {
            	_listSpn = new ArrayList<Spinner>(num);
            }
            
			for (int i=0; i<num; i++) {
				
				row = new TableRow(getApplicationContext());
				text = (TextView) getLayoutInflater().inflate(R.layout.tbl_text, null);
				text.setText("No."+(i+1));
				spinner = new Spinner(this);
				String id = i + "";
				// This id is replaced at the end of the loop. The slot index is carried by the
				// tag, which the listener reads.
				spinner.setId(i);
				
				// Each row's listener stores the chosen name into that row's order slot and saves
				// the settings at once.
				spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
		            // The first call comes from the spinner's first layout, not from the user.
		            private boolean laidOut = false;
		            public void onItemSelected(AdapterView<?> adapterView,View view,int position,long id){
		               	Log.d(TAG,"onItemSelected isInitEnd="+isInitEnd+" adaview.id="+adapterView.getId()+" view.tag="+view.getTag()+" view.id="+view.getId()+" id="+id);
		               	// The listener writes back only after onCreate has set isInitEnd and the
		               	// spinner has shown its first selection. This stops the selections made
		               	// while the table is built from being saved.
		               	boolean fromUser = laidOut;
		               	// The first callback is the one produced by the spinner's first layout; it
		               	// only sets the flag and saves nothing.
		               	laidOut = true;
		               	if (isInitEnd && fromUser) {
			               	// Because adapter holds no sentinels, the position indexes the name
			               	// list directly.
			               	String data = adapter.getItem(position);
			               	// タグには並び順のインデックスが入っている
			               	_wdManager.setWallOrderList(Integer.parseInt((String) adapterView.getTag()), data);
			               	// Saved on every user change of a slot, with no confirm step.
			               	boolean ret = WallDataManager.saveSetting(_wdManager);
			               	Log.d(TAG,"onItemSelected save end ret="+ret);
		               	}
		            }
		            public void onNothingSelected(AdapterView<?> adapterView){
		            }
		        });
				
				spinner.setAdapter(adapter);
				// Slots within the stored order list are set by a linear name search. Example:
				// names [A, B, C] and order ["C"] set slot 0 to position 2; slot 1, or any slot
				// whose stored name is not found, stays at position 0 and shows A.
				if ( i < lenOrder) {
					tmpName = listOrder[i];
					for (int j=0; j<len; j++) {
						if (list.get(j).equals(tmpName)) {
							Log.i(TAG,"set spinner i="+i+" j="+j+" name="+tmpName+"  cu="+list.get(j));
							spinner.setSelection(j);
							break;
						}
					}
				}
				
				// The id becomes the hash of the index text: "2" hashes to 50 and "10" to 1567.
				// The tag keeps the plain index text "2" or "10".
				spinner.setId(id.hashCode());
				spinner.setTag( id );
				Log.d(TAG,"onI idhash="+id.hashCode());
				row.addView(text);
				row.addView(spinner);
				_tblOrder.addView(row);
				// The spinner is kept in _listSpn in slot order.
				_listSpn.add(spinner);
			}
			Log.d(TAG,"end chgDataOrder");
    	}
    }
 
    /**
     * Maps a position in adapterNew to a panel state. "not select" hides the panel and shrinks it
     * to height 1, "create data" loads a new record from getNewWalData, and any other position
     * loads the entry with that name. The rotation is reset to 0 in every case.
     */
    private void selectDataSpn(int position) {
    	Log.d(TAG,"selectDataSpn position="+position);

    	String name = adapterNew.getItem(position);
    	ViewGroup.LayoutParams params = _lnrDataDetail.getLayoutParams();
    	picRotate = 0;
    	if (name.equals(ADAPTER_NONE)) {
    		_lnrDataDetail.setVisibility(View.INVISIBLE);
    		params.height = 1;   // 0 は不可.
    		_lnrDataDetail.setLayoutParams(params);
    	}
    	else {
    		// Restores the full height that the "not select" case shrank to 1.
    		_lnrDataDetail.setVisibility(View.VISIBLE);
    		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    		_lnrDataDetail.setLayoutParams(params);
    		if (name.equals(ADAPTER_NEW)) {
    			// 新規追加
    			setDataLayout(_wdManager.getNewWalData());
    		}
    		else {
    			// 既存データ変更
    			setDataLayout(_wdManager.getAllWallData(name));
    		}
    	}
    }

    /**
     * Copies a WallData into the detail fields, enables or disables the controls by the record's
     * type, and loads its picture into bitmap and the preview. A null record changes nothing.
     */
    private void setDataLayout(WallData data) {
    	Log.d(TAG,"setDataLayout data="+data);
    	if (data != null) {
			_editDataName.setText(""+data.getName());
			 _chkCamNotUse.setChecked(data.isNotUseCamera());
			_editPoint1x.setText(""+data.getx(0));
			_editPoint1y.setText(""+data.gety(0));
			_editPoint2x.setText(""+data.getx(1));
			_editPoint2y.setText(""+data.gety(1));
			_editPoint3x.setText(""+data.getx(2));
			_editPoint3y.setText(""+data.gety(2));
			_editPoint4x.setText(""+data.getx(3));
			_editPoint4y.setText(""+data.gety(3));
			// A checked box stands for LAYER_CAMERA_DRAW_BACK; saveData maps it back the same way.
			if (data.getWallLayer() == WallData.LAYER_CAMERA_DRAW_BACK ) {
				_chkWallLayer.setChecked(true);
			}
			else {
				_chkWallLayer.setChecked(false);
			}
			// Resource and NONE records are read-only, so every control, including save and
			// delete, is disabled.
			if ((data.getType() == Constant.DATA_TYPE_RESOURCE) || (data.getType() == Constant.DATA_TYPE_NONE)) {
				// 編集不可のデータ
				_editDataName.setEnabled(false);
				_editDataName.setBackgroundColor(Color.GRAY);
				_chkCamNotUse.setEnabled(false);
				_editPoint1x.setEnabled(false);
				_editPoint1y.setEnabled(false);
				_editPoint2x.setEnabled(false);
				_editPoint2y.setEnabled(false);
				_editPoint3x.setEnabled(false);
				_editPoint3y.setEnabled(false);
				_editPoint4x.setEnabled(false);
				_editPoint4y.setEnabled(false);
				_btnFileSelect.setEnabled(false);
				_btnRotateLeft.setEnabled(false);
				_btnRotateRight.setEnabled(false);
				_btnSetPoint.setEnabled(false);
				_chkWallLayer.setEnabled(false);
				_btnSaveData.setEnabled(false);
				_btnDeleteData.setEnabled(false);
			}
			else {
				// Only a new record may be renamed. For an existing entry the name is what
				// changeWallData and the saved file name are keyed on, so it stays fixed.
				if (data.getType() == Constant.DATA_TYPE_NEW_DATA) {
					_editDataName.setEnabled(true);
					_editDataName.setBackgroundColor(Color.WHITE);
				}
				else {
					_editDataName.setEnabled(false);
					_editDataName.setBackgroundColor(Color.GRAY);
				}
				_chkCamNotUse.setEnabled(true);
				_editPoint1x.setEnabled(true);
				_editPoint1y.setEnabled(true);
				_editPoint2x.setEnabled(true);
				_editPoint2y.setEnabled(true);
				_editPoint3x.setEnabled(true);
				_editPoint3y.setEnabled(true);
				_editPoint4x.setEnabled(true);
				_editPoint4y.setEnabled(true);
				_btnFileSelect.setEnabled(true);
				_btnRotateLeft.setEnabled(true);
				_btnRotateRight.setEnabled(true);
				_btnSetPoint.setEnabled(true);
				_chkWallLayer.setEnabled(true);
				_btnSaveData.setEnabled(true);
				_btnDeleteData.setEnabled(true);
			}

			// bitmap 処理
			imageUri = null;
			// Clears the previous entry's picture source so the point screen does not get a stale
			// URI or path.
			imageFile = null;
			// A picture already held by the record is used as is; the cases below run only when it
			// has none.
			bitmap = data.getPicture();
			if ((bitmap == null) && (data.getType() == Constant.DATA_TYPE_RESOURCE)) {
				try {
					// For resource records the file name field holds the resource id as decimal
					// text.
					bitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(data.getFileName()));
				} catch(OutOfMemoryError e) {
					// On an out-of-memory error bitmap stays null, so the preview is hidden below.
					openInfoDialog(getString(R.string.setting_dialog_ttl_name_err),getString(R.string.setting_dialog_msg_data_load_err));
				}
				imageFile = null;
			}
			else if ((bitmap == null) && (data.getType() == Constant.DATA_TYPE_LOCAL_FILE)) {
				try {
					// Local-file records are decoded from the manager's picture folder joined with
					// the stored file name.
					bitmap =  BitmapFactory.decodeFile( _wdManager.getPictureFilePath() + "/" + data.getFileName());
				} catch(OutOfMemoryError e) {
					openInfoDialog(getString(R.string.setting_dialog_ttl_name_err),getString(R.string.setting_dialog_msg_data_load_err));
				}
				// imageFile is set even when the decode failed.
				imageFile = _wdManager.getPictureFilePath() + "/" + data.getFileName();
			}
			Log.i(TAG,"setDataLayout bitmap="+bitmap);
			// The preview is drawn only when a picture is available; otherwise it is hidden.
			if (bitmap != null) {
				drawImageWorkPicture();
			}
			else {
				invisibleImageWorkPicture();
			}
    	}
    }
    
	/**
	 * Dispatches every button of the detail panel by view id; unknown ids do nothing.
	 */
	private void btnClick(int id) {
		switch(id) {
		case R.id.btn_setting_data_name_select:
            // Opens the media-store image picker. The bucketId query parameter is the decimal hash
            // of the camera folder path, built by getBucketId.
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = uri.buildUpon().appendQueryParameter
            		("bucketId", getBucketId(Environment.getExternalStorageDirectory() + "/DCIM/Camera")).build();
            Intent intent = new Intent(Intent.ACTION_PICK,uri);
            // The chosen picture comes back in onActivityResult under REQUEST_ACTION_FILE_SELECT.
            startActivityForResult(intent, Constant.REQUEST_ACTION_FILE_SELECT);
			break;
		case R.id.btn_setting_data_rotate_left:
			// 左に90度回転（左上の点をキーとして）
			if (bitmap != null) {
				// Turning left steps 0 to 270, 270 to 180, 180 to 90 and 90 to 0; for example 0 -
				// 90 is below 0, so 0 + 270 gives 270.
				picRotate = ((picRotate - 90.0f) < 0.0f  ) ? (picRotate + 270.0f) : (picRotate - 90.0f);
				Log.d(TAG,"--- turn left  : "+ picRotate);
				drawImageWorkPicture();
			}
			break;
		case R.id.btn_setting_data_rotate_right:
			// 右に90度回転（左上の点をキーとして）
			if (bitmap != null) {
				// Turning right steps 0 to 90, 90 to 180, 180 to 270 and 270 to 0; for example 270
				// + 90 reaches 360, so 270 - 270 gives 0.
				picRotate = ((picRotate + 90.0f) >= 360.0f) ? (picRotate -270.0f) : (picRotate +90.0f);
				Log.d(TAG,"--- turn right : "+ picRotate);
				drawImageWorkPicture();
			}
			break;
		case R.id.btn_setting_data_point:
			// ４点設定
			if (bitmap != null) {
				// Needs a picture; the results return under REQUEST_ACTION_POINT_SET.
				openSetPointActivity();
			}
			break;
		case R.id.btn_setting_data_save:
			// データ保存
			saveData();
			break;
		case R.id.btn_setting_data_delete:
			deleteData();
			break;
		default:
				break;
		}
	}

	/**
	 * Lower-cases the argument and returns its String.hashCode as decimal text. The caller passes
	 * the path of the camera folder.
	 */
	private String getBucketId(String path) {
		// Example: for the input "Ab", the lower-cased "ab" hashes to 97 * 31 + 98 = 3105, which
		// is returned as "3105".
		return String.valueOf(path.toLowerCase().hashCode());
	}

	/**
	 * Gathers the current points, or -1 for every point right after a new pick, builds the display
	 * corners shifted for the rotation, and starts PointSetActivity with these and the picture
	 * source. Text that does not parse shows an error and stops.
	 */
	private void openSetPointActivity() {
		if (bitmap == null) {
			openInfoDialog(getString(R.string.setting_dialog_ttl_set_point_err),getString(R.string.setting_dialog_msg_set_point_err));
			Log.d(TAG,"bitmap=null");
			return; // なにもしない
		}
		int[] y = new int[4];
		int[] x = new int[4];
		try {
			// Before any points are set for a new picture the fields still hold the previous
			// entry's values, so -1 is sent instead.
			if (!isNotPointSet) {
				x[0] = Integer.parseInt(_editPoint1x.getText().toString());
				y[0] = Integer.parseInt(_editPoint1y.getText().toString());
				x[1] = Integer.parseInt(_editPoint2x.getText().toString());
				y[1] = Integer.parseInt(_editPoint2y.getText().toString());
				x[2] = Integer.parseInt(_editPoint3x.getText().toString());
				y[2] = Integer.parseInt(_editPoint3y.getText().toString());
				x[3] = Integer.parseInt(_editPoint4x.getText().toString());
				y[3] = Integer.parseInt(_editPoint4y.getText().toString());
			}
			else {
				y[0] = -1;
				x[0] = -1;
				y[1] = -1;
				x[1] = -1;
				y[2] = -1;
				x[2] = -1;
				y[3] = -1;
				x[3] = -1;
			}
		} catch(NumberFormatException e) {
			// Any field that is empty or not a whole number ends up here.
			openInfoDialog(getString(R.string.setting_dialog_ttl_set_point_err),getString(R.string.setting_dialog_msg_set_point_err2));
			Log.d(TAG,"x y NumberFormatException");
			return;
		} catch(Exception e) {
			openInfoDialog(getString(R.string.setting_dialog_ttl_set_point_err),getString(R.string.setting_dialog_msg_set_point_err2));
			Log.d(TAG,"x y exception");
			return;
		}
		
		// Holds the four display corners as x,y pairs, in the order top-left, top-right,
		// bottom-right, bottom-left, starting at an offset chosen by the rotation and wrapping at
		// 8. Example for 90 degrees with width W and height H: index 6 takes (0,0), then it wraps,
		// giving [W,0, W,H, 0,H, 0,0].
		float[] dispXY = new float[8];
		/*******************************************************/
		// 矩形仕様 ０−１−２−３　の四点に回転しても固定（左上を０とするのみ）
		int index = 0;
		// Exact float comparison works because the rotate buttons only ever add or subtract 90 or
		// 270 from 0.
		if (picRotate == 90.0f) index = 6;
		else if (picRotate == 180.0f) index = 4;
		else if (picRotate == 270.0f) index = 2;
		dispXY[index++] = 0;
		dispXY[index++] = 0;
		// Wraps the write index back to the start of the array after the last pair.
		if (index >= 8) index = 0;
		dispXY[index++] = displayWidth;
		dispXY[index++] = 0;
		if (index >= 8) index = 0;
		dispXY[index++] = displayWidth;
		dispXY[index++] = displayHeight;
		if (index >= 8) index = 0;
		dispXY[index++] = 0;
		dispXY[index++] = displayHeight;
		
		// Sends both picture sources, of which at most one is set by the current flow, along with
		// the display size, corners, current points and rotation.
		Intent intent = new Intent(getApplicationContext(),PointSetActivity.class);
		intent.putExtra(Constant.DATA_PICTURE,imageUri);
		intent.putExtra(Constant.DATA_PICTURE_FILE,imageFile);
		intent.putExtra(Constant.DATA_DISPLAY_ROUND,dispXY);
		intent.putExtra(Constant.DATA_DISPLAY_X,displayWidth);
		intent.putExtra(Constant.DATA_DISPLAY_Y,displayHeight);
		intent.putExtra(Constant.DATA_POINT_X,x);
		intent.putExtra(Constant.DATA_POINT_Y,y);
		intent.putExtra(Constant.DATA_ROTATE,picRotate);
		startActivityForResult(intent,Constant.REQUEST_ACTION_POINT_SET);
 	}
	
	/**
	 * Checks, in order, that storage is mounted, the picture folder exists or can be made, and the
	 * name is non-empty, not the default and free of ',', '~' and '='. It then checks for a clash
	 * with an existing name and reads the points, and saves the rotated picture and the record.
	 * Each failed check shows its own dialog and stops.
	 */
	private void saveData() {
		// 壁紙データの保存
		boolean chk = true;
		boolean isChgData = false;
		// When storage is not mounted only the dialog is shown and nothing is written.
		if (!MyUtiles.chkSdMount()) {
			openInfoDialog(getString(R.string.setting_dialog_ttl_save_error),getString(R.string.setting_dialog_msg_sd_mount_err));
		}
		else {
			File path = new File( _wdManager.getPictureFilePath());
			if(!path.isDirectory()){
				// Only the last level is created; if the parent folder is missing, mkdir fails and
				// the error dialog is shown.
				if (!path.mkdir()) {
					openInfoDialog(getString(R.string.setting_dialog_ttl_save_error),getString(R.string.setting_dialog_msg_sd_create_err));
					return;
				}
			}
			String name = _editDataName.getText().toString();
			if ((name == null) || (name.length() == 0)) {
				openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_null_name));
				return;
			}
			else if (name.equals(WallDataManager.DEFAULT_NEW_DATA_NAME)) {
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.setting_dlg_save_err_msg_def_name_pre));
				sb.append(" \"").append(name).append("\" ");
				sb.append(getString(R.string.setting_dlg_save_err_msg_def_name_post));
				openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err), sb.toString());
				return;
			}
			Log.d(TAG,"saveData name(1) ret="+chk);
			// A name holding any of these three characters is rejected.
			if ((name.indexOf(',')!=-1)
					||(name.indexOf('~')!=-1)
					||(name.indexOf('=')!=-1)) {
				openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_invalide_value));
				return;
			}
			//-------------------------------
			Log.d(TAG,"saveData name(2) ret="+chk);
			//-------------------------------
			// 同じ名前のチェック
			//-------------------------------
			ArrayList<String> nameArray = _wdManager.getWallNameList();
			int len = nameArray.size();
			// A matching name marks the save as a change of that entry. On "create data" (position
			// 1) a match is a duplicate and is rejected; for an existing entry the name field is
			// locked, so it matches itself.
			for (int i=0; i<len; i++) {
				if (nameArray.get(i).equals(name)) {
					isChgData = true;
					if (_spnData.getSelectedItemPosition() == 1) {
						openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_duplicate_value));
						return;
					}
					break;
				}
			}
			int[] y = new int[4];
			int[] x = new int[4];
			// With the camera unused, all eight coordinates are stored as -1 and the fields are
			// ignored.
			if (_chkCamNotUse.isChecked()) {
				for (int i=0; i<4; i++) {
					y[i] = -1;
					x[i] = -1;
				}
			}
			else {

				try {
					x[0] = Integer.parseInt(_editPoint1x.getText().toString());
					y[0] = Integer.parseInt(_editPoint1y.getText().toString());
					x[1] = Integer.parseInt(_editPoint2x.getText().toString());
					y[1] = Integer.parseInt(_editPoint2y.getText().toString());
					x[2] = Integer.parseInt(_editPoint3x.getText().toString());
					y[2] = Integer.parseInt(_editPoint3y.getText().toString());
					x[3] = Integer.parseInt(_editPoint4x.getText().toString());
					y[3] = Integer.parseInt(_editPoint4y.getText().toString());
				} catch(NumberFormatException  e) {
					Log.d(TAG,"saveData point(1) err");
					openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_point_err1));
					return;
				} catch(NullPointerException  e) {
					Log.d(TAG,"saveData point(2) err");
					openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_point_err2));
					return;
				}
				// With the camera used, a fourth point of (-1,-1) is rejected.
				if ((x[3] == -1) && (y[3] == -1)) {
					openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_point_err3));
					return;
				}
			}
			Bitmap b;
			try {
				// rotateBitmap turns the full-size picture. A null bitmap throws inside it and
				// lands in this catch.
				b = rotateBitmap(bitmap,picRotate);
			} catch(Exception e) {
				openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_bitmap_null));
				return;
			}
			float[] scale = new float[2];
			if (b != null) {
				// Scale maps picture pixels to display pixels. Example: a 960x1600 rotated picture
				// on a 480x800 display gives 0.5 and 0.5.
				scale[0] = (float)displayWidth / b.getWidth();
				scale[1] = (float)displayHeight / b.getHeight();
				boolean notUseCamera = _chkCamNotUse.isChecked();
				int wallLayer ;
				if (_chkWallLayer.isChecked()) {
					wallLayer = WallData.LAYER_CAMERA_DRAW_BACK;
				}
				else {
					wallLayer = WallData.LAYER_CAMERA_DRAW_FRONT;
				}

				// ここで画像の保存
				String filename = "";
				if (chk) {
					// The file name is the decimal hash of the entry name, so a name always maps
					// to the same file, and changing an entry overwrites its picture. Example: "A"
					// gives "65.png".
					filename = "" + name.hashCode() + ".png";
					Log.d(TAG,"saveData file name="+filename+" w="+b.getWidth()+" h="+b.getHeight());

					// Written as PNG at quality 100 into the manager's picture folder.
					chk = MyUtiles.writePictureData(b, Bitmap.CompressFormat.PNG ,  _wdManager.getPictureFilePath() + "/" + filename, 100);
					Log.d(TAG,"saveData save image ret="+chk+" file="+_wdManager.getPictureFilePath()+"/"+filename);
				}
				if (!chk) {
					openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_pic_save_err));
					return;
				}

				if (chk) {
					// Starts from a clean record from the manager; every field the save needs is
					// set below.
					WallData wdNew = _wdManager.getClearWalData();
					wdNew.setType(Constant.DATA_TYPE_LOCAL_FILE);
					wdNew.setName(name);
					wdNew.setx(x);
					wdNew.sety(y);
					wdNew.setScale(scale);
					wdNew.setNotUseCamera(notUseCamera);
					wdNew.setWallLayer(wallLayer);
					wdNew.setFileName(filename);

					// An existing name is replaced through changeWallData, a new one is added
					// through addWallData; either returns false on failure.
					if (isChgData) {
						chk = _wdManager.changeWallData(name,wdNew);
					}
					else {
						chk = _wdManager.addWallData(name,wdNew);
					}
					if (chk) {
						try {
							Log.e(TAG, "   onAsaveData bef save before GC");
							System.gc();
							Log.e(TAG, "   onAsaveData bef save after GC");
						} catch (Exception e) {
							Log.e(TAG, "   onAsaveData bef save GC error: "+e.getMessage());
						}
						Log.d(TAG,"saveData add aaa");
						// The settings file is written before the order table is rebuilt, so the
						// new or changed entry is stored even if the rebuild is cut short.
						WallDataManager.saveSetting(_wdManager); // セッティングファイルの保存
						Log.d(TAG,"saveData add bbb");
						// Rebuilds the adapters and order table so a new name appears in both
						// lists.
						chgDataOrder(_wdManager.getMaxWallNum());
						openInfoDialog(getString(R.string.setting_dialog_ttl_save_success),getString(R.string.setting_dialog_msg_save_success));
						// The working picture is dropped after a save, so rotate and point buttons
						// do nothing until an entry is selected again or a new picture is picked.
						bitmap = null;
					}
					else {
						Log.d(TAG,"saveData add err");
						openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_data_save_err));
						return;
					}

				} else {
					openInfoDialog(getString(R.string.setting_dialog_ttl_save_error),getString(R.string.setting_dialog_msg_save_error2));
					Log.d(TAG,"saveData check err");
					return;
				}
			}
			else {
				// Reached when rotateBitmap returns null, that is, when creating the rotated copy
				// threw.
				openInfoDialog(getString(R.string.setting_dlg_save_err_ttl_err),getString(R.string.setting_dlg_save_err_msg_bitmap_size));
				return;
			}
		}
	}
	
	/**
	 * Deletes the entry named in the name field, not the one in the spinner; an empty name does
	 * nothing. An unknown name shows an error dialog, and a successful delete saves the settings
	 * and rebuilds both lists.
	 */
	private void deleteData() {
		Log.e(TAG,"++++++++ deleteData");
		String name = _editDataName.getText().toString();
		if ((name != null) && (name.length() != 0)) {
			if (_wdManager.haveWallData(name)) {
				Log.e(TAG,"++++++++ deleteData name="+name);
				boolean ret = _wdManager.deleteWallDat(name);
				Log.e(TAG,"++++++++ deleteData ret="+ret);
				if (ret) {
					// 正常に１件削除された
					openInfoDialog(getString(R.string.setting_dialog_ttl_delete_data),getString(R.string.setting_dialog_msg_delete_data));
					WallDataManager.saveSetting(_wdManager); // セッティングファイルの保存
					// Moves the data spinner to "create data" before the adapters are rebuilt
					// without the deleted name.
					_spnData.setSelection(1);
					chgDataOrder(_wdManager.getMaxWallNum());
				}
				else {
					openInfoDialog(getString(R.string.setting_dialog_ttl_delete_data_err),getString(R.string.setting_dialog_msg_delete_data_err));
				}
			}
			else {
				// 存在しない名前。
				// "MyData" or 存在しない壁紙データ
				openInfoDialog(getString(R.string.setting_dialog_ttl_delete_not_have_err),getString(R.string.setting_dialog_msg_delete_not_have_err));
			}
		}
	}
	
	/**
	 * Takes results from the gallery picker and the point screen; other request codes, cancelled
	 * results and missing intents leave the screen as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		  super.onActivityResult(requestCode, resultCode, returnedIntent);
		  Log.d(TAG,"onActivityResult requestCode="+requestCode+"  resultCode="+resultCode);
		  switch (requestCode) {
		    case Constant.REQUEST_ACTION_FILE_SELECT:
		      if (returnedIntent != null && resultCode==Activity.RESULT_OK) {
		        Uri imageUri = returnedIntent.getData();
		        // The field holds the decoded text form of the URI, which is passed to the point
		        // screen as Constant.DATA_PICTURE. The local `imageUri` shadows it within this block.
		        this.imageUri = Uri.decode(imageUri.toString());
		        Log.e(TAG, "   onActivityResult imageUri=" + this.imageUri);
		        try {
		        	Log.e(TAG, "   onActivityResult before sleep");
		        	// Blocks the UI thread for 1.2 seconds and then asks for a garbage collection
		        	// before decoding.
		        	Thread.sleep(1200);
		        	Log.e(TAG, "   onActivityResult after sleep");
		        } catch (InterruptedException e1) {
		        	e1.printStackTrace();
		        }
		        try {
		        	Log.e(TAG, "   onActivityResult before GC");
		        	System.gc();
		        	Log.e(TAG, "   onActivityResult after GC");
		        } catch (Exception e1) {
		        	Log.e(TAG, "   onActivityResult GC error: " + e1.getMessage());
		        }
		        // loadBitmap replaces bitmap; null means the picture could not be opened or
		        // decoded.
		        loadBitmap(imageUri);
		        if (bitmap == null) {
		        	invisibleImageWorkPicture();
		        	openInfoDialog(getString(R.string.setting_dialog_ttl_save_error),getString(R.string.setting_dialog_msg_file_load_err));
		        }
		        else {
		        	Log.d(TAG,"  bitmap w="+bitmap.getWidth()+" h="+bitmap.getHeight());
		        	Log.d(TAG,"  imageUri="+this.imageUri+" scheme="+imageUri.toString());
		            picRotate = 0;
		            // A new picture starts unrotated and with its points marked as not set.
		            isNotPointSet = true;
			        drawImageWorkPicture();
		        }
		      }
		      break;
		    case Constant.REQUEST_ACTION_POINT_SET:
		      if (returnedIntent != null && resultCode==Activity.RESULT_OK) {
		        Log.d(TAG,"REQUEST_ACTION_POINT_SET  ");
		        // Later point-screen openings send the field values again.
		        isNotPointSet = false;
				if (resultCode== Activity.RESULT_OK) {
		        	Bundle extra = returnedIntent.getExtras();
		        	try {
		        		// If an extra is missing, the resulting NullPointerException is logged and
		        		// the fields keep their old values.
		        		int[] x = extra.getIntArray(Constant.DATA_POINT_X);
		        		int[] y = extra.getIntArray(Constant.DATA_POINT_Y);
		        		_editPoint1x.setText(""+x[0]);
		        		_editPoint1y.setText(""+y[0]);
		        		_editPoint2x.setText(""+x[1]);
		        		_editPoint2y.setText(""+y[1]);
		        		_editPoint3x.setText(""+x[2]);
		        		_editPoint3y.setText(""+y[2]);
		        		_editPoint4x.setText(""+x[3]);
		        		_editPoint4y.setText(""+y[3]);
		        	} catch(NullPointerException e) {
		        		Log.e(TAG,"NullPointerException :"+e.getMessage());
		        	}
		        	// Redraws the preview so the green area follows the new points.
		        	drawImageWorkPicture();
		        }
		      }
		      break;
		  } 
	}
	
	/**
	 * Decodes the picture in two passes: getImageInfo reads only its size, then the pixels are
	 * decoded with a subsample factor so the result is near the display size. Example: 2000x3000
	 * on a 480x800 display gives 2000/480+1 = 5 and 3000/800+1 = 4, so inSampleSize is 4. If
	 * neither side reaches the display size, no factor is set.
	 */
	private void loadBitmap(Uri uri) {
		bitmap = null;
		BitmapFactory.Options options = getImageInfo(uri);
		
		if (options == null) {
			Log.d(TAG,"  loadBitmap  BitmapFactory.Options options=null");
		} else {
			int scaleW = 0;
			int scaleH = 0;
			if ((options.outWidth >= displayWidth) || (options.outHeight >= displayHeight)) {
				scaleW = options.outWidth / displayWidth + 1;
				scaleH = options.outHeight / displayHeight + 1;

				options.inSampleSize = Math.min(scaleW, scaleH);
			}
			// Must be cleared, or the decoder would again return only the size and no pixels.
			options.inJustDecodeBounds = false;

			InputStream input = null;

			try {
				// A new stream is needed because getImageInfo read and closed its own.
				input = this.getContentResolver().openInputStream(uri);

				// 読み込みに成功するまで最大5回試す
				int count = 0;
				// Each OutOfMemoryError is followed by a 500 ms pause, and the next attempt reads
				// the picture from a newly opened stream. `count` is advanced in `finally`, so
				// attempts that end in OutOfMemoryError also count toward the limit of 5.
				do {
					try {
						// Up to five attempts; a successful decode ends the loop at once.
						bitmap = BitmapFactory.decodeStream(input, null, options);
						Log.d(TAG, " loadBitmap Bitmap.createBitmap : count=" + count
								+ " bitmap=" + bitmap);
						if (bitmap != null) {
							break;
						}
					} catch (OutOfMemoryError e) {
						Log.d(TAG, " loadBitmap Bitmap.createBitmap : OutOfMemoryError : count=" + count);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// The stream the failed decode partly read is closed and replaced by a new
						// one from the start of the picture.
						input.close();
						input = this.getContentResolver().openInputStream(uri);
					} finally {
						count++;
					}
				} while (count < 5);

				if (bitmap == null) {
					Log.d(TAG, "loadBitmap bitmap=null 2 w=" + displayWidth + " h=" + displayHeight);
				}
			} catch (IOException e) {
			} finally {
				// The last open stream is closed whether decoding succeeded, failed or threw.
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						// close error nothing to do
					}
				}
			}
		}
		
	}
	
	/**
	 * Reads only the picture's dimensions into outWidth/outHeight without decoding any pixels.
	 * Returns null when `uri` is null or the stream cannot be opened, and loadBitmap then leaves
	 * `bitmap` null.
	 */
	private BitmapFactory.Options getImageInfo(Uri uri) {

		InputStream input = null;
		BitmapFactory.Options opt = null;

		if (uri != null) {
			try {
				input = this.getContentResolver().openInputStream(uri);
				opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;

				// The return value is ignored; the decoder only fills opt.outWidth and outHeight,
				// and sets both to -1 when the data cannot be decoded, so loadBitmap applies no
				// subsampling and the decode returns null.
				BitmapFactory.decodeStream(input, null, opt);
			} catch (FileNotFoundException e) {
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return opt;
	}
	
	/**
	 * Hides the preview but keeps its layout space.
	 */
	private void invisibleImageWorkPicture() {
		_imgWorkPic.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * Builds the 200-pixel-wide preview. The rotated picture is scaled to 200 x h, where h keeps
	 * the display's aspect. The point fields are mapped into that space, and the area enclosed by
	 * the four points, taken as top-left, top-right, bottom-right and bottom-left, is painted
	 * green. bitmap must not be null.
	 */
	private void drawImageWorkPicture() {
		int wTmp,hTmp;
		// At 90 or 270 degrees the width and height trade places.
		if ((picRotate % 180.0f) == 0.0f) {
			wTmp = bitmap.getWidth();
			hTmp = bitmap.getHeight();
		}
		else {
			wTmp = bitmap.getHeight();
			hTmp = bitmap.getWidth();
		}
		// 表示幅は200固定
		float wRate = 200.0f / wTmp;
		// Only used in the log line below.
		int height = (int)(hTmp * wRate + 0.5);
		Log.d(TAG,"  new w=200 h="+height+" w rate="+wRate);

		// Example: a 480x800 display gives h = 800 * 200 / 480 = 333.3; a 1000x2000 picture at 0
		// degrees then gets wRate 0.2 and hRate 0.1667, a 200x333 preview whatever the picture's
		// own aspect.
		float h = displayHeight * (200.0f / displayWidth);
		float hRate = h / hTmp;
		
		Log.d(TAG,"BBB wRate="+wRate+" hRate="+hRate+" h="+h+" wTmp="+wTmp+" hTmp="+hTmp);
		Matrix matrix = new Matrix();
		// Rotating before scaling makes wRate and hRate act on the rotated width and height.
		matrix.preRotate(picRotate);
		matrix.postScale(wRate, hRate);
		Bitmap b = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(), matrix,true);
		// wr and hr map display coordinates, the ones the points are stored in, to preview pixels;
		// with a 480x800 display both are about 0.4167.
		float wr = 200.0f / displayWidth;
		float hr = h / displayHeight;
		Log.e(TAG,"CCC b w="+b.getWidth()+" h="+b.getHeight()+" wr="+wr+" hr="+hr);
		try {
			// Number of preview rows to scan.
			int hh = (int)(h+0.5);
			
			int[][] xy = new int[4][];
			int i,j;
			for (i = 0; i < 4; i ++){     // 第一維の要素数は配列生成を宣言
				xy[i] = new int[2];
			}
			// A field that is not a whole number throws here; the catch below skips the green
			// fill, and the plain preview is still shown.
			xy[0][0] = (int) (Integer.parseInt(_editPoint1x.getText().toString()) * wr);
			xy[0][1] = (int) (Integer.parseInt(_editPoint1y.getText().toString()) * hr);
			xy[1][0] = (int) (Integer.parseInt(_editPoint2x.getText().toString()) * wr);
			xy[1][1] = (int) (Integer.parseInt(_editPoint2y.getText().toString()) * hr);
			xy[2][0] = (int) (Integer.parseInt(_editPoint3x.getText().toString()) * wr);
			xy[2][1] = (int) (Integer.parseInt(_editPoint3y.getText().toString()) * hr);
			xy[3][0] = (int) (Integer.parseInt(_editPoint4x.getText().toString()) * wr);
			xy[3][1] = (int) (Integer.parseInt(_editPoint4y.getText().toString()) * hr);
			
			// Bounding box of the four points; pixels outside it are never painted.
			int minX = Math.min(xy[0][0],xy[3][0]);
			int minY = Math.min(xy[0][1],xy[1][1]);
			int maxX = Math.max(xy[1][0],xy[2][0]);
			int maxY = Math.max(xy[3][1],xy[2][1]);
			
			// Axis-aligned rectangle between the innermost edges; pixels inside it are painted
			// without the line tests.
			Rect inner = new Rect(Math.max(xy[0][0],xy[3][0]),
								  Math.max(xy[0][1],xy[1][1]),
								  Math.min(xy[1][0],xy[2][0]),
								  Math.min(xy[3][1],xy[2][1]));
			
			Log.d(TAG,"DDD minX="+minX+" minY="+minY+" maxX="+maxX+" maxY="+maxY);
			Log.d(TAG,"DDD rect l="+inner.left+" t="+inner.top+" r="+inner.right+" b="+inner.bottom);
			
			// Each edge becomes a line y = a*x + b through its two points: top from 0 to 1, bottom
			// from 3 to 2, left from 0 to 3, right from 1 to 2. Example: top points (0,0) and
			// (100,10) give ta = 0.1 and tb = 0. Equal x values give an infinite or NaN result in
			// float, not an exception.
			float ta = (float)(xy[1][1]-xy[0][1])/(float)(xy[1][0]-xy[0][0]);
			float tb = (float)((xy[1][0]*xy[0][1])-(xy[0][0]*xy[1][1]))/(float)(xy[1][0]-xy[0][0]);
			float ba = (float)(xy[2][1]-xy[3][1])/(float)(xy[2][0]-xy[3][0]);
			float bb = (float)((xy[2][0]*xy[3][1])-(xy[3][0]*xy[2][1]))/(float)(xy[2][0]-xy[3][0]);
			float la = (float)(xy[3][1]-xy[0][1])/(float)(xy[3][0]-xy[0][0]);
			float lb = (float)((xy[3][0]*xy[0][1])-(xy[0][0]*xy[3][1]))/(float)(xy[3][0]-xy[0][0]);
			float ra = (float)(xy[2][1]-xy[1][1])/(float)(xy[2][0]-xy[1][0]);
			float rb = (float)((xy[2][0]*xy[1][1])-(xy[1][0]*xy[2][1]))/(float)(xy[2][0]-xy[1][0]);
			Log.e(TAG," EEE 00="+xy[0][0]+" 01="+xy[0][1]);
			Log.e(TAG," EEE 10="+xy[1][0]+" 11="+xy[1][1]);
			Log.e(TAG," EEE 20="+xy[2][0]+" 21="+xy[2][1]);
			Log.e(TAG," EEE 30="+xy[3][0]+" 31="+xy[3][1]);
			Log.e(TAG," FFF ta="+ta+" tb="+tb);
			Log.e(TAG," FFF ba="+ba+" bb="+bb);
			Log.e(TAG," FFF la="+la+" lb="+lb);
			Log.e(TAG," FFF ra="+ra+" rb="+rb);
			
			// 四点で囲まれた範囲を緑で塗る
			for (j=0; j<hh; j++) {
				for (i=0; i<200; i++) {
					if ((j >= minY) && (j <= maxY) && (i >= minX) && (i <= maxX)) {
						if (inner.contains(i,j)) {
							b.setPixel(i,j,Color.GREEN);
						}
						else {
							float tmpE;
							// A pixel is painted when it lies on or below the top line, on or
							// above the bottom line, and on or between the left and right lines.
							// Each test is written as a negated comparison, so a NaN bound lets
							// the pixel pass.
							tmpE = ta*i + tb;
							if (!(j < tmpE)) {
								tmpE = ba*i + bb;
								if (!(j > tmpE)) {
									tmpE = (j - lb) / la;
									if (!(i < tmpE)) {
										tmpE = (j - rb) / ra;
										if (!(i > tmpE)) {
											b.setPixel(i,j,Color.GREEN);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {}

		// The preview is shown even when the green fill was skipped.
		_imgWorkPic.setVisibility(View.VISIBLE);
		_imgWorkPic.setImageBitmap(b);
		ViewGroup.LayoutParams params = _imgWorkPic.getLayoutParams();
		// The size is written into the current layout params object; the width is 200 and the
		// height is h rounded.
		params.width = 200;
		params.height = (int)(h+0.5);
	}

	/**
	 * Returns a full-size copy of src turned by rotateDegree, or null if creating it throws. A
	 * null src throws before the try, and saveData catches that. It also makes the preview
	 * visible.
	 */
	private Bitmap rotateBitmap( Bitmap src, float rotateDegree) 
	{
		int wTmp, hTmp;
		if ((rotateDegree % 180.0f) == 0.0f) {
			wTmp = src.getWidth();
			hTmp = src.getHeight();
		}
		else {
			wTmp = src.getHeight();
			hTmp = src.getWidth();
		}

		// wRate and height are only logged; the returned picture is not scaled.
		float wRate = 200.0f / wTmp;
		int height = (int)(hTmp * wRate + 0.5);
		Log.d(TAG,"  new w=200 h="+height+" w rate="+wRate);

		Matrix matrix = new Matrix();
		matrix.postRotate(rotateDegree);

		_imgWorkPic.setVisibility(View.VISIBLE);

		try {
			Log.e(TAG, "   rotateBitmap bef save before GC");
			System.gc();
			Log.e(TAG, "   rotateBitmap bef save after GC");
		} catch (Exception e) {
			Log.e(TAG, "   rotateBitmap bef save GC error: "+e.getMessage());
		}
		try {
			// Filtering is on, and the copy's width and height trade places at 90 and 270 degrees.
			return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight() , matrix, true);
		} catch(Exception e) {
			return null;
		}
	}
	
	//------------------------------------------------------------
	//　ヘルプ表示（メニュー）
	//------------------------------------------------------------
	private void openHelpDialog() {
		// Opens the help dialog, which back or an outside touch can close.
		Log.e(TAG,"openHelpDialog");
		HelpDialog helpDialog = new HelpDialog(this,this);
		helpDialog.setTitle(R.string.setting_menu_dlg_ttl);
		helpDialog.setCancelable(true);
		helpDialog.show();
	}
		
	/**
	 * Shows a title, a message and a single OK button; the button has no listener, so it only
	 * dismisses the dialog.
	 */
	private void openInfoDialog(String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton( "OK" , null );
		dialog.create().show();
	}
}
