/*
 * Singleton entry point that owns the floating menu, web popup, notice popup and progress dialog
 * for one Activity, and routes show and hide requests to them. init must run first with an
 * Activity context. Until then, and once that Activity starts finishing, isAvailable fails and
 * most public calls return early. A static isLaunching flag blocks a second web view launch and
 * keeps the popup view hidden. Menu clicks open the user center or a pending message link in the
 * web popup, and closing the web popup brings the menu back.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.talrivik.sdk.view.KintWebViewActivity;

public class SdkController {
    public enum PageType {
        LOGIN,
        AUTO_LOGIN,
        BIND_ACCOUNT,
        EXIT_APP,
        POP_VIEW,
        PROGRESS,
        MAIN_PAGE,
        POP_WEBVIEW,
        POP_WEBVIEW_NO_ROMOVE,
    }

    public enum NoticeEvent {
        LOGIN_SUCCESS,
        EXIT_APP,
        SERVER_CLOSE,
    }

    /**
     * Set by launchWebView. Nothing here clears it, so it stays set until other code does.
     */
    public static boolean isLaunching = false;

    private static SdkController instance;
    private Context context;
    private FloatingMenu floatingMenu;
    private ProgressDialog progressDialog;
    private NoticePopup noticePopup;
    private WebViewPopup popWebView;
    /**
     * Link from the last showHeader call, opened when the menu message is clicked. If it is empty,
     * the click does nothing.
     */
    private String pendingUrl = "";


    private SdkController() {
    }

    /**
     * Double-checked creation under the class lock.
     */
    public static SdkController getInstance() {
        if (instance == null) {
            synchronized (SdkController.class) {
                if (instance == null) {
                    instance = new SdkController();
                }
            }
        }
        return instance;
    }

    /**
     * Passing this check also means floatingMenu and the popups exist, since context is set only
     * by init. A finishing Activity clears context, so calls keep failing until init runs again.
     */
    private boolean isAvailable() {
        if (context == null) {
            return false;
        }
        if (((Activity) context).isFinishing()) {
            context = null;
            return false;
        }
        return true;
    }

    public void showCount(int unreadCount) {
        if (isAvailable()) {
            floatingMenu.showCount(unreadCount);
        }
    }

    public void init(Context context) {
        this.context = context;
        floatingMenu = new FloatingMenu(context, SdkConfig.popMenuPosition);
        floatingMenu.setListener(new FloatingMenu.FloatingMenuListener() {
            @Override
            public void onBigButtonClick() {
                Bundle b = RequestBuilder.getUserCenterBundle();
                // The user center bundle supplies the link under the "url" key.
                popWebView.show(b.getString("url"));
            }

            @Override
            public void onMessageClick() {
                if (!TextUtils.isEmpty(pendingUrl)) {
                    Bundle b = RequestBuilder.buildPageBundle(pendingUrl);
                    popWebView.show(b.getString("url"));
                }
            }
        });
        // Created after the menu listener, which reads popWebView only when clicked, by which time
        // it exists.
        popWebView = new WebViewPopup(context);
        popWebView.setOnCloseListener(new WebViewPopup.OnCloseListener() {

            @Override
            public void onClose() {
                floatingMenu.show();
            }

        });
        noticePopup = new NoticePopup(context);
    }


    public void launchWebView(Bundle data) {
        if (!isAvailable() || isLaunching) {
            return;
        }
        isLaunching = true;
        // The flag is set before starting, so a repeated call is ignored. The result comes back to
        // the Activity with this request code.
        AccountManager.getInstance().beginLaunch();
        Intent intent = new Intent(context, KintWebViewActivity.class);
        intent.putExtras(data);
        ((Activity) context).startActivityForResult(intent, 20170803);
    }

    public void showPage(final PageType type) {
        showPage(type, null);
    }

    public void showPage(final PageType type, String message) {
        if (!isAvailable()) {
            return;
        }
        switch (type) {
            case MAIN_PAGE: {
                new MainPageDialog(context).show();
                break;
            }
            case LOGIN: {
                new LoginDialog(context).show();
                break;
            }
            case AUTO_LOGIN: {
                new AutoLoginDialog(context, BaseAccountDialog.DialogType.LOGIN_AUTO).show();
                break;
            }
            case BIND_ACCOUNT: {
                new BindAccountDialog(context).show();
                break;
            }
            case EXIT_APP: {
                new ExitAppDialog(context).show();
                break;
            }
            case POP_VIEW: {
                // The popup view stays hidden while a web view is launching or when no token is
                // held.
                if (isLaunching) {
                    break;
                }
                if (TextUtils.isEmpty(SdkConfig.token)) {
                    break;
                }
                // An attached web popup is shown again with no new link; otherwise only the menu
                // appears.
                if (popWebView != null && popWebView.isAttached()) {
                    popWebView.show(null);
                } else {
                    floatingMenu.show();
                }
                break;
            }
            case PROGRESS: {
                // Only one progress dialog exists at a time. A PROGRESS call while one exists
                // ignores its message, and hidePage with PROGRESS clears the dialog so the next
                // call makes a new one.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.showMessage(message);
                }
                break;
            }
        }
    }

    public void showNotice(final NoticeEvent ne, String content) {
        if (!isAvailable()) {
            return;
        }

        // Each event maps to the popup action of the same name. The popup appears once the content
        // finishes loading.
        switch (ne) {
            case LOGIN_SUCCESS:
                noticePopup.setNoticeContent(NoticePopup.NoticeAction.LOGIN_SUCCESS, content);
                break;
            case SERVER_CLOSE:
                noticePopup.setNoticeContent(NoticePopup.NoticeAction.SERVER_CLOSE, content);
                break;
            case EXIT_APP:
                noticePopup.setNoticeContent(NoticePopup.NoticeAction.EXIT_APP, content);
                break;
        }
    }

    public void showHeader(String text, String path, String url) {
        if (!isAvailable()) {
            return;
        }
        // Replaced on every call; a null or empty url makes the message click do nothing.
        pendingUrl = url;
        // With no image path the message shows without an icon; otherwise the icon is decoded from
        // that file.
        if (TextUtils.isEmpty(path)) {
            floatingMenu.showMessage(text, null);
        } else {
            floatingMenu.showMessage(text, BitmapDrawable.createFromPath(path));
        }
    }

    public void refreshDialogs() {
        NoticeDialogBase.refreshTop();
    }

    /**
     * Does not check isAvailable; each case checks its own object for null instead. POP_WEBVIEW
     * closes the popup, while POP_WEBVIEW_NO_ROMOVE hides it with false.
     */
    public void hidePage(PageType type) {
        switch (type) {
            case POP_VIEW:
                if (floatingMenu != null) {
                    floatingMenu.hide();
                }
                break;
            case PROGRESS:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;
            case POP_WEBVIEW:
                if (popWebView != null) {
                    popWebView.close();
                }
                break;
            case POP_WEBVIEW_NO_ROMOVE:
                if (popWebView != null) {
                    popWebView.hide(false);
                }
                break;
        }
    }

    public void showAgreement() {
        if (!isAvailable()) {
            return;
        }
        // Opens the agreement page through launchWebView, so nothing happens while another launch
        // is in progress.
        Bundle b = new Bundle();
        b.putString("url", "https://www.sdk-vendor.example/agreement/sdk/index.html");
        launchWebView(b);
    }
}
