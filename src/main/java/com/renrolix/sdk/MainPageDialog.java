/*
 * Account entry dialog offering one-key login, login, register and an agreement link. onCreate
 * inflates the layout by resource name and wires four views to onClick. onClick records an op-log
 * position for the tapped view, then opens the matching next dialog and cancels this one, or shows
 * the agreement while this dialog stays open.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.renrolix.sdk.service.Yx3xOpLog;

class MainPageDialog extends NoticeDialogBase implements View.OnClickListener {

    public MainPageDialog(Context context) {
        super(context);
    }

    /**
     * Must run after setContentView, as onCreate does, so the looked-up views exist.
     */
    private void initViews() {
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_btn_one_key"))
                .setOnClickListener(this);
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_btn_login"))
                .setOnClickListener(this);
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_btn_register"))
                .setOnClickListener(this);
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_agreement_txt"))
                .setOnClickListener(this);
    }

    /**
     * Ids are resolved by name on every click and compared with the tapped view's id. Each account
     * branch logs first, shows the next dialog, then cancels this one.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_btn_one_key")) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_MP.mbsg);
            new AutoLoginDialog(context, BaseAccountDialog.DialogType.LOGIN_ONE_KEY).show();
            this.cancel();
        } else if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_btn_login")) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_MP.mblg);
            new LoginDialog(context).show();
            this.cancel();
        } else if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_btn_register")) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_MP.mbr);
            new RegisterDialog(context).show();
            this.cancel();
        } else if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_main_page_agreement_txt")) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_MP.mbua);
            SdkController.getInstance().showAgreement();
        }
    }

    /**
     * The layout is set before initViews looks up its children.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_main_page"));
        initViews();
    }
}
