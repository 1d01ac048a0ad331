/*
 * BaseSdk calls this after it has cleared the session for activity result 102.
 */
package com.renrolix.sdk.callback;

public interface Yx3xSDKLogoutCallback {
    void onLogout();
}
