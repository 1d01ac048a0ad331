package com.renrolix.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renrolix.sdk.view.KintWebViewActivity;

/**
 * 游戏web UI管理器
 */
class WebViewPopup implements View.OnClickListener {
    /**
     * Slide-in web panel shown as a WindowManager overlay over the whole screen. Its JS bridge
     * "CallSDK" reports account and payment events to AccountManager.
     */
    private Context context;
    private WebView webView;
    private ImageButton closeButton;
    private View maskView;
    private FrameLayout container;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;
    private boolean attached = false;
    private Animation.AnimationListener animationListener = null;
    private boolean slideIn = false;
    private String url;
    // The page shown now: only a page of the site the popup was opened on may use the bridge.
    private volatile String pageUrl;
    private OnCloseListener listener;
    private boolean animationEnded = false;
    /**
     * Fallback for onAnimationEnd: it runs 360 ms after each animation starts, so the hide or
     * remove still happens if the animation never reports its end. animationListener is set in
     * playAnimation before this message is sent.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (animationEnded == false) {
                animationListener.onAnimationEnd(null);
            }
            return false;
        }
    });
    private boolean removeOnHide = true;

    // 关闭按钮回调接口
    public interface OnCloseListener {
        // 关闭时回调
        void onClose();
    }

    // 构造
    public WebViewPopup(Context ctx) {
        context = ctx;
        init();
    }

    /**
     * 设置关闭按钮回调接口
     */
    public void setOnCloseListener(OnCloseListener listener) {
        this.listener = listener;
    }

    /**
     * url is the address given to show(). pageUrl follows every page start, so this stays true
     * only while the current page is on the same site as the opened one.
     */
    private boolean fromOpenedSite() {
        return KintWebViewActivity.sameSite(url, pageUrl);
    }

    // 游戏web界面js接口
    class JsBridge {
        @JavascriptInterface
        public void chargeDone(boolean paySucceed) {
            Log.d("WebView", "=============chargeDone: " + paySucceed);
        }

        /**
         *  call web close button
         */
        @JavascriptInterface
        public void clickOnClose() {
            close();
        }
        @JavascriptInterface
        public void clickOnFailure() {
            if (!fromOpenedSite()) return;
            SdkLogger.debug("pay:onFailure");
            // Request code 20170803 with result 104 reports a failed payment; 103 below reports
            // success.
            AccountManager.getInstance().onActivityResult(20170803, 104, new Intent());
            close();
        }
        @JavascriptInterface
        public void clickOnSuccess() {
            if (!fromOpenedSite()) return;
            SdkLogger.debug("pay:onsuccess");
            AccountManager.getInstance().onActivityResult(20170803, 103, new Intent());
            close();
        }

        /**
         *  web tell sdk to switch account
         */
        @JavascriptInterface
        public void switchAccount() {
            if (!fromOpenedSite()) return;
            AccountManager.getInstance().onActivityResult(20170803, 101, new Intent());
            close();
        }

        /**
         *  web tell sdk to logout
         */
        @JavascriptInterface
        public void logout(){
            if (!fromOpenedSite()) return;
            AccountManager.getInstance().onActivityResult(20170803, 102, new Intent());
            close();
        }

        /**
         *  web tell sdk to upgrade account
         */
        @JavascriptInterface
        public void upgradeAccount(String phone, String smsCode) {
            if (!fromOpenedSite()) return;
            AccountManager.getInstance().saveAccount(phone, smsCode);
        }

        /**
         *  visit website
         */
        @JavascriptInterface
        public void showInWebViewActivity(String url, boolean inBrowser) {
            if (!fromOpenedSite()) return;
            // inBrowser hands the URL to an external browsable app. Otherwise the SDK's own web
            // page opens with the URL in the bundle.
            if(inBrowser){
                Intent intent= new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                SdkController.getInstance().launchWebView(bundle);
            }
        }

        @JavascriptInterface
        public void payInWebViewActivity(String orderUrl, boolean inBrowser) {
            if (!fromOpenedSite()) return;
            if(inBrowser){
                Intent intent= new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(orderUrl));
                context.startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("url", orderUrl);
                // The "pay" tag is what sets this launch apart from showInWebViewActivity.
                bundle.putString("tag", "pay");
                SdkController.getInstance().launchWebView(bundle);
            }
        }

