/*
 * Base dialog that sends a login or registration request through LoginRequester and reacts to its
 * callbacks according to a mode set at construction. The mode picks the loading text, whether
 * loading is shown, which dialog replaces this one on error, and whether a countdown notice or
 * saved-credential poster appears. On success the login is recorded with AccountManager, the
 * dialog is cancelled, and the internal callback gets a result whose token and device fields are
 * RSA-encrypted.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class BaseAccountDialog extends NoticeDialogBase {
	private DialogType mode;
	private String actionName = "登陆";

	public BaseAccountDialog(Context context, DialogType dialogType) {
		super(context);
		setMode(dialogType);
		// Only REGISTER uses the register label; every other mode keeps the login label.
		if (dialogType== DialogType.REGISTER) {
			actionName = "注册";
		} else {
			actionName = "登陆";
		}
	}

	public void setMode(DialogType mode) {
		this.mode = mode;
	}

	public DialogType getDialogType() {
		return this.mode;
	}

	/**
	 * Encrypts the token, the current time in seconds and device fields from SdkConfig as one JSON
	 * string, then wraps it with the game id, a success message and result 0 in plain fields. A
	 * null IMEI or IMSI becomes an empty string.
	 */
	private JSONObject buildLoginResult(String token) {
		String timestamp = Long.toString(DeviceInfo.getCurrentTimeSeconds());
		Map parameters = new HashMap();
		parameters.put("accessToken", token);
		parameters.put("timestamp", timestamp);
		parameters.put("gameID", SdkConfig.gameId);
		parameters.put("third_channel_id", "0");
		parameters.put("mac", SdkConfig.androidId);
		parameters.put("ip", SdkConfig.ipAddress);
		parameters.put("serial", SdkConfig.serial);
		parameters.put("uuid", SdkConfig.deviceUuid);
		parameters.put("imei", SdkConfig.imei == null ? "" : SdkConfig.imei);
		parameters.put("imsi", SdkConfig.imsi == null ? "" : SdkConfig.imsi);
		String encryptedData = RsaCipher.encrypt(new JSONObject(parameters)
				.toString());
		Map jsonParams = new HashMap();
		jsonParams.put("data", encryptedData);
		jsonParams.put("gameID", SdkConfig.gameId);
		jsonParams.put("msg", "登陆成功");
		jsonParams.put("result", 0);
		return new JSONObject(jsonParams);
	}

	/**
	 * 请求登陆或者注册
	 */
	public HttpClient request(String url, List params) {
		// Passes a null channel, which onLoginSuccess forwards to AccountManager.
		return requestWithChannel(url, params, null);
	}
	public HttpClient requestWithChannel(String url, List params, String channel) {

		return LoginRequester.request(url, params, new LoginRequester.LoginCallback() {
			@Override
			public void onStart() {
				// Auto and one-key modes run without a loading view.
				if (getDialogType() == DialogType.LOGIN || getDialogType() == DialogType.REGISTER) {
					showLoading("正在" + actionName + "中...");
				}
				AccountManager.getInstance().getInternalCallback().onStart();
			}

			@Override
			public void onError(int code, String msg) {
				showToast(msg);
				// LOGIN and REGISTER stay open after the toast so the user can retry.
				if (mode == DialogType.LOGIN_AUTO) {
					String name = AccountManager.getInstance().getUserManager().loadLoginUser().getAccount();
					new LoginDialog(context, name).show();
					cancel();
				} else if (mode== DialogType.LOGIN_ONE_KEY) {
					new LoginDialog(context).show();
					cancel();
				}
			}

			@Override
			public void onLoginSuccess(String name, String accessToken) {
				boolean isAutoLogin = mode == DialogType.LOGIN_AUTO;
				AccountManager.getInstance().loginSuccess(name, accessToken, channel,
						"https://www.yunfan.example/theme/home/m/img/icon_user.png",
						isAutoLogin);
				if (mode == DialogType.LOGIN_ONE_KEY) {
					new CountdownNoticeDialog(context).show();
				}
				// Login state is saved before the dialog is cancelled and before the game callback
				// fires.
				cancel();
				AccountManager.getInstance().getInternalCallback().onSuccess(buildLoginResult(accessToken));
			}

			@Override
			public void onIdentityChecked(boolean isRealName) {
				new RealNameDialog(context, isRealName).show();
			}

			@Override
			public void onFinish() {
				// Runs in every mode, even where no loading view was shown.
				dismissLoading();
			}

			@Override
			public void onCredentialsSaved(String userName, String pwd) {
				if (mode == DialogType.LOGIN_ONE_KEY) {
					RegisterPosterUtils.createRegisterPoster(getContext(), userName, pwd);
					Toast.makeText(context, "帐号密码已经保存在本地" + "/sdkcard/yunfan/目录下", Toast.LENGTH_LONG)
							.show();
				}
			}

			@Override
			public void onCancel() {
				SdkController.getInstance().showPage(SdkController.PageType.BIND_ACCOUNT);
			}
		});
	}

	/**
	 * Empty override: the back key does not close the dialog.
	 */
	@Override
	public void onBackPressed() {

	}

	public enum DialogType {
		LOGIN_AUTO,
		LOGIN_ONE_KEY,
		LOGIN,
		REGISTER,//注册
	}
}
