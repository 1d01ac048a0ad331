/*
 * BaseSdk calls this after logging out for activity result 101.
 */
package com.renrolix.sdk.callback;

public interface Yx3xSDKSwitchAccountCallback {
    void onSwitchAccount();
}
