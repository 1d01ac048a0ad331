/*
 * Confirms leaving the app and reports the choice through the general callback held by
 * AccountManager. Returning to the game reports onFailure(null); exiting clears the user session
 * and then reports onSuccess(null). It reuses the shared text-dialog layout, showing the second
 * button row and the exit tip.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

class ExitAppDialog extends NoticeDialogBase implements View.OnClickListener {
    public ExitAppDialog(Context context) {
        super(context);
    }

    /**
     * Back is ignored, so the dialog can only be left through one of its two buttons.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    public void onClick(View v) {
        // The dialog is cancelled first for any click, before a callback runs.
        cancel();
        if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_cancel_2")) {//返回游戏
            AccountManager.getInstance().getGeneralCallback().onFailure(null);
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_ok_2")) {//退出
            // The session is cleared before onSuccess, so the callback already sees the logged-out
            // state.
            AccountManager.getInstance().clearUserSession();
            AccountManager.getInstance().getGeneralCallback().onSuccess(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_txt_dialog"));
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_ok_2")).setOnClickListener(this);
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_cancel_2")).setOnClickListener(this);
        // The layout has two button rows; only the second, whose buttons are wired above, is
        // shown.
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_layout")).setVisibility(View.GONE);
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_layout_2")).setVisibility(View.VISIBLE);

        TextView textView = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_info"));
        // This overload takes a string resource id, so the tip text is loaded from resources.
        textView.setText(
                ResourceLookup.getResourceId(context, "string", "yx3x_sdk_string_tip_exit_app")
        );
    }
}
