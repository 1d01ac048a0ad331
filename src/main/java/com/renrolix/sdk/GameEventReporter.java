/*
 * Reports session events to the passport service: login success, game start and game end. Each
 * method posts parameters from RequestBuilder and parses the response's content field as JSON
 * holding result, msg and an RSA-encrypted data field. The start report stores the returned id in
 * userId and sets SdkConfig.debug from the sdkdebug flag, which decides whether
 * AchievementReporter sends events. The end report sends that userId and clears it on success, so
 * it depends on a start report having succeeded first. Only the login report retries, by calling
 * itself from its failure callback.
 */
package com.renrolix.sdk;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏事件上报
 * 开始游戏接口
 * 退出游戏接口
 * 登录上报接口
 */
public class GameEventReporter {

    /**
     * Player id from the last successful start report, read by reportGameEnd; null until then and
     * again after a successful end report.
     */
    private static String userId;

    /**
     * 登录成功上报，失败时最多重试到第 2 次
     */
    public static void reportLogin(final int playState, final Long requestTime, final int retryCount) {
        // Bounds the recursion: starting at 0, failures lead to calls with 1, 2 and 3, and the
        // call with 3 returns here, so at most three requests go out; a negative start sends
        // nothing.
        if (retryCount < 0 || retryCount > 2) return;
        // playState 2 selects the quit endpoint; any other value selects boot.
        String url = playState == 2
                ? "https://passport.sdk.example/sdkv2/member_login_success/quit"
                : "https://passport.sdk.example/sdkv2/member_login_success/boot";
        HttpClient.postRequest(url, RequestBuilder.getLoginCallbackParams(playState, requestTime), new Yx3xSDKCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject json) {
                SdkLogger.debug("reportLoginCalback============json:" + json);
                try {
                    // The body sits as a JSON string under content, so it is parsed a second time.
                    JSONObject jsonObject = new JSONObject(json.getString("content"));
                    int status = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");
                    if (status == 0) {
                        // The decrypted payload is only logged; nothing else reads it here.
                        String orgData = RsaCipher.decrypt(jsonObject.getString("data"));
                        SdkLogger.debug("reportLoginCalback============orgData:" + orgData);
                    }
                } catch (JSONException e) {
                    SdkLogger.error("reportLoginCalback onSuccess()=====上报时间登录成功解析错误:" + e.toString());
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                try {
                    JSONObject jsonObject = new JSONObject(json.getString("content"));
                    int status = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");
                    SdkLogger.debug("reportLoginCalback============:" + msg + "status:" + status);
                } catch (JSONException e) {
                    SdkLogger.error("reportLoginCalback onFailure()========上报时间登录成功解析错误:" + e.toString());
                }
                // Retries with the same state and request time after logging, whether or not the
                // error body parsed.
                reportLogin(playState, requestTime, retryCount + 1);
            }
        });
    }

    /**
     * 开始游戏 上报
     */
    public static void reportGameStart() {
        HttpClient.postRequest("https://passport.sdk.example/sdkv2/member_stay/boot", RequestBuilder.getStartedParams(),
                new Yx3xSDKCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json.getString("content"));
                            int status = jsonObject.getInt("result");
                            String msg = jsonObject.getString("msg");
                            if (status == 0) {
                                String orgData = RsaCipher.decrypt(jsonObject.getString("data"));
                                SdkLogger.debug("gameStartReport============orgData:" + orgData);
                                if (orgData != null) {
                                    JSONObject orgJson = new JSONObject(orgData);
                                    // String.valueOf keeps the id usable whether the server sends
                                    // it as a number or a string.
                                    userId = String.valueOf(orgJson.get("id"));
                                    // Debug reporting is on only when sdkdebug is exactly "1"; any
                                    // other value turns it off.
                                    SdkConfig.debug = orgJson.getString("sdkdebug").equals("1");
                                }
                            }
                        } catch (JSONException e) {
                            SdkLogger.error("gameStartReport=====上报时间请求解析错误:" + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        // A failed start report is only logged; it is not retried and userId keeps
                        // its previous value.
                        try {
                            JSONObject jsonObject = new JSONObject(json.getString("content"));
                            int status = jsonObject.getInt("result");
                            String msg = jsonObject.getString("msg");
                            SdkLogger.debug("gameStartReport============:" + msg + "status:" + status);
                        } catch (JSONException e) {
                            SdkLogger.error("gameStartReport========上报时间请求解析错误:" + e.toString());
                        }
                    }
                });
    }

    /**
     * 退出游戏 上报
     */
    public static void reportGameEnd() {
        // Sends the userId saved by reportGameStart, which is null if no start report has
        // succeeded yet.
        HttpClient.postRequest("https://passport.sdk.example/sdkv2/member_stay/quit", RequestBuilder.getDestroyParams(userId),
                new Yx3xSDKCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json.getString("content"));
                            int status = jsonObject.getInt("result");
                            String msg = jsonObject.getString("msg");
                            if (status == 0) {
                                String orgData = RsaCipher.decrypt(jsonObject.getString("data"));
                                SdkLogger.debug("gameEndReport:onSuccess============orgData:" + orgData);
                                // Clearing the id means a second end report sends null until the
                                // next successful start report.
                                userId = null;
                            }
                        } catch (JSONException e) {
                            SdkLogger.error("gameEndReport=====上报时间请求解析错误:" + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json.getString("content"));
                            int status = jsonObject.getInt("result");
                            String msg = jsonObject.getString("msg");
                            SdkLogger.debug("gameEndReport:onFailure============:" + msg + "status:" + status);
                        } catch (JSONException e) {
                            SdkLogger.error("gameEndReport==========上报时间请求解析错误:" + e.toString());
                        }
                    }
                });
    }
}
