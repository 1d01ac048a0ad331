/*
 * Posts achievement data built by RequestBuilder to the passport achievement endpoint and reads
 * the reply in the callback. On result 0 it decrypts the data field inside content with RsaCipher
 * and, when is_binding is 0, calls BindingCallback.onNotBound. Other results, failures and JSON
 * errors are only logged.
 */
package com.renrolix.sdk;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.model.Yx3xAchievementModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成就提交
 */
public class AchievementUploader {

    /**
     * 提交成就数据
     */
    public static void uploadAchievement(final Yx3xAchievementModel dataModel, final BindingCallback callback) {

        List<NameValuePair> params = RequestBuilder.getAchievementParams(dataModel);

        SdkLogger.debug("提交成就数据:"+params.toString());

        HttpClient.postRequest("https://passport.vendor.example/sdkv2/member/achievement",  params, new Yx3xSDKCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                if(resp==null){
                    return;
                }
                try {
                    //result在响应顶层，不在content中
                    int result = resp.getInt("result");
                    // Only result 0 carries the encrypted payload; any other code is logged and
                    // the binding callback is not called.
                    switch (result) {
                        case 0:
                            SdkLogger.info("成就数据发送成功" + resp);
                            // content is read as a string and parsed a second time before data is
                            // taken from it; the decrypted data is itself parsed as JSON.
                            String content = resp.getString("content");
                            JSONObject jContent = new JSONObject(content);

                            String encryptData = jContent.getString("data");
                            String plainData = RsaCipher.decrypt(encryptData);
                            JSONObject jsonPlainData = new JSONObject(plainData);
                            int isBinding = jsonPlainData.getInt("is_binding");
                            // callback may be null, in which case a not-bound reply has no effect.
                            if(isBinding == 0 && callback != null){
                                callback.onNotBound();
                            }

                            break;
                        default:
                            SdkLogger.error("统计数据请求-数据错误, code:" + result + " | 数据:" + resp.toString() );

                            break;
                    }
                } catch (JSONException e) {
                    SdkLogger.error("成就提交请求解析错误:" + e.toString());
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                SdkLogger.error("统计数据发送失败:" + json.toString());

            }

            @Override
            public void onStart() {
                SdkLogger.info("开始提交成就数据");
            }
        });
    }

    /**
     * Called only when the server reports is_binding as 0.
     */
    public interface BindingCallback {
        public void onNotBound();
    }
}
