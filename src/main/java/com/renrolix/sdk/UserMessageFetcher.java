/*
 * Polls the server for the user's messages and passes the results to a UserMessageCallback. A
 * successful response carries RSA-encrypted data with an unread count, a value stored in
 * SdkConfig.pollIntervalMs, and optionally one text message with an icon type and image url. If
 * AccountStore already has a local path for that type, the message is delivered with it at once.
 * Otherwise it is delivered with a null path, and again after downloadMessageIcon fetches and
 * caches the image, so onTextMessage can fire twice for one message.
 */
package com.renrolix.sdk;

import android.text.TextUtils;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户消息
 * 缓存消息图片
 */
public class UserMessageFetcher {

    /**
     * onRequestStart fires once a response has arrived, not when the request is sent.
     */
    public interface UserMessageCallback {

        void onRequestStart();

        void onUnreadCount(int num);

        void onTextMessage(String message, String path, String url);

        void onRequestEnd();
    }

    public static void fetchNewMessages(final UserMessageCallback callback) {
        HttpClient.postRequest("https://passport.sdk.example/index.php/sdkv3/msg_api/user_msg/", RequestBuilder.getNewMsgParams(),
                new Yx3xSDKCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        // Signalled only after a successful response has arrived.
                        callback.onRequestStart();
                        try {
                            JSONObject jsonObject = new JSONObject(json.getString("content"));
                            int status = jsonObject.getInt("result");
                            SdkLogger.debug("getNewMsg============status:" + status);
                            if (status == 0) {
                                String orgData = RsaCipher.decrypt(jsonObject.getString("data"));
                                SdkLogger.debug("getNewMsg============orgData:" + orgData);
                                if (orgData != null) {
                                    JSONObject gmObj = new JSONObject(orgData);
                                    int num = gmObj.getInt("num");
                                    long msec = gmObj.getLong("msec");
                                    // Count and interval are applied before the optional text
                                    // message, so they take effect even when none follows.
                                    callback.onUnreadCount(num);
                                    SdkConfig.pollIntervalMs = msec;
                                    // text_msg is optional; when present all four fields must
                                    // exist, and a missing one aborts parsing into the catch
                                    // below.
                                    if (gmObj.has("text_msg")) {
                                        JSONObject msgObj = gmObj.getJSONObject("text_msg");
                                        String type = msgObj.getString("type");
                                        String message = msgObj.getString("message");
                                        String imgUrl = msgObj.getString("img_url");
                                        String url = msgObj.getString("url");
                                        String path = AccountStore.getInstance().getMsgIconPath(type);
                                        SdkLogger.debug("getNewMsg============path:" + path);
                                        // A cached icon path lets the message show with its image
                                        // straight away.
                                        if (!TextUtils.isEmpty(path)) {
                                            callback.onTextMessage(message, path, url);
                                        } else {
                                            // The message is shown without an image first, then
                                            // delivered again with a path once the download
                                            // succeeds.
                                            callback.onTextMessage(message, null, url);
                                            downloadMessageIcon(type, message, imgUrl, url, callback);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            SdkLogger.error("getNewMsg=====获取未读消息请求解析错误:" + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        try {
                            // Called before parsing so the caller reaches its end state even if
                            // the error body fails to parse.
                            callback.onRequestEnd();
                            JSONObject jsonObject = new JSONObject(json.getString("content"));
                            int status = jsonObject.getInt("result");
                            String msg = jsonObject.getString("msg");
                            SdkLogger.debug("getNewMsg============:" + msg + "status:" + status);
                        } catch (JSONException e) {
                            SdkLogger.error("getNewMsg========获取未读消息请求解析错误:" + e.toString());
                        }
                    }
                });
    }

    private static void downloadMessageIcon(final String type, final String message, final String imgUrl, final String url, final UserMessageCallback callback) {
        List<String> needDownloadList = new ArrayList<>();
        // Downloads the single image url through the same list-based downloader used for bulk
        // icons.
        needDownloadList.add(imgUrl);
        FileDownloader fileDownloader = new FileDownloader();
        fileDownloader.downloadAll(needDownloadList, StoragePaths.HEAD_IMG_DIR, new Yx3xSDKCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject json) {
                SdkLogger.debug("单消息ICON图片加载：" + json.toString());
                try {
                    JSONArray dataArray = json.getJSONArray("urls_to_path");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject iconObj = dataArray.getJSONObject(i);
                        // Caches the path under the message type so the next fetch for this type
                        // finds it and skips the download.
                        AccountStore.getInstance().saveMsgIcon(type, iconObj.getString("url"), iconObj.getString("path"));
                        // Delivers the message again, now with the local image path; once per
                        // entry in urls_to_path.
                        callback.onTextMessage(message, iconObj.getString("path"), url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                // A failed download is only logged; the caller keeps the message it got without an
                // image.
                SdkLogger.debug("单消息ICON图片加载失败：" + json.toString());
            }
        });
    }
}
