/*
 * Receives logout events that KintSDK forwards from Yx3x.
 */
package com.talrivik.sdk.callback;

public abstract class KintSDKLogoutCallback {

	public abstract void logout();

}
