/*
 * Keeps the local cache of message icons in step with the server list. loadMsgIcons fetches key
 * and url pairs, asks AccountStore which of them must be fetched, and hands only those to
 * downloadIcons. downloadIcons stores the files in the head image directory through FileDownloader
 * and maps each downloaded url back to its keys before saving the result through AccountStore.
 * Unlike the other responses in this package, the data field here is read as plain JSON without
 * decryption.
 */
package com.renrolix.sdk;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息 icon 列表加载
 * 获取消息 ICON 列表
 * 下载消息 icon 列表
 */
public class MsgIconLoader {

    public static void loadMsgIcons() {
        // Posted with no parameters.
        HttpClient.postRequest("https://passport.sdk.example/index.php/sdkv3/msg_api/resources/", null, new Yx3xSDKCallback() {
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
                        String orgData = jsonObject.getString("data");
                        SdkLogger.debug("getMsgIconList============orgData:" + orgData);
                        if (orgData != null) {
                            JSONArray jsonArray = new JSONArray(orgData);
                            // Keyed by icon key; a key repeated in the array keeps its last url.
                            Map<String, String> onLineIconMap = new HashMap<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject iconObj = jsonArray.getJSONObject(i);
                                String key = iconObj.getString("key");
                                String url = iconObj.getString("url");
                                onLineIconMap.put(key, url);
                            }
                            // AccountStore returns the subset to fetch; an empty subset skips the
                            // download.
                            Map<String, String> needDownloadIconMap = AccountStore.getInstance().getIconsToLoad(onLineIconMap);
                            if (needDownloadIconMap.size() > 0) {
                                downloadIcons(needDownloadIconMap);
                            }
                        }
                    }
                } catch (JSONException e) {
                    SdkLogger.error("getMsgIconList=====获取消息ICON列表请求解析错误:" + e.toString());
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                try {
                    JSONObject jsonObject = new JSONObject(json.getString("content"));
                    int status = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");
                    SdkLogger.debug("getMsgIconList============:" + msg + "status:" + status);
                } catch (JSONException e) {
                    SdkLogger.error("getMsgIconList========获取消息ICON列表请求解析错误:" + e.toString());
                }
            }
        });
    }

    private static void downloadIcons(final Map<String, String> needDownloadIconMap) {
        List<String> needDownloadList = new ArrayList<>();
        // Only urls reach the downloader, so keys are recovered afterwards by matching urls.
        needDownloadList.addAll(needDownloadIconMap.values());
        FileDownloader fileDownloader = new FileDownloader();
        fileDownloader.downloadAll(needDownloadList, StoragePaths.HEAD_IMG_DIR, new Yx3xSDKCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject json) {
                SdkLogger.debug("消息ICON图片加载：" + json.toString());
                try {
                    JSONArray dataArray = json.getJSONArray("urls_to_path");
                    Map<String, String> localPathMap = new HashMap<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject iconObj = dataArray.getJSONObject(i);
                        String url = iconObj.getString("url");
                        String path = iconObj.getString("path");
                        // Scans every requested key for each downloaded file; if two keys share
                        // one url, both get the same local path.
                        for (String key : needDownloadIconMap.keySet()) {
                            if (url.equals(needDownloadIconMap.get(key))) {
                                localPathMap.put(key, path);
                            }
                        }
                    }
                    // Saves the requested map together with key-to-path entries; a key whose url
                    // is missing from urls_to_path gets no path entry.
                    AccountStore.getInstance().saveMsgIconList(needDownloadIconMap, localPathMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                // A failed download is only logged; the icons stay uncached until the next load.
                SdkLogger.debug("消息ICON图片加载失败：" + json.toString());
            }
        });
    }
}
