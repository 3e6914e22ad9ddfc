/*
 * A dialog with three help-topic buttons and a close button. Each topic button starts HelpView
 * from the stored activity and puts a mode number in the intent extras. Starting HelpView does not
 * dismiss the dialog; only the close button does.
 */
package com.sollaza.android.livelivewallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sollaza.android.livelivewallpaper.data.Constant;

public class HelpDialog extends Dialog {
    /**
     * Used as the context of the intent and as the caller of startActivity, so HelpView runs as a
     * normal activity and not from the dialog's context.
     */
    private Activity activity = null;
    //コンストラクター
    public HelpDialog(Context context , Activity activity ){
        super(context);
        this.activity = activity;
    }
    // 一度だけ呼び出される
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog);//レイアウトを指定
        setTitle( R.string.setting_menu_dlg_ttl );
        //ボタン 設定

        //  ホーム (概要)
        findViewById(R.id.btn_help_dlg_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelpView(Constant.HELP_MODE_0);
            }
        });
        //  入力装置
        findViewById(R.id.btn_help_dlg_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelpView(Constant.HELP_MODE_1);
            }
        });
        //  表示
        findViewById(R.id.btn_help_dlg_disp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelpView(Constant.HELP_MODE_2);
            }
        });

        //  閉じる
        findViewById(R.id.btn_help_dlg_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    //--------------
    //      ヘルプ
    //--------------
    private void openHelpView( int aMode ) {
        Intent intent = new Intent(activity, HelpView.class);
        // HelpView reads this key in onCreate to pick which of its three help layouts to show.
        intent.putExtra(Constant.KEY_HELP_MODE, aMode);
        activity.startActivity(intent);
    }

}
