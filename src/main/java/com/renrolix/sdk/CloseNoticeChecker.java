/*
 * Asks the notice server whether a close notice should be shown and reports the outcome through
 * CloseNoticeListener. The GET request carries the query from RequestBuilder.getMacSerialQuery.
 * onLoadStart fires when the request starts, and onLoadEnd fires before the outcome on both
 * success and failure. A content result of "-6" delivers the data's html, any other result means
 * no notice, and a JSON error gives onParseError.
 */
package com.renrolix.sdk;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseNoticeChecker {
    public static void checkCloseNotice(final CloseNoticeListener listener) {
        HttpClient.getRequest("https://www.noticeportal.example/sdk/notice/close", RequestBuilder.getMacSerialQuery(), new Yx3xSDKCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                listener.onLoadEnd();
                try {
                    //获取基本响应结果
                    JSONObject js = new JSONObject(json.getString("content"));
                    String result = js.getString("result");
                    SdkLogger.debug("===========Yx3xCheckServerStateService: " + js.toString());
                    switch (result) {
                        case "-6":
                            String html = new JSONObject(js.get("data").toString()).get("html").toString();
                            listener.onShowNoticeHtml(html);
                            break;
                        default:
                            listener.onNoNotice();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onParseError();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                listener.onLoadEnd();
                listener.onRequestError();
            }

            @Override
            public void onStart() {
                listener.onLoadStart();
            }
        });
    }

    /**
     * For each success or failure the request reports, one of onShowNoticeHtml, onNoNotice,
     * onParseError or onRequestError follows onLoadEnd.
     */
    public interface CloseNoticeListener {
        void onShowNoticeHtml(String html);

        void onNoNotice();

        void onLoadStart();

        void onLoadEnd();

        void onParseError();

        void onRequestError();
    }
}
