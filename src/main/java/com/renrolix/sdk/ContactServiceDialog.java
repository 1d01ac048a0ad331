/*
 * Asks whether to dial a customer-service number. OK opens the dialer with that number, and Cancel
 * reopens the login or register dialog chosen by dialogTarget before closing. If starting the
 * dialer throws, the dialog stays open and turns into a notice showing the number and where to
 * find other contact options.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class ContactServiceDialog extends NoticeDialogBase implements View.OnClickListener {
    private String phoneNumber;
    /**
     * Decides which dialog reshow opens on cancel; a null target opens none.
     */
    private DialogTarget dialogTarget;

    public enum DialogTarget {
        LoginView,
        RegisterView
    }

    public ContactServiceDialog(Context context, String phone, DialogTarget target) {
        super(context);
        this.phoneNumber = phone;
        this.dialogTarget = target;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_cancel")) {
            // The previous dialog is shown before this one is cancelled. This also runs after a
            // dialer failure, when the button has been relabelled.
            reshow();
            cancel();
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_ok")) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity, which this constructor parameter may be.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                v.setVisibility(View.GONE);
                TextView textView = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_info"));
                textView.setText("您的设备没有拨号程序，如需联系客服\n请使用手机拨打："
                        + phoneNumber
                        + "\n查看更多客服联系方式请到：\n悬浮菜单 —> 账号 —> 客服中心");
                Button button = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_cancel"));
                button.setText("关闭");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_txt_dialog"));
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_ok")).setOnClickListener(this);
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_txt_dialog_btn_cancel")).setOnClickListener(this);
    }

    private void reshow() {
        if (dialogTarget == DialogTarget.LoginView) {
            new LoginDialog(context).show();
        } else if (dialogTarget == DialogTarget.RegisterView) {
            new RegisterDialog(context).show();
        }
    }
}