        /**
         * copy text to clip board
         */
        @JavascriptInterface
        public void clickOnCopy(String text) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("", text));
            Toast.makeText(context, "已复制到剪切板！", Toast.LENGTH_SHORT).show();
        }

        /**
         *  未读消息数
         */
        @JavascriptInterface
        public void unReadMsgNum(int sum) {
            SdkController.getInstance().showCount(sum);
        }
    }

    // 执行显示/隐藏UI动画
    private void playAnimation(boolean show) {
        // slideIn is set before posting, and the shared listener reads it when the animation ends
        // to decide between hiding and showing the close button.
        slideIn = show;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation animation = null;

                // get the size of web area
                FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();

                // the offset of animation
                int startX = 0;
                int endX = 0;
                int startY = 0;
                int endY = 0;

                // set animation when dialog show up or hide
                if (isLandscape()) {
                    if (slideIn) {
                        startX = - webParams.width;
                        endX = 0;
                    } else {
                        startX = 0;
                        endX = - webParams.width;
                    }
                } else {
                    if (slideIn) {
                        startY = webParams.height;
                        endY = 0;
                    } else {
                        startY = 0;
                        endY = webParams.height;
                    }
                }

                // start animation, web view
                animation = new TranslateAnimation(startX, endX, startY, endY);
                animation.setDuration(350);
                // fillAfter keeps the panel at its end position, so after a hide it stays
                // off-screen until the window is removed or hidden.
                animation.setFillAfter(true);

                // setting animation listener
                if (animationListener == null) {
                    animationListener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation anim) {
                            closeButton.setVisibility(View.GONE);
                            animationEnded = false;
                        }
                        @Override
                        public void onAnimationRepeat(Animation anim) {}

                        // callback on animation finished
                        @Override
                        public void onAnimationEnd(final Animation anim) {
                            // Both the real animation end and the handler fallback reach this
                            // block. The animationEnded flag makes the remove or hide run only
                            // once per animation.
                            synchronized (animationListener) {
                                if (animationEnded == false) {
                                    animationEnded = true;

                                    if (slideIn == false) {
                                        if (removeOnHide) {
                                            try {
                                                // attached is cleared even if removeView throws, so
                                                // the next show() adds the window again.
                                                windowManager.removeView(container);
                                            } catch (Exception e) {}
                                            attached = false;
                                        } else {
                                            container.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                        closeButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    };
                }
                animation.setAnimationListener(animationListener);
                // start animation
                webView.clearAnimation();
                webView.startAnimation(animation);

                // the delay is 360ms
                handler.sendEmptyMessageDelayed(0, 360);
            }
        });
    }

    // 初始化
    private void init() {

        // get windows manage
        windowManager = (WindowManager) ((Activity) context).getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // get the size of screen
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        // create the WindowManager LayoutParams object
        layoutParams = new WindowManager.LayoutParams();

        // Overlay window type depends on API level: TYPE_APPLICATION_OVERLAY from 26, TYPE_PHONE
        // for 23–25, TYPE_TOAST for 19–22, and TYPE_PHONE below that.
        int floatType = WindowManager.LayoutParams.TYPE_PHONE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            floatType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            floatType = WindowManager.LayoutParams.TYPE_PHONE;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            floatType = WindowManager.LayoutParams.TYPE_TOAST;

        layoutParams.type = floatType;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        initViews();
    }

    // 初始化UI View
    private void initViews() {

        // create web, background mask and close button
        container = new FrameLayout(context);
        webView = new WebView(context);
        closeButton = new ImageButton(context);
        maskView = new View(context);
        maskView.setBackgroundColor(Color.TRANSPARENT);

        // setting the close button background
        if (isLandscape())
            closeButton.setBackgroundResource(ResourceLookup.getResourceId(context, "mipmap", "yx3x_sdk_arrow_left"));
        else
            closeButton.setBackgroundColor(Color.GREEN);

        closeButton.setOnClickListener(this);
        maskView.setOnClickListener(this);

        // insert the web into container, then inser coantainer into global view
        container.addView(maskView);
        container.addView(webView);
        container.addView(closeButton);

        // web control background
        webView.setBackgroundColor(Color.WHITE);

        // web setting
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        //设置WebView推荐使用的窗口。使用html的<meta>标签
        webView.getSettings().setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webView.getSettings().setLoadWithOverviewMode(true);
        // 缩放操作
        webView.getSettings().setBuiltInZoomControls(false); //不显示缩放控件
        webView.getSettings().setSupportZoom(false); //设置是否支持变焦
        webView.setHorizontalScrollBarEnabled(false);//不显示水平滚动条
        webView.setVerticalScrollBarEnabled(false);//不显示垂直滚动条
        //注册JS接口
        webView.addJavascriptInterface(new JsBridge(), "CallSDK");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (url.startsWith("http")) {
                    SdkLogger.debug("client:" + url);
                } else {

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                        handled = true;
                    } catch (Exception e) {
                        if (url.startsWith("weixin:")) {
                            //prompt install weixin
                            ToastHelper.show(context, "使用微信支付必须安装微信APP");
                        }

                        webView.loadUrl(WebViewPopup.this.url);
                        handled = true;
                    }

                }

                return handled;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("Yx3xPopWebView", "---------------------------- " + " " + url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated on every page start, redirects included, so bridge checks follow the
                // page now shown.
                pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    // 布局
    private void updateLayout() {
        // init web and close button position
        if (isLandscape()) {
            // Landscape on a 2400x1080 screen: panel 1200 wide, web view 1200*11/12 = 1100 wide,
            // close button 100 wide and 1080/6 = 180 tall.
            layoutParams.width = screenWidth / 2;
            layoutParams.height = screenHeight;
            layoutParams.x = 0;
            layoutParams.y = 0;

            // web
            FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            webParams.gravity = Gravity.LEFT | Gravity.TOP;
            webParams.width = (int) (layoutParams.width * 11 / 12.0);
            webParams.height = layoutParams.height;


            // button
            FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
            closeParams.gravity = Gravity.RIGHT | Gravity.CENTER;
            closeParams.width = layoutParams.width - webParams.width;
            closeParams.height = layoutParams.height / 6;
            closeParams.setMargins(0,0, layoutParams.width, 0);

        } else {
            // total layout size
            layoutParams.width = screenWidth;
            // Portrait on a 1080x2400 screen: panel 1920 tall, web view 1920*91/96 = 1820 tall,
            // close button 100 tall and 1080/6 = 180 wide.
            layoutParams.height = screenHeight * 8 / 10;
            layoutParams.x = 0;
            layoutParams.y = screenHeight / 2;

            // set web layout
            FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams)webView.getLayoutParams();
            webParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            webParams.width = layoutParams.width;
            webParams.height = (int)(layoutParams.height * 91 / 96.0);

            // set button layout
            FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            closeParams.gravity = Gravity.CENTER | Gravity.TOP;
            closeParams.width =  layoutParams.width / 6;
            closeParams.height = layoutParams.height - webParams.height;
            closeParams.setMargins(0,screenHeight - webParams.height - closeParams.height, 0,0);
        }

        // mask view resize
        FrameLayout.LayoutParams maskParams = (FrameLayout.LayoutParams)maskView.getLayoutParams();
        maskParams.width = screenWidth;
        maskParams.height = screenHeight;

        // global view layout update
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        windowManager.updateViewLayout(container, layoutParams);
    }

    // 显示
    public void show(String url) {
        try {

            // get the size of screen
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();

            // show global view
            if (!attached) {
                // Without overlay permission, show() returns before any view is added or any page
                // is loaded.
                if (!PermissionManager.checkOverlayPermission())
                    return;

                try {
                    windowManager.addView(container, layoutParams);
                    attached = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateLayout();

            } else
                updateLayout();

            container.setVisibility(View.VISIBLE);

            // set close button
            if (isLandscape())
                closeButton.setBackgroundResource(ResourceLookup.getResourceId(context, "mipmap", "yx3x_sdk_arrow_left"));
            else
                closeButton.setBackgroundResource(ResourceLookup.getResourceId(context, "mipmap", "yx3x_sdk_arrow_down"));

            // appear animation
            playAnimation(true);

            // An empty url re-shows the panel with the current page and no reload. A new url first
            // clears WebView databases, cache and form data. url and pageUrl are set before
            // loading, so the bridge check holds from the first page.
            if (!TextUtils.isEmpty(url)) {

                // clean web-cache, balance and pay
                context.deleteDatabase("WebView.db");
                context.deleteDatabase("WebViewCache.db");
                webView.clearCache(true);
                webView.clearFormData();
                context.getCacheDir().delete();

                this.url = url;
                pageUrl = url;
                // load page
                webView.loadUrl(url);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏
     */
    public void hide(boolean removeOnHide) {
        // removeOnHide is read when the animation ends: true removes the window, false only sets
        // it GONE. Nothing happens if the window isn't attached.
        this.removeOnHide = removeOnHide;
        if (attached)
            playAnimation(false);
    }

    /**
     * 是否已添加到窗口
     */
    public boolean isAttached() {
        return attached;
    }

    /**
     * 关闭
     */
    public void close() {
        // close() always removes the window once its animation ends.
        removeOnHide = true;

        if (attached)
            playAnimation(false);
    }

    /**
     * 是否横屏
     */
    public boolean isLandscape() {
        // Any orientation other than landscape, undefined included, is treated as portrait.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return true;
            case Configuration.ORIENTATION_PORTRAIT:
                return false;
        }
        return false;
    }

    /**
     * 监听关闭按钮
     */
    @Override
    public void onClick(View view) {

        // Both the close button and a tap on the mask end up here and notify the listener. The
        // bridge's clickOnClose calls close() without notifying it.
        close();

        if(listener != null)
            listener.onClose();
    }
}
