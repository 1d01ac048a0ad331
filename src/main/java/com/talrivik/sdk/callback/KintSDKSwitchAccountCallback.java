/*
 * Receives account-switch events that KintSDK forwards from Yx3x.
 */
package com.talrivik.sdk.callback;

public abstract class KintSDKSwitchAccountCallback {
	public abstract void switchAccount();
}
