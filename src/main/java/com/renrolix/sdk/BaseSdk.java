/*
 * Holds the shared state and lifecycle handling that concrete SDK classes extend. init reads app
 * metadata and two bundled files into the static SdkConfig fields, requests permissions, and sets
 * up the account store and popup controller. A login result reaches internalCallback, which runs
 * the subclass hook, starts message polling on the handler, reports login events around the game's
 * login callback and shows the floating view. Account, login and logout methods write the same
 * SdkConfig session fields and mirror them into AccountStore. Activity results with one request
 * code become switch-account, logout and payment callbacks.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.callback.Yx3xSDKLogoutCallback;
import com.renrolix.sdk.callback.Yx3xSDKSwitchAccountCallback;
import com.renrolix.sdk.model.Yx3xUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseSdk {
    /**
     * Callbacks registered by the game through the setters; each stays null until set, and every
     * branch in onActivityResult checks for null before calling one.
     */
    private Yx3xSDKCallback generalCallback;
    /**
     * internalCallback calls this without a null check, so setLoginCallback must run before any
     * login result arrives.
     */
    private Yx3xSDKCallback loginCallback;
    private Yx3xSDKCallback payCallback;
    private Yx3xSDKLogoutCallback logoutCallback;
    private Yx3xSDKSwitchAccountCallback switchAccountCallback;
    /**
     * Set by init; onRequestPermissionsResult and initDeviceInfo read it, so they depend on init
     * having run first.
     */
    private Activity activity;
    /**
     * Handed out through getInternalCallback so login flows report here first; start and failure
     * pass straight to loginCallback, while success also does the SDK's own post-login work.
     */
    private final Yx3xSDKCallback internalCallback = new Yx3xSDKCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            // The subclass hook runs before polling starts and before the game's callback.
            onLoggedIn();
            // Message 0 makes CallbackHandler fetch messages, and the fetch callbacks keep
            // rescheduling it from then on.
            handler.sendEmptyMessage(0);
            // The same begin time goes into both reports, so event 1 before the game's callback
            // and event 2 after it share one timestamp.
            Long beginTime=System.currentTimeMillis();
            GameEventReporter.reportLogin(1, beginTime, 0);
            loginCallback.onSuccess(json);
            GameEventReporter.reportLogin(2, beginTime, 0);
            SdkController.getInstance().showPage(SdkController.PageType.POP_VIEW);
        }
        @Override
        public void onFailure(JSONObject error) {
            loginCallback.onFailure(error);
        }
        @Override
        public void onStart() {
            loginCallback.onStart();
        }
    };

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so handleMessage and its rescheduling run on that thread.
     */
    private final Handler handler = new CallbackHandler();

    protected abstract void onLoggedIn();

    /**
     * Removes only the first user whose account equals the given one and then stops, so shifting
     * indexes after the removal cannot skip an entry. If nothing matches, the list is left as it
     * was.
     */
    private void removeAccount(List<Yx3xUser> list, String account) {
        for (int i = 0; i < list.size(); i++) {
            Yx3xUser yx3xUser = list.get(i);
            if (yx3xUser.getAccount().equals(account)) {
                list.remove(i);
                break;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLogger.error("==============>> requestCode:" + requestCode + " resultCode:" + resultCode);

        // Only results for request code 20170803 are handled. 101 logs out and then signals an
        // account switch, 102 logs out and then signals logout, 103 and 104 report payment success
        // or failure. Any other code is ignored.
        if (requestCode == 20170803) {
            switch (resultCode) {
                case 101:
                    // The session is cleared before the game is notified, so the callback already
                    // sees an empty account.
                    logout();
                    if (switchAccountCallback != null) {
                        switchAccountCallback.onSwitchAccount();
                    }
                    break;
                case 102:
                    logout();
                    if (logoutCallback != null) {
                        logoutCallback.onLogout();
                    }
                    break;
                case 103:
                    try {
                        JSONObject json = new JSONObject();
                        // The payment JSON carries result "0" on success and "-1" on failure, each
                        // with a message.
                        json.put("result", "0");
                        json.put("msg", "支付成功");
                        if (payCallback != null) {
                            payCallback.onSuccess(json);
                        }
                    } catch (JSONException e) {
                        SdkLogger.error("支付失败，JSON异常");
                    }
                    break;
                case 104:
                    try {
                        JSONObject json = new JSONObject();
                        json.put("result", "-1");
                        json.put("msg", "支付失败");
                        if (payCallback != null) {
                            payCallback.onFailure(json);
                        }
                    } catch (JSONException e) {
                        SdkLogger.error("支付失败，JSON异常");
                    }
                    break;
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance(activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume(Activity activity) {
        GameEventReporter.reportGameEnd();
    }

    public void onPause(Activity activity) {
    }

    public void init(Activity activity, String channel) {
        this.activity = activity;
        // A null or empty channel is stored as "".
        SdkConfig.channel = TextUtils.isEmpty(channel) ? "" : channel;
        SdkConfig.appId = DeviceInfo.getMetaData(activity, "Kint_appID");
        SdkConfig.appKey = DeviceInfo.getMetaData(activity, "Kint_appKey");
        SdkConfig.gameId = DeviceInfo.getMetaData(activity, "Kint_gameID");
        // Token and secret come from two bundled meta files. If a read gives null, the getters
        // return "lost".
        SdkConfig.setSessionToken(JsonUtils.readMetaInfoText(this.activity, "vsg_sdk_gs_info.json"));
        SdkConfig.setSessionSecret(JsonUtils.readMetaInfoText(this.activity, "promotion_data.json"));

        // When requestRequiredPermissions returns false, device info is not collected here, and
        // the device fields keep their earlier values until initDeviceInfo is called.
        if (PermissionManager.getInstance(activity).requestRequiredPermissions()) {
            initDeviceInfo();
        }

        AccountStore.getInstance().init(activity);
        SdkController.getInstance().init(activity);
    }

    /**
     * Fills the device identifier fields, then reports game start and loads the message icons. It
     * reads the activity saved by init.
     */
    public void initDeviceInfo() {
        SdkConfig.macAddress = DeviceInfo.getWifiMacAddress(activity);
        SdkConfig.androidId = DeviceInfo.getAndroidId(activity);
        SdkConfig.imei = DeviceInfo.getDeviceId(activity);
        SdkConfig.imsi = DeviceInfo.getSubscriberId(activity);
        SdkConfig.ipAddress = DeviceInfo.getLocalIpAddress();
        SdkConfig.serial = DeviceInfo.getSerial();
        SdkConfig.deviceUuid = DeviceInfo.getDeviceUuid();
        // 上报游戏启动
        GameEventReporter.reportGameStart();
        MsgIconLoader.loadMsgIcons();
    }

    public void onStop(Activity activity) {
        // onStart and onConfigurationChanged show POP_VIEW again, but only this method hides these
        // two pages.
        SdkController.getInstance().hidePage(SdkController.PageType.POP_VIEW);
        SdkController.getInstance().hidePage(SdkController.PageType.POP_WEBVIEW_NO_ROMOVE);
    }


    public void onRestart(Activity activity) {
    }

    public void onStart(Activity activity) {
        SdkController.getInstance().showPage(SdkController.PageType.POP_VIEW);
    }

    public void onDestroy(Activity activity) {
    }

    /**
     * Clears the same four session fields as logout but leaves AccountStore's saved login
     * untouched.
     */
    public void clearUserSession() {
        SdkConfig.account = "";
        SdkConfig.token = "";
        SdkConfig.currentUserId = "";
        SdkConfig.currentUser = "";
    }

    public void onBackPressed(Activity activity) {
        SdkController.getInstance().refreshDialogs();
    }


    public void onExit() {
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Moves the account list's entry for the previous account to the new one at the front. With
     * list [A, B], old account A and new account C, A is removed to give [B], and C is inserted to
     * give [C, B]. The password becomes the session token.
     */
    public void saveAccount(String account, String password) {
        // Captured before it is overwritten, because both the list removal and
        // LocalDataWriter.upgradeAccount need the previous account.
        String oldAccount = SdkConfig.account;

        SdkConfig.account = account;
        SdkConfig.token = password;

        SdkConfig.currentUserId = account;
        SdkConfig.currentUser = account;

        List<Yx3xUser> accountList = getUserManager().loadAccountList();
        removeAccount(accountList, oldAccount);
        accountList.add(0, new Yx3xUser(account, password));
        getUserManager().saveAccountList(accountList);
        AccountStore.getInstance().saveLoginSession(account, password, false);

        LocalDataWriter.upgradeAccount(oldAccount, account);
    }

    /**
     * Sets the session from the login result, then picks how to persist it. With no mobile number
     * it saves the session under the account, with the flag true. After a mobile login it saves
     * the session under the mobile number. Otherwise the mobile number goes through saveLogin.
     */
    public void loginSuccess(final String account, final String sign, final String mobileNumber, final String nickName, final boolean isMobileLogin) {
        SdkConfig.account = account;
        SdkConfig.token = sign;
        SdkConfig.currentUserId = account;
        SdkConfig.currentUser = account;
        if(TextUtils.isEmpty(mobileNumber)){
            AccountStore.getInstance().saveLoginSession(account, sign, true);
        }else{
            if (isMobileLogin){
                AccountStore.getInstance().saveLoginSession(mobileNumber, sign, true);
            }else{
                AccountStore.getInstance().saveLogin(mobileNumber, sign);
            }
        }
        LocalDataWriter.createAccount(account, nickName);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // 屏幕旋转
        SdkController.getInstance().showPage(SdkController.PageType.POP_VIEW);
    }

    public AccountStore getUserManager() {
        return AccountStore.getInstance();
    }

    public void setGeneralCallback(Yx3xSDKCallback generalCallback) {
        this.generalCallback = generalCallback;
    }

    public void setLogoutCallback(Yx3xSDKLogoutCallback logoutCallback) {
        this.logoutCallback = logoutCallback;
    }

    public void setPayCallback(Yx3xSDKCallback payCallback) {
        this.payCallback = payCallback;
    }

    public void setLoginCallback(Yx3xSDKCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public void setSwitchAccountCallback(Yx3xSDKSwitchAccountCallback switchAccountCallback) {
        this.switchAccountCallback = switchAccountCallback;
    }

    protected SdkController getPopupManager() {
        return SdkController.getInstance();
    }

    public Yx3xSDKCallback getGeneralCallback() {
        return generalCallback;
    }

    public Yx3xSDKCallback getPayCallback() {
        return payCallback;
    }

    public Yx3xSDKCallback getInternalCallback() {
        return internalCallback;
    }

    /**
     * Clears the session fields and the stored login. onActivityResult calls it before the
     * switch-account and logout callbacks.
     */
    public void logout() {
        SdkConfig.account = "";
        SdkConfig.token = "";
        SdkConfig.currentUserId="";
        SdkConfig.currentUser="";
        AccountStore.getInstance().clearLogin();
    }

    /**
     * Each message starts one fetch, and the fetch callbacks schedule the next message. At request
     * start a message is queued after pollIntervalMs. At request end the first three ends each
     * queue one after retryDelayMs, and the fourth queues one after pollIntervalMs and resets the
     * count. With the defaults that is three 10 s follow-ups, then a 60 s one.
     */
    static class CallbackHandler extends Handler {
        /**
         * Counts request ends that used the retry delay. It stays between 0 and 3 and is touched
         * only from the handler's callbacks.
         */
        private int retryCount = 0;

        private CallbackHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            UserMessageFetcher.fetchNewMessages(new UserMessageFetcher.UserMessageCallback() {
                @Override
                public void onRequestStart() {
                    sendEmptyMessageDelayed(0, SdkConfig.pollIntervalMs);
                }
                @Override
                public void onUnreadCount(int num) {
                    SdkController.getInstance().showCount(num);
                }
                @Override
                public void onTextMessage(String message, String path, String url) {
                    SdkController.getInstance().showHeader(message, path, url);
                }
                @Override
                public void onRequestEnd() {
                    if(retryCount < 3){
                        retryCount ++;
                        sendEmptyMessageDelayed(0, SdkConfig.retryDelayMs);
                    }else{
                        retryCount = 0;
                        sendEmptyMessageDelayed(0, SdkConfig.pollIntervalMs);
                    }
                }
            });
        }
    }
}
