/*
 * Requests a verification code for a mobile number and drives a button through the request. The
 * button is disabled with a sending label at start, counts down 180 seconds on success, and is
 * re-enabled with its default label on an error reply or failure. The countdown runs on a Handler
 * that updates the label each second by re-posting message 0 to itself; cancelCountdown removes
 * that message to stop it.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeSender {

    /**
     * The constant name is sent as the temp field of the request, so renaming a constant changes
     * what the server receives.
     */
    public enum SmsCodeType {
        LoginCode,
        RegCode,
        ForgetCode,
        BindMobileCode
    };

    private Button button;
    private Context context;

    public SmsCodeSender(Context context, Button button) {
        this.context = context;
        this.button = button;
    }

    /**
     * Stops further ticks but leaves the button as it is, disabled and showing the last count.
     */
    public void cancelCountdown() {
        handler.removeMessages(0);
    }

    protected void showToast(String msg) {
        ToastHelper.show(context, msg);
    }

    //验证码
    public void sendCode( final String mobile, SmsCodeType type    ) {
        // The JSON with the code type and the quoted mobile is RSA-encrypted into data, while
        // appID and the timestamp in seconds are added as plain parameters; a null mobile is sent
        // as the text null.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String timestamp = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timestamp));

        String plainData = "{\"temp\":\"" + type + "\",\"username\":" + JSONObject.quote(String.valueOf(mobile)) + "}";
        String encodeData = RsaCipher.encrypt(plainData);
        params.add(new NameValuePair("data", encodeData));

        SdkLogger.debug("post:"+params.toString());
        HttpClient.postRequest("https://passport.vendor.example/sdkv2/member/code", params,  new Yx3xSDKCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                try {
                    // Here result and msg are read from the parsed content, not from the top level
                    // of the reply.
                    JSONObject json = new JSONObject(resp.getString("content"));
                    String msg = json.getString("msg");
                    int result = json.getInt("result");
                    switch (result) {
                        case 0:
                            showToast("验证码发送成功");

                            // Sets 180 seconds. The first tick shows 180, the last shows 0 after
                            // about 180 seconds, and the button is re-enabled on the following
                            // tick once countdown is below 0.
                            countdown = 60 * 3;
                            button.setEnabled(false);
                            handler.sendEmptyMessage(0);
                            break;
                        default:
                            showToast(msg);
                            button.setEnabled(true);
                            button.setText(ResourceLookup.getResourceId(context, "string", "yx3x_sdk_string_btn_code"));

                            break;
                    }
                } catch (JSONException e) {
                    SdkLogger.error("认证码请求解析错误:"+e.toString());
                    button.setEnabled(true);
                    button.setText(ResourceLookup.getResourceId(context, "string", "yx3x_sdk_string_btn_code"));
                }
            }

            @Override
            public void onFailure(JSONObject json) {

                showToast("验证码发送失败");
                button.setEnabled(true);
                button.setText(ResourceLookup.getResourceId(context, "string","yx3x_sdk_string_btn_code"));
            }

            @Override
            public void onStart() {
                button.setEnabled(false);
                button.setText(ResourceLookup.getResourceId(context, "string","yx3x_sdk_string_btn_code_sending"));
            }
        });
    }

    /**
     * Seconds left in the countdown, set on success and lowered by one on each tick.
     */
    private int countdown = 0;
    /**
     * Each tick either shows the remaining seconds and schedules the next tick 1 second later or,
     * once countdown is below 0, re-enables the button with its resend text and stops
     * rescheduling.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (countdown < 0) {
                button.setEnabled(true);
                button.setText("重新发送");
            } else {
                button.setText("重新获取 " + countdown);
                countdown--;
                handler.sendEmptyMessageDelayed(0, 1000);
            }
            return true;
        }
    });

}
