/*
 * Implements all three callback interfaces with empty bodies, so a caller can subclass it and
 * override only the events it cares about.
 */
package com.renrolix.sdk.callback;

import org.json.JSONObject;

public class Yx3xSDKAllCallbackImpl implements Yx3xSDKCallback, Yx3xSDKLogoutCallback, Yx3xSDKSwitchAccountCallback {
    @Override
    public void onSuccess(JSONObject json) {

    }

    @Override
    public void onFailure(JSONObject json) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onSwitchAccount() {

    }
}
