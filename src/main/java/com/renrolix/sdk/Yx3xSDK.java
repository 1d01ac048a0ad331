/*
 * Static facade for game code: each method forwards to the AccountManager singleton, and most then
 * log the call through AchievementReporter under a fixed name that becomes the event key.
 * Lifecycle hooks log with type 2, callback setters with type 3, and user actions with type 1;
 * setPayCallback and the pop menu methods forward without logging. The init overloads differ only
 * in passing an empty channel when none is given and in setting the pop menu position before init
 * when one is given. In debug mode each logged name reaches the debug server only until it is
 * acknowledged.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.callback.Yx3xSDKLogoutCallback;
import com.renrolix.sdk.callback.Yx3xSDKSwitchAccountCallback;
import com.renrolix.sdk.model.Yx3xAchievementModel;

/**
 * SDK服务入口
 */
public class Yx3xSDK {

    /**
     * 服务初始化
     */
    public static void init(Activity activity, String channel) {
        AccountManager.getInstance().init(activity, channel);
    }

    /**
     * 服务初始化
     */
    public static void init(Activity activity, String channel, int position) {
        // The position is set before init runs.
        Yx3xSDK.setPopMenuPosition(position);
        AccountManager.getInstance().init(activity, channel);
    }

    /**
     * 服务初始化
     */
    public static void init(Activity activity) {
        // No channel given, so an empty string is passed.
        AccountManager.getInstance().init(activity, "");
    }

    /**
     * 服务初始化
     */
    public static void init(Activity activity, int position) {
        Yx3xSDK.setPopMenuPosition(position);
        AccountManager.getInstance().init(activity, "");
    }

    /**
     * Activity 生命周期的接入
     */
    public static void onCreate(Activity activity) {
        AccountManager.getInstance().onCreate(activity);
        // Logging follows forwarding, so the event is recorded even if AccountManager's work here
        // fails silently.
        AchievementReporter.logEvent(2, "onCreate");
    }

    public static void onStart(Activity activity) {
        AccountManager.getInstance().onStart(activity);
        AchievementReporter.logEvent(2, "onStart");
    }

    public static void onRestart(Activity activity) {
        AccountManager.getInstance().onRestart(activity);
        AchievementReporter.logEvent(2, "onRestart");
    }

    public static void onResume(Activity activity) {
        AccountManager.getInstance().onResume(activity);
        AchievementReporter.logEvent(2, "onResume");
    }

    public static void onPause(Activity activity) {
        AccountManager.getInstance().onPause(activity);
        AchievementReporter.logEvent(2, "onPause");
    }

    public static void onStop(Activity activity) {
        AccountManager.getInstance().onStop(activity);
        AchievementReporter.logEvent(2, "onStop");
    }

    public static void onDestroy(Activity activity) {
        AccountManager.getInstance().onDestroy(activity);
        AchievementReporter.logEvent(2, "onDestroy");
    }

    public static void onNewIntent(Intent intent) {
        AccountManager.getInstance().onNewIntent(intent);
        AchievementReporter.logEvent(2, "onNewIntent");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        AccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
        AchievementReporter.logEvent(2, "onActivityResult");
    }

    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        AccountManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        AchievementReporter.logEvent(2, "onRequestPermissionsResult");
    }

    public static void onBackPressed() {
        // Passes null as AccountManager's back-press argument, since no activity is supplied.
        AccountManager.getInstance().onBackPressed(null);
        AchievementReporter.logEvent(2, "onBackPressed");
    }

    public static void onConfigurationChanged(final Configuration newConfig) {
        AccountManager.getInstance().onConfigurationChanged(newConfig);
        AchievementReporter.logEvent(2, "onConfigurationChanged");
    }

    /**
     * 设置回调
     */
    public static void setLoginCallback(Yx3xSDKCallback callback) {
        AccountManager.getInstance().setLoginCallback(callback);
        AchievementReporter.logEvent(3, "setLoginCallback");
    }

    public static void setLogoutCallBack(Yx3xSDKLogoutCallback callBack) {
        AccountManager.getInstance().setLogoutCallback(callBack);
        AchievementReporter.logEvent(3, "setLogoutCallBack");
    }

    /**
     * The only callback setter that is not logged.
     */
    public static void setPayCallback(Yx3xSDKCallback callback) {
        AccountManager.getInstance().setPayCallback(callback);
    }

    public static void setSwitchAccountCallback(Yx3xSDKSwitchAccountCallback callback) {
        AccountManager.getInstance().setSwitchAccountCallback(callback);
        AchievementReporter.logEvent(3, "setSwitchAccountCallback");
    }

    public static void setExitAppCallback(Yx3xSDKCallback callback) {
        // The exit callback is registered as AccountManager's general callback.
        AccountManager.getInstance().setGeneralCallback(callback);
        AchievementReporter.logEvent(3, "setExitAppCallback");
    }

    /**
     * 显示用户中心
     */
    public static void showPopMenu() {
        // Pop menu calls are forwarded without logging.
        AccountManager.getInstance().showPopMenu();
    }

    /**
     * 隐藏用户中心
     */
    public static void hidePopMenu() {
        AccountManager.getInstance().hidePopMenu();
    }

    /**
     * 设置悬浮窗显示的位置
     */
    public static void setPopMenuPosition(int position) {
        AccountManager.getInstance().setPopMenuPosition(position);
    }

    /**
     * 角色信息上报
     */
    public static void achievement(Yx3xAchievementModel model) {
        AccountManager.getInstance().reportAchievement(model);
        // The only call that passes a model, so its key is achievement plus the data type, and in
        // debug mode each data type is reported separately.
        AchievementReporter.logAchievement(1, "achievement", model);
    }

    /**
     * 发起支付
     */
    public static void pay(String json) {
        AccountManager.getInstance().pay(json);
        AchievementReporter.logEvent(1, "pay");
    }

    /**
     * 切换账号
     */
    public static void login(boolean noExit) {
        // This overload switches account and logs under switch, not login.
        AccountManager.getInstance().switchAccount(noExit);
        AchievementReporter.logEvent(1, "switch");
    }

    /**
     * 登录游戏
     */
    public static void login() {
        AccountManager.getInstance().login();
        AchievementReporter.logEvent(1, "login");
    }

    /**
     * 退出应用
     */
    public static void exitApp() {
        AccountManager.getInstance().exitApp();
        // Logged after exitApp returns, so the event is recorded only if control comes back here.
        AchievementReporter.logEvent(1, "exitApp");
    }

}
