/*
 * Three-stage listener that KintSDK uses for login, pay and exit events.
 */
package com.talrivik.sdk.callback;

import org.json.JSONObject;

public abstract class KintSDKCallback {

	public abstract void onStart();

	public abstract void onFailure(JSONObject jsonObject);

	public abstract void onSuccess(JSONObject jsonObject);

}
