/*
 * Fetches the game notice by POST and passes its HTML to NoticeListener; a null listener skips the
 * request entirely. The content field of the response is a JSON string whose integer result
 * decides what is delivered. 0 gives data.html, 1 gives data.endhtml, 2 gives both in that order,
 * and other values deliver nothing. Parse errors and network failures are only logged, so the
 * listener is not called in those cases.
 */
package com.renrolix.sdk;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeLoader {

    /**
     * Both methods may be called for one response, with onNoticeHtml first.
     */
    public interface NoticeListener {
        void onNoticeHtml(String html);

        void onNoticeEndHtml(String html);
    }

    public static void loadNotice(final NoticeListener listener) {
        if (listener == null) {
            return;
        }

        HttpClient.postRequest(
                "https://www.noticeportal.example/sdk/notice/",
                RequestBuilder.getNoticeParams(),
                new Yx3xSDKCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            JSONObject content = new JSONObject(json.getString("content"));
                            int result = content.getInt("result");
                            SdkLogger.debug("ZZY", "===========notice onSuccess: " + content);
                            switch (result) {
                                case 0:
                                    // Data is turned to text and reparsed, so it can arrive as a
                                    // nested object or as a JSON string.
                                    listener.onNoticeHtml(new JSONObject(content.get("data").toString()).get("html").toString());
                                    break;
                                case 1:
                                    listener.onNoticeEndHtml(new JSONObject(content.get("data").toString()).get("endhtml").toString());
                                    break;
                                case 2:
                                    listener.onNoticeHtml(new JSONObject(content.get("data").toString()).get("html").toString());
                                    // After both calls the code reaches default, which only
                                    // breaks.
                                    listener.onNoticeEndHtml(new JSONObject(content.get("data").toString()).get("endhtml").toString());
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            SdkLogger.error("游戏通知请求解析错误:"+e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        SdkLogger.error("游戏通知请求网络错误:"+json);
                    }

                    @Override
                    public void onStart() {

                    }
                }
        );
    }
}
