/*
 * Shows a real-name verification dialog that collects an ID card number and a name, checks them
 * locally and posts them to an identity endpoint. A click on the auth button runs validateInput
 * and then submitIdentity. submitIdentity sends an RSA-encrypted JSON payload carrying the
 * logged-in user's token, and its callback shows loading, toasts the server's answer and closes
 * the dialog on result 0. onCreate must run first, because initViews binds the views and listeners
 * that onClick and onFocusChange rely on. Closing always goes through the overridden cancel.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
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
 * The dialog is its own click and focus listener, so each handler tells the views apart by
 * comparing resource ids.
 */
class RealNameDialog extends NoticeDialogBase implements View.OnClickListener, View.OnFocusChangeListener {
    // UI View
    private Yx3xDrawableEditText idCodeInput, nameInput;
    private Button authButton;
    private ImageButton closeButton;
    private TextView explainText, tipText;
    // 网络请求器
    private HttpClient httpRequest;

    // 是否从绑定状态中弹出
    private boolean fromBind = false;

    /**
     * Rendered through Html.fromHtml in initViews, where the font tags colour the two regulation
     * titles differently from the surrounding text.
     */
    private String explainHtml = "<font color=\"#000000\">尊敬的游戏用户：<br/>您好，根据中华人民共和国文化部</font><font color=\"#ff9797\">《互联网文化管理暂行规定》</font><font color=\"#000000\">和</font><font color=\"#ff9797\">《网络游戏管理暂行办法》</font><font color=\"#000000\">对于移动网络游戏市场的相关规定及要求，游戏用户需要登记如下个人信息：</font>";
    private String tipMessage = "实名注册资料一旦填写确认，无法随意更改。请您在填写实名制资料时谨慎操作！";

    /**
     * fromBind only matters in cancel, where it decides whether the bind-account page is shown
     * again.
     */
    public RealNameDialog(Context context, boolean fromBind) {
        super(context);
        this.fromBind = fromBind;
    }

    // 输入验证
    private boolean validateInput(String idCode, String name) {

        // The checks run in order: empty ID, then ID format, then empty name. The first failure
        // shows a single toast and stops. onClick trims both values, so whitespace-only input
        // counts as empty.
        if (idCode.equalsIgnoreCase("")) {
            showToast("请输入身份证号码");
            return false;
        } else if (!PhoneValidator.isValidIdCard(idCode)) {
            SdkLogger.error("======>>身份证号码格式错误");
            showToast("请输入正确的身份证号码");
            return false;
        } else if (name.equalsIgnoreCase("")) {
            showToast("请输入真实姓名");
            return false;
        }

        return true;
    }

    // 实名认证
    private void submitIdentity(String idCode, String name) {
        // 获取用户数据
        String token = AccountManager.getInstance().getUserManager().loadLoginUser().getToken();
        // appID and timestamp go in clear, while the name, ID and token travel only inside the
        // encrypted data field.
        List params = new ArrayList();
        //时间戳
        String timestamp = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timestamp));

        // 值经过转义，避免输入内容破坏JSON结构
        String origin = "{\"real_name\":" + JSONObject.quote(name) + ",\"pid\":" + JSONObject.quote(idCode) + ",\"token\":" + JSONObject.quote(token) + "}";

        //data:加密数据
        params.add(new NameValuePair("data", RsaCipher.encrypt(origin)));
        SdkLogger.debug("post:" + params.toString());
        // 启动认证
        httpRequest = HttpClient.postRequest("https://passport.sdk.example/sdkv2/member/identity", params, new Yx3xSDKCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (httpRequest != null) {
                    dismissLoading();

                    try {
                        // The response's content field is itself a JSON string that is parsed a
                        // second time. Result 0 counts as success, and any other code shows the
                        // server's msg.
                        JSONObject result = new JSONObject(response.getString("content"));
                        int code = result.getInt("result");
                        switch (code) {
                            case 0:
                                showToast("实名认证成功");
                                // This goes through the overridden cancel, so a dialog opened from
                                // binding returns to the bind page after success too.
                                cancel();
                                break;
                            default:
                                showToast(result.getString("msg"));
                                break;
                        }
                    } catch (JSONException e) {
                        showToast("数据解析失败，请联系示例公司客服");
                        SdkLogger.error("实名认证出错:" + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(JSONObject errorResponse) {
                if (httpRequest != null) {
                    dismissLoading();
                    SdkLogger.debug("实名认证失败:" + errorResponse.toString());

                    try {
                        // If the failure body has no msg field, the plain failure toast is shown
                        // instead.
                        String msg = errorResponse.getString("msg");
                        showToast("实名认证失败, " + msg);
                    } catch (JSONException e) {
                        showToast("实名认证失败!");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {
                // The loading shown here is dismissed in both onSuccess and onFailure.
                showLoading("正在提交信息...");
            }
        });
    }

    // 初始化视图
    private void initViews() {
        // 初始化根据ID获得实例
        closeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_real_name"));
        idCodeInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_input_id_code"));
        nameInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_input_name"));
        authButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_btn_auth"));
        explainText = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_txt_explain"));
        tipText = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_txt_tip"));
        explainText.setText(Html.fromHtml(explainHtml));
        tipText.setText(Html.fromHtml(tipMessage));
        // 设置点击和焦点监听器
        closeButton.setOnClickListener(this);
        authButton.setOnClickListener(this);
        idCodeInput.setOnFocusChangeListener(this);
        nameInput.setOnFocusChangeListener(this);
    }

    @Override
    public void cancel() {
        // The bind-account page is requested before super.cancel closes this dialog.
        if (fromBind)
            SdkController.getInstance().showPage(SdkController.PageType.BIND_ACCOUNT);
        super.cancel();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_real_name")) {
            // Any pending request is closed before cancel, so the dialog is not left waiting on
            // it.
            if (httpRequest != null)
                httpRequest.close();

            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RN.ibcl);
            cancel();
        } else if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_btn_auth")) {
            // 认证
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RN.ibau);
            String idCode = idCodeInput.getText().toString().trim();
            String name = nameInput.getText().toString().trim();

            // 输入验证
            if(this.validateInput(idCode, name))
                submitIdentity(idCode, name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载视图
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_real_name"));
        // 初始化视图
        this.initViews();
    }

    @Override
    public void onFocusChange(View view, boolean gainFocus) {
        // Only focus gains are recorded, and only for the two input fields.
        if (gainFocus) {
            if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_input_id_code")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RN.itic);
            } else if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_real_name_input_name")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RN.itn);
            }
        }
    }
}
