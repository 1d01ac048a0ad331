package com.renrolix.sdk;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeLoader {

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
                            JSONObject js = new JSONObject(json.getString("content"));
                            int num = js.getInt("result");
                            SdkLogger.debug("ZZY", "===========notice onSuccess: " + js);
                            switch (num) {
                                case 0:
                                    String html = new JSONObject(js.get("data").toString()).get("html").toString();
                                    listener.onNoticeHtml(html);
                                    break;
                                case 1:
                                    String html2 = new JSONObject(js.get("data").toString()).get("endhtml").toString();
                                    listener.onNoticeEndHtml(html2);
                                    break;
                                case 2:
                                    String html3 = new JSONObject(js.get("data").toString()).get("html").toString();
                                    listener.onNoticeHtml(html3);
                                    String html4 = new JSONObject(js.get("data").toString()).get("endhtml").toString();
                                    listener.onNoticeEndHtml(html4);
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
