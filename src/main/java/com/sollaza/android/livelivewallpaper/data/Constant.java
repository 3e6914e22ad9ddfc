/*
 * Compile-time constants for the live wallpaper data package: debug switches, integer request and
 * action codes, string keys, data type codes, the keys for one picture's stored fields, a toast
 * duration and help mode values. The class holds no state or methods, so other code reads these
 * values directly.
 */
package com.sollaza.android.livelivewallpaper.data;

/**
 * 定数定義クラス
 */
public class Constant {
    
    /**
     * Master debug switch: each DEBUG_ flag below is ANDed with it, so setting this to false turns
     * every one of them off.
     */
    public final static boolean DEBUG__ = true;
	public final static boolean DEBUG_PARAMS = DEBUG__ && true;
	public final static boolean DEBUG_HELP = DEBUG__ && true;
	public final static boolean DEBUG_OFFSET = DEBUG__ && true;
	public final static boolean DEBUG_CAMERA = DEBUG__ && true;
	public final static boolean DEBUG_SETTING = DEBUG__ && true;
    
    /**
     * The two request codes differ (0x0101 and 0x0102), so code comparing against them can tell
     * the two requests apart.
     */
    public final static int REQUEST_ACTION_FILE_SELECT = 0x0101;
    public final static int REQUEST_ACTION_POINT_SET = 0x0102;
    public final static int ACTION_DISPLAY_LAUNCH_FAILURE = 0x0001;
    
    public final static String KEY_NUM_4_DESIRE = "num-bigger"; //for number +4 mode
    public final static String KEY_DATA_ORDER = "data-order"; //for data order
    public final static String KEY_HELP_MODE = "help-mode"; //for help-mode 
    public final static String KEY_NAME_LIST = "name-list"; //for data name 

    public final static int DATA_TYPE_RESOURCE = 0x00000000;
    public final static int DATA_TYPE_LOCAL_FILE = 0x00000001;
    public final static int DATA_TYPE_NONE = 0x00000002;
    /**
     * The other type codes are the non-negative 0, 1 and 2, so -1 cannot equal any of them.
     */
    public final static int DATA_TYPE_NEW_DATA = -1;
    public final static String DATA_PICTURE = "data_picture";
    public final static String DATA_PICTURE_FILE = "data_picture_file";
    public final static String DATA_WIDTH = "data_width";
    public final static String DATA_HEIGHT = "data_height";
    public final static String DATA_ROTATE = "data_rotate";
    public final static String DATA_DISPLAY_X = "data_disp_x";
    public final static String DATA_DISPLAY_Y = "data_disp_y";
    public final static String DATA_DISPLAY_ROUND = "data_disp_rnd";
    public final static String DATA_POINT_X = "data_x";
    public final static String DATA_POINT_Y = "data_y";

    public final static int POSITION_TOAST_DURATION = 3000;
    
    // help mode type
    public final static int HELP_MODE_0 = 0x00000000;
    public final static int HELP_MODE_1 =  0x00000001;
    public final static int HELP_MODE_2 =  0x00000002;

}
