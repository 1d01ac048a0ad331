/*
 * Final step of password recovery: takes a new password twice, checks it, and posts it with the
 * hash and username given to the constructor. submitNewPassword encodes the password, builds a
 * JSON payload, encrypts it and sends it with the app id and a timestamp in seconds. Its callback
 * shows a loading state, then toasts the outcome. cancel is overridden to open LoginDialog first,
 * so both closing and success return to login.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.service.Yx3xOpLog;
import com.renrolix.sdk.view.Yx3xDrawableEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SetNewPasswordDialog extends NoticeDialogBase implements View.OnClickListener, View.OnFocusChangeListener, Yx3xDrawableEditText.OnDrawableRightListener {
    /**
     * Constructor value sent unchanged as the hash field of the payload.
     */
    private String hash;
    private ImageButton closeButton;
    private Button confirmButton;
    /**
     * Handle of the request in flight. The callbacks act only while it is non-null, and the close
     * button closes it.
     */
    private HttpClient pendingRequest;
    private String username;

    private Yx3xDrawableEditText newPasswordInput;
    private Yx3xDrawableEditText confirmPasswordInput;

    public SetNewPasswordDialog(Context context, String hash, String username) {
        super(context);
        this.hash = hash;
        this.username = username;
    }

    /**
     * Checks run in order and stop at the first failure with one toast: empty password, length 6
     * to 20 inclusive, empty confirmation, then exact match. Example: abc123 and ABC123 fail at
     * the match step, since equals is case-sensitive.
     */
    private boolean validatePasswords(String password, String confirmPassword) {
        if (password.equalsIgnoreCase("")) {
            showToast("请输入密码");
        } else if (password.length() < 6 || password.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
        } else if (confirmPassword.equalsIgnoreCase("")) {
            showToast("请再次输入密码");
        } else {
            if (!confirmPassword.equals(password)) {
                showToast("两次输入密码不一致");
            } else {
                return true;
            }
        }
        return false;
    }

    private void submitNewPassword(String password, String hashValue) {
        // The password is encoded before it goes into the payload, and only the encoded form is
        // sent.
        String encodedPassword = PasswordEncoder.encode(password);
        List<NameValuePair> parameters = new ArrayList<>();
        // Timestamp in seconds from DeviceInfo, sent unencrypted next to appID; the account fields
        // travel inside data.
        String currentTimeStamp = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        parameters.add(new NameValuePair("appID", SdkConfig.appId));
        parameters.add(new NameValuePair("timestamp", currentTimeStamp));
        // The payload holds the hash, username, game id and encoded new password, and RsaCipher
        // encrypts the whole string before it is sent.
        String jsonData = "{\"hash\":\"" + hashValue + "\",\"username\":\"" + this.username + "\",\"gameid\":\"" + SdkConfig.gameId + "\",\"npwd\":\"" + encodedPassword + "\"}";
        parameters.add(new NameValuePair("data", RsaCipher.encrypt(jsonData)));
        SdkLogger.debug("post:" + parameters.toString());
        pendingRequest = HttpClient.postRequest("https://api.sdk-host.example/sdkv2/forgetypwd/forgetypwd2", parameters, new Yx3xSDKCallback() {
            @Override
            public void onFailure(JSONObject response) {
                // Shows the server's msg field, and falls back to a generic toast when msg is
                // missing.
                if (pendingRequest != null) {
                    dismissLoading();
                    SdkLogger.debug("设置密码失败:" + response.toString());
                    try {
                        showToast("设置密码失败, " + response.getString("msg"));
                    } catch (JSONException e) {
                        showToast("设置密码失败!");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {
                // The loading state shown here is dismissed in both result callbacks.
                showLoading("正在提交信息...");
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (pendingRequest != null) {
                    dismissLoading();
                    try {
                        // content holds a JSON object encoded as a string, so it is parsed a
                        // second time; a missing field or bad JSON goes to the catch.
                        JSONObject content = new JSONObject(response.getString("content"));
                        // result 0 means success: a toast, then cancel, which also opens
                        // LoginDialog. Any other value shows the server's msg and keeps the dialog
                        // open for another try.
                        switch (content.getInt("result")) {
                            case 0:
                                showToast("密码设置成功");
                                cancel();
                                return;
                            default:
                                showToast(content.getString("msg"));
                                return;
                        }
                    } catch (JSONException e) {
                        showToast("数据解析失败，请联系示例科技客服");
                        SdkLogger.error("设置密码出错:" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Binds close, confirm and both password fields, and routes focus and right-drawable events
     * back to this dialog.
     */
    private void initViews() {
        this.closeButton = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_top_bar_btn_close_set_psw"));
        this.newPasswordInput = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_psw_set_new_psw"));
        this.confirmPasswordInput = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_psw_set_renew_psw"));
        this.confirmButton = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_set_btn_set_psw"));
        this.closeButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.confirmPasswordInput.setOnDrawableRightListener(this);
        this.newPasswordInput.setOnDrawableRightListener(this);
        this.newPasswordInput.setOnFocusChangeListener(this);
        this.confirmPasswordInput.setOnFocusChangeListener(this);
    }

    @Override
    public void cancel() {
        new LoginDialog(this.context).show();
        super.cancel();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_top_bar_btn_close_set_psw")) {
            // Closes an unfinished request before leaving.
            if (this.pendingRequest != null) {
                this.pendingRequest.close();
            }
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPW.pbcl);
            cancel();
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_set_btn_set_psw")) {
           Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPW.pbf);
            // Both fields are trimmed before validation, so leading or trailing spaces do not
            // count toward the 6 to 20 length.
            String password = this.newPasswordInput.getText().toString().trim();
            if (validatePasswords(password, this.confirmPasswordInput.getText().toString().trim())) {
                submitNewPassword(password, this.hash);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initViews looks up its views.
        setContentView(ResourceLookup.getResourceId(this.context, "layout", "yx3x_sdk_account_find_psw_set_psw"));
        initViews();
    }

    // Toggles between visible and hidden password text
    @Override
    public void onRightClick(View view) {
        // The visible-password variation shows the text and the password variation hides it. Any
        // other starting type is first switched to visible.
        if (((EditText) view).getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText) view).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((EditText) view).setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The log position depends on which field's drawable was tapped; the toggle above runs for
        // either field.
        if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_psw_set_new_psw")) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPW.pbne);
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_psw_set_renew_psw")) {
           Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPW.pbre);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Logs only when a field gains focus.
        if (hasFocus) {
            if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_psw_set_new_psw")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPW.ptnp);
            } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_find_psw_set_renew_psw")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPW.ptrp);
            }
        }
    }
}
