/*
 * Wraps the Yx3xSDK behind a singleton facade. Activity lifecycle calls and actions such as login,
 * pay and exit are forwarded to Yx3xSDK unchanged. Events coming back from Yx3x are passed on to
 * callbacks the game supplies. Those callbacks live in static fields that start as no-op
 * listeners, and each relay registered with Yx3xSDK reads its field only when an event fires, so
 * replacing a callback takes effect without registering again. onCreate must run before pay
 * results can arrive, because that is where the pay relay is registered.
 */
package com.talrivik.sdk;

import android.app.Activity;
import android.content.Intent;

import com.talrivik.sdk.callback.KintSDKCallback;
import com.talrivik.sdk.callback.KintSDKLogoutCallback;
import com.talrivik.sdk.callback.KintSDKSwitchAccountCallback;
import com.talrivik.sdk.model.KintAchievementModel;
import com.renrolix.sdk.Yx3xSDK;
import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.callback.Yx3xSDKLogoutCallback;
import com.renrolix.sdk.callback.Yx3xSDKSwitchAccountCallback;

import org.json.JSONObject;

public class KintSDK {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static KintSDK instance;

    /**
     * Shared no-op listener: events that arrive before the game sets its own callbacks are
     * silently ignored instead of failing.
     */
    private static KintSDKCallback defaultCallback = new KintSDKCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onFailure(JSONObject object) {

        }

        @Override
        public void onSuccess(JSONObject object) {

        }
    };

    private static KintSDKCallback loginCallback = defaultCallback;
    /**
     * Replaced by every pay call; the pay relay from initCallback reads this field at event time,
     * so results go to the callback of the most recent pay request.
     */
    private static KintSDKCallback payCallback = defaultCallback;
    private static KintSDKCallback exitAppCallback = defaultCallback;

    private static KintSDKSwitchAccountCallback switchCallback = new KintSDKSwitchAccountCallback() {
        @Override
        public void switchAccount() {

        }
    };

    private static KintSDKLogoutCallback logoutCallback = new KintSDKLogoutCallback() {
        @Override
        public void logout() {

        }
    };


    /**
     * 单例模式
     *
     * @return KintSDK的实例
     */
    public static KintSDK getInstance() {
        if (instance == null) {
            synchronized (KintSDK.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (instance == null) {
                    instance = new KintSDK();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化回调
     */
    private void initCallback() {
        // Registered on each onCreate; it forwards to whatever payCallback holds when Yx3x
        // reports, not the callback held at registration.
        Yx3xSDK.setPayCallback(new Yx3xSDKCallback() {
            @Override
            public void onStart() {
                payCallback.onStart();
            }

            @Override
            public void onFailure(JSONObject object) {
                payCallback.onFailure(object);
            }

            @Override
            public void onSuccess(JSONObject object) {
                payCallback.onSuccess(object);
            }
        });
    }

    public void onCreate(Activity activity) {
        // Yx3x is initialised first, then the pay relay is registered, then onCreate is forwarded,
        // so the relay is already in place when Yx3xSDK.onCreate runs.
        Yx3xSDK.init(activity);
        initCallback();
        Yx3xSDK.onCreate(activity);
    }

    public void onStart(Activity activity) {
        Yx3xSDK.onStart(activity);
    }

    public void onResume(Activity activity) {
        Yx3xSDK.onResume(activity);
    }

    public void onPause(Activity activity) {
        Yx3xSDK.onPause(activity);
    }

    public void onStop(Activity activity) {
        Yx3xSDK.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        Yx3xSDK.onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        Yx3xSDK.onRestart(activity);
    }

    public void onNewIntent(Intent intent) {
        Yx3xSDK.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Yx3xSDK.onActivityResult(requestCode, resultCode, data);
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Yx3xSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 设置登录回调函数
     * @param loginCallback 回调函数
     */
    public void setLoginCallback(final KintSDKCallback loginCallback) {
        KintSDK.loginCallback = loginCallback;

        // The wrapper reads the static field, not the parameter, so a later setLoginCallback also
        // redirects wrappers registered earlier. The argument must not be null, because the
        // wrapper dereferences it when an event arrives.
        Yx3xSDK.setLoginCallback(new Yx3xSDKCallback() {
            @Override
            public void onStart() {
                KintSDK.loginCallback.onStart();
            }

            @Override
            public void onFailure(JSONObject object) {
                KintSDK.loginCallback.onFailure(object);
            }

            @Override
            public void onSuccess(JSONObject object) {
                KintSDK.loginCallback.onSuccess(object);
            }
        });
    }

    /**
     * 设置登出回调函数
     * @param logoutCallback 回调函数
     */
    public void setLogoutCallBack(final KintSDKLogoutCallback logoutCallback) {
        KintSDK.logoutCallback = logoutCallback;

        // Maps the Yx3x onLogout event to logout() on the stored callback; the method name here
        // spells CallBack with a capital B.
        Yx3xSDK.setLogoutCallBack(new Yx3xSDKLogoutCallback() {
            @Override
            public void onLogout() {
                KintSDK.logoutCallback.logout();
            }
        });
    }

    /**
     * 设置切换账号回调函数
     * @param switchCallback 回调函数
     */
    public void setSwitchAccountCallback(final KintSDKSwitchAccountCallback switchCallback) {
        KintSDK.switchCallback = switchCallback;

        // Maps onSwitchAccount to switchAccount() on whichever callback is stored at event time.
        Yx3xSDK.setSwitchAccountCallback(new Yx3xSDKSwitchAccountCallback() {
            @Override
            public void onSwitchAccount() {
                KintSDK.switchCallback.switchAccount();
            }
        });
    }

    /**
     * 设置退出应用回调函数
     * @param exitAppCallback 回调函数
     */
    public void setExitAppCallback(final KintSDKCallback exitAppCallback) {
        KintSDK.exitAppCallback = exitAppCallback;

        // Relays all three exit stages one to one, reading exitAppCallback when each event fires.
        Yx3xSDK.setExitAppCallback(new Yx3xSDKCallback() {
            @Override
            public void onStart() {
               KintSDK.exitAppCallback.onStart();
            }

            @Override
            public void onFailure(JSONObject object) {
                KintSDK.exitAppCallback.onFailure(object);
            }

            @Override
            public void onSuccess(JSONObject object) {
                KintSDK.exitAppCallback.onSuccess(object);
            }
        });
    }

    public void achievement(KintAchievementModel model) {
        // The model is passed as its Yx3xAchievementModel base type, and its overridden getters
        // supply the values Yx3x reads.
        Yx3xSDK.achievement(model);
    }

    public void setPopPosition(int position) {
        // Forwards to setPopMenuPosition; the position value passes through unchanged.
        Yx3xSDK.setPopMenuPosition(position);
    }

    public void login() {
        Yx3xSDK.login();
    }

    public void login(boolean showPopMenu) {
        Yx3xSDK.login(showPopMenu);
    }

    public void showBar() {
        Yx3xSDK.showPopMenu();
    }

    public void hideBar() {
        Yx3xSDK.hidePopMenu();
    }

    public void showHalfBar() {
    }

    public void hideHalfBar() {
    }

    public void pay(String payInfo, KintSDKCallback payCallback) {
        // Stored before Yx3xSDK.pay starts, so a result reported during that call already reaches
        // this callback. A second pay before the first one reports also redirects the first one's
        // results.
        KintSDK.payCallback = payCallback;
        Yx3xSDK.pay(payInfo);
    }

    public void exitApp() {
        Yx3xSDK.exitApp();
    }
}
