/*
 * Sends a login request and turns the response into LoginCallback events. request() posts to the
 * given url through HttpClient and returns its handle; onFinish fires on any response before the
 * outcome is reported. Result 0 carries RSA-encrypted data with token and username, optionally a
 * password, and an is_identity flag; any other result or a parse error ends in onError. Accounts
 * without identity verification get onIdentityChecked(false) at most once every six hours per
 * username, tracked through AccountStore.
 */
package com.renrolix.sdk;

import android.text.TextUtils;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录请求
 */
public class LoginRequester {

    /**
     * On success the order is onFinish, then onCredentialsSaved if pwd is present, then
     * onIdentityChecked if due, then onLoginSuccess.
     */
    public interface LoginCallback {
        void onStart();
        void onError(int code, String msg);
        void onLoginSuccess(String username, String token);
        void onIdentityChecked(boolean isAuth);
        void onFinish();
        void onCredentialsSaved(String username, String password);

        void onCancel();
    }

    public static HttpClient request(String url, List params, final LoginCallback callback) {
        return HttpClient.postRequest(url, params, new Yx3xSDKCallback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Called first on every response, so the caller can end its loading state before
                // the outcome arrives.
                callback.onFinish();
                try {
                    JSONObject jsonObject = new JSONObject(json.getString("content"));
                    SdkLogger.debug("=========>>>login result:" + jsonObject.toString());
                    int status = jsonObject.getInt("result");
                    switch (status) {
                        case 0:
                            String orgData = RsaCipher.decrypt(jsonObject.getString("data"));
                            JSONObject loginObj = new JSONObject(orgData);
                            String token = loginObj.getString("token");
                            String user = loginObj.getString("username");
                            // Both token and username must be non-empty, otherwise the login is
                            // reported as error -6000.
                            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(user)) {
                                if (loginObj.has("pwd")) {
                                    String password = loginObj.getString("pwd");
                                    callback.onCredentialsSaved(user, password);
                                }
                                if (loginObj.has("rand")){
                                    int rand = loginObj.getInt("rand");
                                    if (rand == 1) {

                                    }
                                }
                                int isIdentity = loginObj.getInt("is_identity");
                                if (isIdentity == 0) {// 未实名认证
                                    // Runs before onLoginSuccess, so the identity prompt is raised
                                    // ahead of the success callback.
                                    verifyIdentity(user, callback);
                                }
                                callback.onLoginSuccess(user, token);
                            } else {
                                callback.onError(-6000, "登录授权错误，请联系客服人员");
                            }
                            break;
                        // Any non-zero result is passed to the caller along with the server's own
                        // msg.
                        default: {
                            String msg = jsonObject.getString("msg");
                            callback.onError(status, msg);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    SdkLogger.error("请求解析错误:" + e.toString());
                    // Any parse failure, including a missing is_identity, reports -6000, even if
                    // onCredentialsSaved already fired.
                    callback.onError(-6000, "数据解析错误，请联系客服人员");
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                callback.onFinish();
                SdkLogger.debug("请求失败:" + json.toString());
                String msg = "请求失败：网络操作出错";
                // Defaults used when the failure object lacks result or msg; each field that does
                // parse replaces its default.
                int status = -5000;
                try {
                    status = json.getInt("result");
                    msg = json.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(status, msg);
            }
        });
    }


    private static void verifyIdentity(String username, LoginCallback callback) {
        // Six hours in milliseconds: 1000 * 60 * 60 * 6 = 21,600,000.
        final long NEED_CHECK_TIME = 1000 * 60 * 60 * 6; // 6小时提醒一次实名认证
        Long lastNoticeTime = AccountStore.getInstance().getRealNameNoticeTime(username);
        // -1 means no notice was ever recorded. The first time the time is stored and the prompt
        // is shown.
        if (lastNoticeTime == -1) {
            AccountStore.getInstance().saveRealNameNoticeTime(username);
            callback.onIdentityChecked(false);
        } else {
            // Prompts again only when more than six hours have passed since the stored time, then
            // stores the new time; e.g. a time stored 7 hours ago prompts, one stored 5 hours ago
            // does not.
            if (lastNoticeTime == -1 || System.currentTimeMillis() - lastNoticeTime > NEED_CHECK_TIME) {
                AccountStore.getInstance().saveRealNameNoticeTime(username);
                callback.onIdentityChecked(false);
            }
        }
    }

}
