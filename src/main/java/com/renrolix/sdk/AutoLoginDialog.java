/*
 * Shows a short waiting dialog that signs in automatically with the saved user's token
 * (LOGIN_AUTO) or does a one-key registration (LOGIN_ONE_KEY). After a 2000 ms delay the timer
 * handler calls requestLogin, unless the switch button has already set cancelled. The switch
 * button also closes any request still in flight, logs out and hands over to another account
 * dialog. The layout must be set before initViews runs, because the views are looked up from it.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrolix.sdk.model.Yx3xUser;
import com.renrolix.sdk.service.Yx3xOpLog;

class AutoLoginDialog extends BaseAccountDialog {

    /**
     * Set only by the switch button. The timer checks it so that a pending sign-in is dropped once
     * the user has switched away.
     */
    private boolean cancelled = false;
    /**
     * Kept so the switch button can close a request that is still in flight and then clear it.
     */
    private HttpClient loginRequest;
    private Yx3xUser user;

    private ImageButton serviceButton;
    private Button switchButton;
    private TextView accountText;
    private TextView noticeText;

    public AutoLoginDialog(Context context, DialogType type) {
        super(context, type);
    }

    /**
     * Runs on the thread that built the dialog. Message 0 is the only one sent, 2000 ms after
     * initViews.
     */
    Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!cancelled) {
                requestLogin();
            }
            return true;
        }
    });

    private void initViews() {
        serviceButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_csc"));
        switchButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_auto_btn_switch"));
        accountText = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_auto_txt_account"));
        noticeText = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_auto_txt_notice"));

        serviceButton.setVisibility(View.GONE);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                // Removing message 0 stops a sign-in from starting after the user switches. The
                // cancelled flag guards the same case from inside the handler.
                timeoutHandler.removeMessages(0);
                if (loginRequest != null) {
                    loginRequest.close();
                    loginRequest = null;
                }
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_G.gbc);
                AccountManager.getInstance().logout();
                // Users with stored accounts go to LoginDialog; everyone else goes to the main
                // page.
                if (AccountManager.getInstance().getUserManager().hasAccounts()) {
                    new LoginDialog(context).show();
                } else {
                    new MainPageDialog(context).show();
                }
                cancel();
            }
        });
        if (getDialogType() == DialogType.LOGIN_AUTO) {
            // The saved user is loaded only for LOGIN_AUTO, and requestLogin reads its token and
            // account only in that same case.
            user = AccountManager.getInstance().getUserManager().loadLoginUser();
            accountText.setText(user.getAccount());
        }
        // The 2000 ms delay gives the user time to press switch before the sign-in is sent.
        timeoutHandler.sendEmptyMessageDelayed(0, 2000);
    }

    private void requestLogin() {
        if (getDialogType() == DialogType.LOGIN_AUTO) {
            String address = "https://passport.sdk-vendor.example/sdkv2/member/token";
            SdkLogger.debug("auto_login_token|" + address);
            // Sends empty first and second register params plus the saved token, with the account
            // passed alongside. The returned client is stored so it can be cancelled.
            loginRequest = requestWithChannel(address,
                    RequestBuilder.getRegisterParams("", "", user.getToken()), user.getAccount());
        } else if (getDialogType() == DialogType.LOGIN_ONE_KEY) {
            String address = "https://passport.sdk-vendor.example/sdkv2/member/randreg";
            // One-key mode sends register params that are all empty.
            loginRequest = request(address, RequestBuilder.getRegisterParams("", "", ""));
        }
    }

    /**
     * Back is ignored, so the switch button is the only way out offered here.
     */
    public void onBackPressed() {
        //do nothing
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_login_auto"));
        initViews();
    }

}
