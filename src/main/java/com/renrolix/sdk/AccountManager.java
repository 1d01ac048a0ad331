/*
 * Routes the game's account calls to SDK pages and notices through one lazily built instance. At
 * start it checks for a server-closed notice. After login it shows the login notice and keeps the
 * exit notice in endHtml, which exitApp reads later. login picks a page from the saved token and
 * account list. pay opens the payment web view or reports a failure to the pay callback, and
 * reportAchievement opens the bind page when the account is not bound.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.renrolix.sdk.model.Yx3xAchievementModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK账号管理
 */
public class AccountManager extends BaseSdk {

    /**
     * Built on the first getInstance call and then reused for the rest of the process.
     */
    private static AccountManager instance;

    /**
     * 退出时展示的公告，登录后由公告接口给出
     */
    private String endHtml;

    /**
     * Private, so getInstance is the only way to create an instance.
     */
    private AccountManager() {
    }

    public static AccountManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops a thread
        // that was waiting on the lock from building a second instance.
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the start-up at once when the required permissions are held; otherwise PermissionManager
     * holds it back and calls init() once they are granted.
     */
    public void onCreate(Activity activity) {
        if (PermissionManager.checkRequiredPermissions()) {
            init();
        }
    }

    public void init() {
        // Only a notice body leads to a popup. The empty callbacks keep a missing notice, load
        // progress and errors silent, so the game carries on.
        CloseNoticeChecker.checkCloseNotice(new CloseNoticeChecker.CloseNoticeListener() {
            @Override
            public void onShowNoticeHtml(String html) {
                getPopupManager().showNotice(SdkController.NoticeEvent.SERVER_CLOSE, html);
            }

            @Override
            public void onNoNotice() {
            }

            @Override
            public void onLoadStart() {
            }

            @Override
            public void onLoadEnd() {
            }

            @Override
            public void onParseError() {
            }

            @Override
            public void onRequestError() {
            }
        });
    }

    /**
     * This only gathers device info; it does not call init itself.
     */
    public void onPermissionsGranted() {
        initDeviceInfo();
    }

    @Override
    protected void onLoggedIn() {
        // The login notice shows at once, while the exit notice is only stored for a later
        // exitApp.
        NoticeLoader.loadNotice(new NoticeLoader.NoticeListener() {
            @Override
            public void onNoticeHtml(String html) {
                getPopupManager().showNotice(SdkController.NoticeEvent.LOGIN_SUCCESS, html);
            }

            @Override
            public void onNoticeEndHtml(String html) {
                // Each notice load replaces the previous exit notice.
                endHtml = html;
            }
        });
    }

    public void login() {
        // A saved token goes to AUTO_LOGIN; no token but saved accounts goes to LOGIN; neither
        // goes to MAIN_PAGE. loadLoginUser must return an object, since getToken is called on it
        // directly.
        if (!TextUtils.isEmpty(getUserManager().loadLoginUser().getToken())) {
            getPopupManager().showPage(SdkController.PageType.AUTO_LOGIN);
        } else if (getUserManager().hasAccounts()) {
            getPopupManager().showPage(SdkController.PageType.LOGIN);
        } else {
            getPopupManager().showPage(SdkController.PageType.MAIN_PAGE);
        }
    }

    public void switchAccount(boolean noExit) {
        // logout runs before login, so the page login chooses reflects the logged-out session
        // rather than the old one.
        logout();
        hidePopMenu();
        login();
    }

    public void exitApp() {
        // When endHtml is null or empty, as before any login notice has loaded, this goes straight
        // to the exit page.
        if (!TextUtils.isEmpty(endHtml)) {
            getPopupManager().showNotice(SdkController.NoticeEvent.EXIT_APP, endHtml);
        } else {
            getPopupManager().showPage(SdkController.PageType.EXIT_APP);
        }
    }

    public void pay(String json) {
        try {
            getPopupManager().launchWebView(RequestBuilder.buildPayBundle(json));
        } catch (JSONException e) {
            // Unreadable payment JSON never opens the web view; the game learns of it through the
            // pay callback, with result "-1" and a message.
            SdkLogger.error("支付参数解析错误:" + e.toString());
            try {
                JSONObject error = new JSONObject();
                error.put("result", "-1");
                error.put("msg", "支付参数错误");
                getPayCallback().onFailure(error);
            } catch (JSONException ignored) {
            }
        }
    }

    public void reportAchievement(Yx3xAchievementModel model) {
        AchievementUploader.uploadAchievement(model, new AchievementUploader.BindingCallback() {
            @Override
            public void onNotBound() {
                // Only the not-bound outcome is handled here; other upload results bring up no
                // page.
                getPopupManager().showPage(SdkController.PageType.BIND_ACCOUNT);
            }
        });
    }

    public void showPopMenu() {
        getPopupManager().showPage(SdkController.PageType.POP_VIEW);
    }

    public void hidePopMenu() {
        getPopupManager().hidePage(SdkController.PageType.POP_VIEW);
    }

    public void setPopMenuPosition(int position) {
        // The value is only stored in the shared static config; nothing here moves a menu that is
        // already on screen.
        SdkConfig.popMenuPosition = position;
    }

    /**
     * KintWebViewActivity covers the game while it is open, so the floating menu goes down.
     */
    public void beginLaunch() {
        hidePopMenu();
    }
}
