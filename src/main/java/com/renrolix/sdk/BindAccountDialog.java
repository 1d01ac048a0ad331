/*
 * Shows a dialog that binds the current session's account either to a username and password or to
 * a phone number, SMS code and password. onCreate inflates the layout, and initViews makes this
 * object the click, focus and right-drawable listener for every control; the dialog starts on the
 * username form. onClick validates the visible form with checkAccountInput, checkPhoneInput or
 * checkPhoneNumber, then either asks smsCodeSender for a code or calls submitBind. submitBind
 * posts an RSA-encrypted JSON payload and keeps the request in bindRequest so the close button can
 * stop it. The visible layout decides which operation-log position each click records.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.service.Yx3xOpLog;
import com.renrolix.sdk.view.Yx3xDrawableEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定账号
 */
class BindAccountDialog extends NoticeDialogBase implements
        View.OnClickListener, View.OnFocusChangeListener,
        Yx3xDrawableEditText.OnDrawableRightListener {

    private View phoneLayout;
    private View userLayout;
    private ImageButton closeButton;

    private Yx3xDrawableEditText phoneInput;
    private Yx3xDrawableEditText codeInput;
    private Button sendCodeButton;
    private Yx3xDrawableEditText phonePasswordInput;
    private Button bindPhoneButton;
    private TextView bindByNameLink;

    private Yx3xDrawableEditText userInput;
    private Yx3xDrawableEditText userPasswordInput;
    private Button bindUserButton;
    private TextView bindByPhoneLink;

    /**
     * Created in onCreate after initViews. It drives the send-code button, and its countdown is
     * cancelled whenever the forms are switched.
     */
    private SmsCodeSender smsCodeSender;
    /**
     * Holds the pending bind request. The callbacks act only while it is non-null, and the close
     * button calls close() on it before cancelling.
     */
    private HttpClient bindRequest;

    public BindAccountDialog(Context context) {
        super(context);
    }

    /**
     * 检测用户输入的账号密码的合法性
     *
     * @param username 用户输入的用户名
     * @param password 用户输入的密码
     * @return 输入为正确格式则返回true
     */
    private boolean checkAccountInput(String username, String password) {
        // Phone-shaped names are refused first, so a phone number can only be bound through the
        // phone form, where the SMS code is required.
        if (PhoneValidator.isValidPhone(username)) {
            showToast("抱歉不能用手机号作为账号");
            return false;
        } else if ((username.length() < 6 || username.length() > 20)) {
            showToast("帐号为6-20位的字母或数字组合");
            return false;
        } else if (password.equalsIgnoreCase("")) {
            showToast("请输入密码");
            return false;
        } else if (password.length() < 6 || password.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
            return false;
        }
        return true;
    }

    /**
     * 检测用户输入的手机，验证码，密码的合法性
     *
     * @param phoneNumber 用户输入的手机号
     * @param password    用户输入的密码
     * @param code        用户输入的短信验证码
     * @return 输入为正确格式时返回ture
     */
    private boolean checkPhoneInput(String phoneNumber, String password, String code) {
        // Checks run in the order phone, code, password, and only the first problem found is
        // shown. For example, a bad phone number plus an empty code shows only the phone message.
        if (!PhoneValidator.isValidPhone(phoneNumber)) {
            showToast("请输入正确的手机号");
            return false;
        } else if (code.equalsIgnoreCase("")) {
            showToast("请输入短信验证码");
            return false;
        } else if (password.equalsIgnoreCase("")) {
            showToast("请输入密码");
            return false;
        } else if (password.length() < 6 || password.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
            return false;
        }
        return true;
    }

    /**
     * 对输入的信息进行一次加密后提交到服务器
     *
     * @param username 用户名
     * @param password 密码
     * @param code     短信验证码
     */
    private void submitBind(final String username, String password, String code) {
        // The password is encoded before it goes into the JSON, and the whole JSON is then
        // RSA-encrypted below, so the password only travels inside the data pair.
        String enPwd = PasswordEncoder.encode(password);
        List<NameValuePair> pairs = new ArrayList<>();
        // The timestamp is in seconds and is sent in clear next to the app id; only the data field
        // is encrypted.
        String timeStamp = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        NameValuePair appID = new NameValuePair("appID", SdkConfig.appId);
        NameValuePair timeStampPair = new NameValuePair("timestamp", timeStamp);
        String data = null;
        // An empty code selects the username form's payload. The phone form always passes a
        // non-empty code, because checkPhoneInput rejects an empty one, and it passes the phone
        // number as the username.
        if (TextUtils.isEmpty(code)) {//用户未输入验证码，使用账号绑定
            // JSONObject.quote supplies the quotes and escaping for the user-typed username; the
            // encoded password and the token are inserted between literal quotes.
            data = "{\"username\":" + JSONObject.quote(username) +
                    ",\"pwd\":\"" + enPwd +
                    "\",\"token\":\"" + SdkConfig.token + "\"}";
        } else {//输入了验证码，使用手机绑定
            // Same object with a vcode field added, quoted the same way as the username.
            data = "{\"username\":" + JSONObject.quote(username) +
                    ",\"vcode\":" + JSONObject.quote(code) +
                    ",\"pwd\":\"" + enPwd +
                    "\",\"token\":\"" + SdkConfig.token + "\"}";
        }

        // Only this encrypted string is sent as the data pair; the request carries appID,
        // timestamp and data in that order.
        String encryptedData = RsaCipher.encrypt(data);
        NameValuePair dataVal = new NameValuePair("data", encryptedData);

        pairs.add(appID);
        pairs.add(timeStampPair);
        pairs.add(dataVal);

        SdkLogger.debug("onBind():" + pairs.toString());
        // The returned handle is stored so the close button can close it, and the callbacks below
        // check it before touching the dialog.
        bindRequest = HttpClient.postRequest("https://passport.sdk.example/sdkv2/member/upgrade", pairs, new Yx3xSDKCallback() {
            @Override
            public void onStart() {
                showLoading("正在提交信息...");
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (null != bindRequest) {
                    dismissLoading();
                    try {
                        JSONObject result = null;
                        // The response wraps the real result as a JSON string under content, so
                        // that string is parsed a second time.
                        String content = response.getString("content");
                        SdkLogger.error("content:" + content);
                        result = new JSONObject(content);
                        int resultStatus = result.getInt("result");
                        switch (resultStatus) {
                            // Result 0 means success: the username (the phone number on the phone
                            // form) is saved with the current token, and the dialog closes. Any
                            // other value shows the server's msg and leaves the form open for
                            // another try.
                            case 0:
                                AccountManager.getInstance().saveAccount(username, SdkConfig.token);
                                showToast("账号绑定成功");
                                cancel();
                                break;
                            default:
                                showToast(result.getString("msg"));
                                break;
                        }
                    } catch (JSONException e) {
                        showToast("数据解析失败，请联系星尘互娱客服");
                        SdkLogger.error("账号绑定出错:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                if (null != bindRequest) {
                    dismissLoading();
                    SdkLogger.debug("账号绑定失败:" + response.toString());
                    try {
                        // Falls back to a plain failure toast when the failure response has no
                        // msg.
                        String msg = response.getString("msg");
                        showToast("账号绑定失败, " + msg);
                    } catch (JSONException e) {
                        showToast("账号绑定失败!");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 初始化控件并设置监听
     */
    private void initViews() {
        closeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_bind"));
        phoneLayout = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_layout_phone"));
        userLayout = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_layout_user"));
        // Starts on the username form; the phone form is shown only by the bindByPhoneLink click
        // branch.
        phoneLayout.setVisibility(View.GONE);
        userLayout.setVisibility(View.VISIBLE);

        phoneInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_input_phone"));
        codeInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_input_code"));
        phonePasswordInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_input_psw"));
        sendCodeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_btn_code"));
        bindPhoneButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_btn_bind_phone"));
        bindByNameLink = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_btn_bind_by_name"));

        userInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_input_user"));
        userPasswordInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_input_psw"));
        bindUserButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_btn_bind_user"));
        bindByPhoneLink = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_btn_bind_by_phone"));

        // Hidden at start. While it stays hidden, the dialog remains on the username form.
        bindByPhoneLink.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        bindPhoneButton.setOnClickListener(this);
        bindByNameLink.setOnClickListener(this);

        bindUserButton.setOnClickListener(this);
        bindByPhoneLink.setOnClickListener(this);

        phoneInput.setOnFocusChangeListener(this);
        codeInput.setOnFocusChangeListener(this);
        phonePasswordInput.setOnFocusChangeListener(this);
        userInput.setOnFocusChangeListener(this);
        userPasswordInput.setOnFocusChangeListener(this);

        phonePasswordInput.setOnDrawableRightListener(this);
        userPasswordInput.setOnDrawableRightListener(this);
    }

    /**
     * 当输入获取验证码时，检测手机号的合法性
     *
     * @param phoneNumber 用户输入的手机号
     * @return 手机号输入合法时返回true
     */
    private boolean checkPhoneNumber(String phoneNumber) {
        // Empty input is reported before the format check, giving two distinct messages.
        if (phoneNumber.equalsIgnoreCase("")) {
            showToast("请输入手机号");
            return false;
        } else if (!PhoneValidator.isValidPhone(phoneNumber)) {
            showToast("请输入正确格式手机号");
            return false;
        }
        return true;
    }

    @Override
    public void onRightClick(View v) {
        // Toggles by comparing the exact input type. If it equals TEXT|VISIBLE_PASSWORD, the field
        // goes back to masked; any other value, including TEXT|PASSWORD, becomes visible. The
        // transformation method is switched together with the type.
        int inputType = ((EditText) v).getInputType();
        if (inputType != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            ((EditText) v).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText) v).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ((EditText) v).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((EditText) v).setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Both password fields share this handler, so the log position is chosen by which form is
        // showing.
        if (phoneLayout.getVisibility() == View.VISIBLE) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.bbe);
        } else {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BU.cbe);
        }
    }

    @Override
    public void onClick(View v) {
        // Resource ids are looked up by name at run time, so they are not compile-time constants
        // and a switch cannot be used. Each branch compares against a fresh lookup.
        if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_bind")) {
            if (phoneLayout.getVisibility() == View.VISIBLE) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.bbcl);
            } else {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BU.cbcl);
            }

            // Closes any request started by submitBind before the dialog is cancelled.
            if (bindRequest != null) {
                bindRequest.close();
            }
            cancel();
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_btn_code")) {//获取验证码
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.bbc);

            // Trimmed so surrounding spaces do not fail the phone check.
            String phoneNumber = phoneInput.getText().toString().trim();
            //获取验证码之前先检测手机号的正确性
            if (checkPhoneNumber(phoneNumber)) {
                // Only a number that passed checkPhoneNumber reaches the sender, and it is sent
                // with the RegCode type.
                smsCodeSender.sendCode(phoneNumber, SmsCodeSender.SmsCodeType.RegCode);
            }
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_btn_bind_phone")) {//手机账号绑定
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.bbb);

            String phoneNumber = phoneInput.getText().toString().trim();
            String password = phonePasswordInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();
            if (checkPhoneInput(phoneNumber, password, code)) {
                // The phone number doubles as the username in the bind payload.
                submitBind(phoneNumber, password, code);
            }
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_btn_bind_user")) {//用户名账号绑定
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BU.cbb);

            String username = userInput.getText().toString().trim();
            String password = userPasswordInput.getText().toString().trim();
            if (checkAccountInput(username, password)) {
                // An empty code makes submitBind build the username payload without vcode.
                submitBind(username, password, "");
            }
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_btn_bind_by_name")) {
            //从手机绑定界面切换至账号绑定界面
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.bbsu);

            // Fields are cleared so values typed on one form are not left behind when the user
            // comes back to it.
            phoneInput.setText("");
            codeInput.setText("");
            phonePasswordInput.setText("");
            phoneLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);

            // Stops any resend countdown started from the phone form.
            smsCodeSender.cancelCountdown();
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_btn_bind_by_phone")) {
            //从账号绑定界面切换至手机绑定界面
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BU.cbsp);

            userInput.setText("");
            userPasswordInput.setText("");

            // setText with a string resource id loads the label. Together with setEnabled, this
            // resets the send-code button to its starting label and enabled state before the phone
            // form is shown.
            sendCodeButton.setText(ResourceLookup.getResourceId(context, "string", "yx3x_sdk_string_btn_code"));
            sendCodeButton.setEnabled(true);

            phoneLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);

            smsCodeSender.cancelCountdown();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_bind_account"));
        // initViews must run before SmsCodeSender is built, because it assigns sendCodeButton;
        // otherwise the sender would get null.
        initViews();

        smsCodeSender = new SmsCodeSender(context, sendCodeButton);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is logged; losing focus records nothing, and a view that matches none
        // of the ids is ignored.
        if (hasFocus) {
            if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_input_phone")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.btp);
            } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_input_code")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.btc);
            } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_phone_input_psw")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BP.btpw);
            } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_input_user")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BU.cta);
            } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_bind_account_u_input_psw")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_BU.ctpw);
            }
        }
    }
}
