/*
 * An activity that shows one help page, picked by the mode extra that HelpDialog sends. It then
 * sets the height of the page's main layout to the display height minus a fixed margin. The close
 * button and the exit item in the options menu both finish the activity.
 */
package com.sollaza.android.livelivewallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sollaza.android.livelivewallpaper.data.Constant;

public class HelpView extends Activity {
    private static final String TAG = HelpView.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //解析
        int mode = 0;
        Bundle bundle = getIntent().getExtras();
        // A missing key falls back to HELP_MODE_0. A mode that matches none of the three branches
        // leaves no content view set.
        mode = bundle.getInt(Constant.KEY_HELP_MODE, Constant.HELP_MODE_0);

        if(mode==Constant.HELP_MODE_0) {
            setContentView(R.layout.layout_help_home);
        }

        else if( mode == Constant.HELP_MODE_1 ) {
            setContentView(R.layout.layout_help_data);
        }
        else if( mode == Constant.HELP_MODE_2 ) {
            setContentView(R.layout.layout_help_disp);
        }

        //画面の高さを設定する
        ViewGroup.LayoutParams params = findViewById(R.id.help_main_layout).getLayoutParams();
        WindowManager wm =(WindowManager) this.getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display display =wm.getDefaultDisplay();
        int display_height = display.getHeight();
        Log.i(TAG,	"params.height="	+ params.height + " displayHeight="	+ display_height);

        // Subtracts 229 pixels in total, so a display 1280 pixels high gives the layout a height
        // of 1051.
        params.height = display_height - (29 + 200);
        // The params object is handed back through setLayoutParams so the view lays itself out
        // again with the new height.
        findViewById(R.id.help_main_layout).setLayoutParams(params);
        Log.i(TAG,	"params.height="	+ params.height + " displayHeight="	+ display_height);


        //ボタン 設定
        findViewById(R.id.btn_help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


// ----    option menu   ----+


    // オプションメニュー 表示時に呼ばれる
    @Override
    public  boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Group 0, order 0. onOptionsItemSelected matches this id and finishes the activity.
        menu.add(0,	R.id.id_menu_exit,	0, R.string.setting_menu_item_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;//表示する場合 true
    }

    // オプションメニュー 選択時に呼ばれる
    /** Called when an options item is clicked. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_menu_exit: //終了
                finish(); // このActivityを終了します。
                break;
        } //-switch
        // Returns true for every item, even ones with other ids, so every selection counts as
        // handled here.
        return true;
    }
// ----    option menu   ----*
}
