/*
 * Runs the phone step of password recovery. The user enters a phone number, asks SmsCodeSender for
 * a code, then submits the phone number and the code. checkVerifyCode posts them as RSA-encrypted
 * JSON. On result 0 it decrypts a payload holding a hash and an account array, turns the array
 * into a username-to-avatar-URL map and opens AccountListDialog with both, cancelling itself. Each
 * button checks its input first and reports problems by toast, and focus on either input field is
 * recorded to the operation log.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.service.Yx3xOpLog;
import com.renrolix.sdk.view.Yx3xDrawableEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FindPasswordPhoneDialog extends NoticeDialogBase implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Created in onCreate after the views are bound, so it is null before then.
     */
    private SmsCodeSender smsSender;

    private ImageButton closeButton;
    private Yx3xDrawableEditText phoneInput;
    private Yx3xDrawableEditText codeInput;
    private Button codeButton;
    private Button findButton;
    /**
     * Handle of the verification request; both callbacks skip their work while it is null.
     */
    private HttpClient request;

    public FindPasswordPhoneDialog(Context context) {
        super(context);
    }

    /**
     * The phone format is checked before the code. Only the first failure shows a toast, so an
     * invalid phone with an empty code reports just the phone.
     */
    private boolean validateInputs(String phone, String code) {

        boolean validated = true;

        if (!PhoneValidator.isValidPhone(phone)) {
            validated = false;

            showToast("请输入正确的手机号");
            
        } else if (code.equalsIgnoreCase("")) {
            validated = false;

            showToast("请输入短信验证码");
        }

        return validated;
    }

    private void checkVerifyCode(final String phone, final String code) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String timestamp = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timestamp));

        // 对输入内容转义，防止破坏JSON结构
        String requestStr = "{" + String.format("\"username\":%s,\"vcode\":%s",
                                                JSONObject.quote(phone), JSONObject.quote(code))
                            + "}";

        // Only this encrypted parameter carries the phone and code; appID and timestamp go in
        // plain form.
        params.add(new NameValuePair("data",
                               RsaCipher.encrypt(requestStr)));

        SdkLogger.debug("post:" + params.toString());
        // Stored so that the close button can close the request.
        request = HttpClient.postRequest("https://passport.example/sdkv2/forgetypwd/check_forgetypwd", params,
                new Yx3xSDKCallback() {

                    @Override
                    public void onStart() {

                        // 显示等待框
                        showLoading("正在认证手机...");
                    }

                    @Override
                    public void onSuccess(JSONObject responseData) {

                        // 取消等待框
                        if (request != null) {
                            dismissLoading();

                            String orgData;
                            try {

                                // "content" is a JSON string parsed a second time. Its "result" 0
                                // means the code was accepted; any other value shows its "msg".
                                JSONObject content = new JSONObject(responseData.getString("content"));

                                switch (content.getInt("result")) {
                                    case 0:

                                        // 验证成功，开始解析下发的账号列表
                                        orgData = RsaCipher.decrypt(content.getString("data"));

                                        SdkLogger.debug("orgData===:" + orgData);

                                        // The decrypted text must be an object holding a "hash"
                                        // string and a "data" array.
                                        JSONObject payload = new JSONObject(orgData);

                                        // A missing hash throws JSONException and ends in the
                                        // parse-failure toast below.
                                        String hash = payload.getString("hash");

                                        // 将返回内容转换为JSON数组
                                        JSONArray accountList = payload.getJSONArray("data");
                                        // getJSONArray throws JSONException when "data" is absent
                                        // or is not an array, which lands in the catch. The length
                                        // check covers an empty array.
                                        if (accountList == null || accountList.length() == 0) {

                                            // 返回了空数据
                                            ToastHelper.show(context, "当前账号数据异常，请联系客服人员");

                                        } else {

                                            // 数据正常，显示账号选择界面
                                            Map<String, String> accounts = parseAccounts(accountList);
                                            // Null means at least one item lacked "username" or
                                            // "pic".
                                            if (accounts == null) {

                                                ToastHelper.show(context, "数据解析出错，请联系客服人员");
                                            } else {

                                                // 显示帐号列表
                                                new AccountListDialog(context, hash, accounts).show();
                                                // The account list is shown before this dialog is
                                                // cancelled.
                                                cancel();
                                            }
                                        }
                                        break;
                                    default:
                                        showToast(content.getString("msg"));
                                }
                            } catch (JSONException e) {
                                showToast("数据解析失败，请联系示例互娱客服");
                                SdkLogger.error("手机认证出错:" + e.toString());
                            }
                        }
                    }

                    // Builds a username-to-pic map from the array. Any exception drops the partly
                    // built map and returns null, so one bad item fails the whole list. A repeated
                    // username keeps its last pic.
                    private Map<String, String> parseAccounts(JSONArray accounts) {

                        Map<String, String> result = null;
                        try {
                            result = new HashMap<String, String>();
                            for (int i = 0; i < accounts.length(); i++) {
                                JSONObject item = accounts.getJSONObject(i);

                                result.put(item.getString("username"), item.getString("pic"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = null;
                        }

                        return result;
                    }

                    @Override
                    public void onFailure(JSONObject responseData) {

                        // 取消等待框
                        if (request != null) {
                            dismissLoading();

                            SdkLogger.debug("手机认证失败:" + responseData.toString());
                            try {
                                // Uses the failure reply's "msg" when it exists and falls back to
                                // a generic toast otherwise.
                                String message = responseData.getString("msg");
                                showToast("认证失败, " + message);
                            } catch (JSONException e) {
                                showToast("手机认证失败!");
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );

    }

    private void initViews() {

        closeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_phone"));
        phoneInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_input_phone"));
        codeInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_input_code"));
        codeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_btn_code"));
        findButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_btn_find"));

        // 在初始化对话框时设置监听器，绑定相应点击事件
        closeButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        findButton.setOnClickListener(this);

        phoneInput.setOnFocusChangeListener(this);
        // Focus listeners only feed the operation log in onFocusChange.
        codeInput.setOnFocusChangeListener(this);
    }

    /**
     * Empty input gets its own message before the format check. For example, "" asks for a phone
     * number, while a non-empty value that PhoneValidator rejects asks for a correct format.
     */
    private boolean validatePhone(String phone) {
        boolean validated = true;

        if (phone.equalsIgnoreCase("")) {
            validated = false;
            showToast("请输入手机号");

        } else if (!PhoneValidator.isValidPhone(phone)) {
            validated = false;
            showToast("请输入正确格式手机号");
        }

        return validated;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_phone")) {

            // 点击关闭按钮回到登录界面
            if (request != null) request.close();
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FP.fbcl);

            new LoginDialog(context).show();
            cancel();

        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_btn_code")) {

            // 点击获取验证码按钮发送验证码
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FP.fbc);

            // Trimmed so that stray spaces do not fail validation or reach the SMS request.
            String phone = phoneInput.getText().toString().trim();

            if (validatePhone(phone)) {

                // The ForgetCode type is used only after validatePhone has accepted the number.
                smsSender.sendCode(phone, SmsCodeSender.SmsCodeType.ForgetCode);
            }

        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_btn_find")) {

            // 点击找回密码按钮显示根据手机号找回帐号
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FP.fbf);

            String phone = phoneInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();

            if (validateInputs(phone, code)) {

                // Sent only when both the phone number and a non-empty code pass validateInputs.
                checkVerifyCode(phone, code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews can find its views.
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_find_psw_phone"));

        initViews();

        // Created after initViews because it needs the bound codeButton.
        smsSender = new SmsCodeSender(context, codeButton);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is logged; losing focus is ignored.
        if (hasFocus) {

            // 手机号输入框获得焦点，记录OPPosition_FP.ftp
            if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_input_phone")) {

                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FP.ftp);

            // 验证码输入框获得焦点，记录OPPosition_FP.ftc
            } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_psw_p_input_code")) {

                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FP.ftc);
            }
        }
    }
}
