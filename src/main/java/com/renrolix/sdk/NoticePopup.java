/*
 * Shows server-provided HTML in a centered PopupWindow backed by a WebView, then carries out a
 * follow-up action when the page closes it. setNoticeContent stores the action and loads the HTML;
 * when loading reaches 100% the chrome client posts message 2 and the popup appears. The page
 * talks back through the FromSDK JavaScript object. Its hideWindow posts message 1, which
 * dismisses the popup and runs the stored action; its openInBrowser hands a link to an external
 * app. Page progress and bridge calls both go through one Handler, so all popup work happens on
 * the thread that created it.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

class NoticePopup {

    /**
     * What to do after the page closes the popup. LOGIN_SUCCESS only closes it.
     */
    enum NoticeAction {
        LOGIN_SUCCESS,
        EXIT_APP,
        SERVER_CLOSE,
    }


    private Context context;
    private WebView webView;
    private PopupWindow popup;
    private NoticeAction action;

    /**
     * Message 1 closes the popup and runs the action, message 2 shows it, and other values are
     * ignored. The handler is bound to the constructing thread's Looper.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onDismissed();
                    break;
                case 2:
                    showPopup();
                    break;
            }
            return false;
        }
    });

    public NoticePopup(Context con) {
        context = con;
        setupPopup();
    }

    /**
     * Matches the platform WEB_URL pattern against the whole string, so a link with surrounding
     * text is rejected.
     */
    private boolean isValidUrl(String link) {
        return Patterns.WEB_URL.matcher(link).matches();
    }

    private void setupPopup() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        popup = new PopupWindow(context);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(ResourceLookup.getResourceId(context, "style", "yx3x_sdk_2_dialog_anim"));
        // Touches outside do not close the popup, so the page itself must call hideWindow.
        popup.setOutsideTouchable(false);
        popup.setContentView(createContentView());
        popup.setBackgroundDrawable(null);
    }


    private View createContentView() {
        View customNoticeLayoutView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_2_popup_notice"), null);
        webView = customNoticeLayoutView.findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_popup_notice"));
        WebSettings webSetting = webView.getSettings();
        // JavaScript must be enabled for the page to reach the FromSDK bridge.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new NoticeChromeClient());
        webView.setWebViewClient(new NoticeWebViewClient());
        // Exposes hideWindow and openInBrowser to the page under the name FromSDK.
        webView.addJavascriptInterface(new NoticeJsBridge(), "FromSDK");
        return customNoticeLayoutView;
    }


    /**
     * Centered over the Activity's decor view, so the context must be an Activity whose window is
     * attached.
     */
    public void showPopup() {
        popup.showAtLocation(((Activity) context).getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
    }

    public void setNoticeContent(NoticeAction ac, String html) {
        action = ac;
        // Null or empty HTML loads nothing, so this call brings no new showing, but the action is
        // still replaced.
        if (html != null && !html.equals(""))
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8",
                    null);
    }

    public void onDismissed() {
        popup.dismiss();
        // SERVER_CLOSE reports success with null to the general callback, and EXIT_APP opens the
        // exit dialog.
        if (action == NoticeAction.SERVER_CLOSE) {
            AccountManager.getInstance().getGeneralCallback().onSuccess(null);
        } else if (action == NoticeAction.EXIT_APP) {
            new ExitAppDialog(context).show();
        }
    }

    class NoticeWebViewClient extends WebViewClient {
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Every link opens inside the same WebView rather than in a browser. Returning true marks
         * the link as handled.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

    }

    class NoticeChromeClient extends WebChromeClient {
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // A show request is posted each time progress reaches 100, including for linked pages
            // loaded into the same view.
            if (newProgress == 100) {
                handler.sendEmptyMessage(2);
            }
        }

        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

    }

    class NoticeJsBridge {
        /**
         * WebView calls bridge methods off the UI thread, so this one only posts message 1.
         */
        @JavascriptInterface
        public void hideWindow() {
            handler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void openInBrowser(String url) {
            // Links that fail the URL pattern, or that no app can open, are dropped silently.
            if (isValidUrl(url)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        }
    }
}
