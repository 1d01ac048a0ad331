/*
 * Callback for an operation that starts and then ends in success or failure, each result carrying
 * a JSON object.
 */
package com.renrolix.sdk.callback;

import org.json.JSONObject;

public interface Yx3xSDKCallback {
    void onSuccess(JSONObject json);
    void onFailure(JSONObject json);
    void onStart();
}
