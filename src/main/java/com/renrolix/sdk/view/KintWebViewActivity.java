/*
 * Hosts a portrait WebView for the page named by the "url" extra and gives its script a bridge,
 * CallSDK, for reporting payment, logout, account switch and account upgrade. The bridge's result
 * and account methods act only while the page now shown shares its last two host labels with the
 * first url, which onPageStarted keeps current. Outcomes reach the caller as result codes, and one
 * progress dialog, shared by all instances, covers each page load.
 */
package com.renrolix.sdk.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renrolix.sdk.AccountManager;
import com.renrolix.sdk.DeviceInfo;
import com.renrolix.sdk.ProgressDialog;
import com.renrolix.sdk.ResourceLookup;
import com.renrolix.sdk.SdkController;
import com.renrolix.sdk.SdkLogger;
import com.renrolix.sdk.ToastHelper;

public class KintWebViewActivity extends Activity {


    /**
     * WebView calls these methods on its own background thread, not the main thread, which is why
     * pageUrl is volatile.
     */
    class PayJsBridge {
        @JavascriptInterface
        public void chargeDone(boolean payStatus) {
            // Only records the status; onBackPressed later turns it into result 103 for true or
            // 104 for false on pay views.
            if (!fromOpenedSite()) return;
            Log.d("WebView", "=============chargeDone: " + payStatus);
            mPayStatus = payStatus;
        }

        @JavascriptInterface
        public void clickOnClose() {
            finish();
        }


        @JavascriptInterface
        public void clickOnCopy(String cardNum) {
            // 得到剪贴板管理器
            ClipboardManager cmb = (ClipboardManager) KintWebViewActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("", cardNum));
            Toast.makeText(KintWebViewActivity.this, "已复制到剪切板！", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void clickOnFailure() {
            if (!fromOpenedSite()) return;
            // Result 104 marks a failed payment, the same code the back key sets when no success
            // was reported.
            SdkLogger.debug("pay:onFailure");
            //支付失败
            setResult(104, new Intent());
            finish();
        }

        @JavascriptInterface
        public void clickOnSuccess(){
            if (!fromOpenedSite()) return;
            // Result 103 marks success, as the back key does after chargeDone(true).
            SdkLogger.debug("pay:onsuccess");
            //支付成功
            setResult(103, new Intent());
            finish();
        }


        @JavascriptInterface
        public void logout(){
            if (!fromOpenedSite()) return;
            // Result 102 reports a logout to the caller.
            setResult(102, new Intent());
            finish();
        }

        @JavascriptInterface
        public void switchAccount(){
            if (!fromOpenedSite()) return;
            // Result 101 asks the caller to switch account.
            setResult(101, new Intent());
            finish();
        }

        @JavascriptInterface
        public void upgradeAccount(String userName, String password){
            if (!fromOpenedSite()) return;
            AccountManager.getInstance().saveAccount(userName,password);
        }

    }

    /**
     * Url given to showWebView; it sets the site the bridge checks against and is reloaded when a
     * non-web link cannot be opened.
     */
    private String openedUrl;
    // The page shown now: only a page of the site the view was opened on may use the bridge.
    private volatile String pageUrl;

    private boolean fromOpenedSite() {
        return sameSite(openedUrl, pageUrl);
    }

    /** Whether both urls' hosts end in the same last two labels, as pay.a.example and passport.a.example. */
    public static boolean sameSite(String url1, String url2) {
        // A url with no host yields null, which never matches, so such pages fail the check.
        String site1 = site(url1);
        return site1 != null && site1.equals(site(url2));
    }

    private static String site(String url) {
        String host = Uri.parse(url).getHost();
        // Keeps the text after the second-to-last dot: in pay.a.example the last dot is at 5 and
        // the one before at 3, giving a.example; with one dot or none, lastIndexOf gives -1, plus
        // 1 is 0, and the host is kept whole.
        return host == null ? null : host.substring(host.lastIndexOf('.', host.lastIndexOf('.') - 1) + 1);
    }

    private boolean mPayStatus = false;
    private boolean isPayView = false;
    private WebView webView;

    @Override
    public void finish() {
        // Cleared here and in onDestroy, so it drops whether the activity closes itself or the
        // system destroys it.
        SdkController.isLaunching = false;
        removeProgressDialog();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(ResourceLookup.getResourceId(this, "layout", "yx3x_sdk_2_activity_web_view"));
        webView = findViewById(ResourceLookup.getResourceId(getBaseContext(), "id", "yx3x_sdk_main_webview"));

        if (webView == null) {
            SdkLogger.debug("webview null");
        } else {
            SdkLogger.debug("webview load ...");

            Bundle bundle = getIntent().getExtras();
            String url = bundle.getString("url");
            String tag = bundle.getString("tag");  // 页面标识

            if (tag != null && tag.equals("pay")) {
                isPayView = true;
            }
            showWebView(url);
        }
    }

    private void showWebView(String url) {

        // Without network only a toast shows; no page loads and openedUrl stays null.
        if (!DeviceInfo.isNetworkAvailable(this)) {
            ToastHelper.show(this, "网络不可用，请检查网络状态");
        } else {
            openedUrl = url;
            pageUrl = url;
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            webView.addJavascriptInterface(new PayJsBridge(), "CallSDK");
            // 调起系统浏览器进行下载
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    // Downloads leave the view: the url goes to an app that can browse it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            // chromeClient
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                }
            });

            // webviewclient
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    removeProgressDialog();
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Keeps the site check current; after a redirect to another site the checked
                    // bridge methods do nothing.
                    pageUrl = url;
                    showProgressDialog("正在加载...");
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    removeProgressDialog();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // A load error closes the screen only when the network is down; other errors
                    // leave the page as is.
                    if (!DeviceInfo.isNetworkAvailable(getBaseContext())) {
                        ToastHelper.show(getBaseContext(), "网络不可用，请检查网络状态");
                        finish();
                    }
                }

                // 重写此方法可以让webview处理https请求
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // http and https links stay in the view (false lets WebView load them); other
                    // schemes go to an external app.
                    if (url.startsWith("http")) {
                        SdkLogger.debug("client:" + url);
                        return false;
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            //weixin: 为支付的url
                            if(url.startsWith("weixin:")){
                                ToastHelper.show(getBaseContext(), "使用微信支付必须安装微信APP");
                            }
                            // When no app takes the link the first page is reloaded, after a toast
                            // for weixin: links saying the app is needed.
                            webView.loadUrl(openedUrl);
                        }
                    }
                    return true;
                }
            });
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        SdkController.isLaunching = false;
        removeProgressDialog();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Pay views always close with a result, 103 if chargeDone last said true, else 104; other
        // views set none.
        if (isPayView) {
            if (mPayStatus == false) {
                setResult(104, new Intent());
            } else {
                setResult(103, new Intent());
            }
        }
        finish();
    }

    /**
     * Static, so one dialog serves every instance; it is read and changed under the ProgressDialog
     * class lock, since finish, which removes it, can also run on the bridge thread.
     */
    private static ProgressDialog progressDlg;

    public void removeProgressDialog() {
        synchronized (ProgressDialog.class) {
            if (progressDlg != null) {
                progressDlg.cancel();
                progressDlg = null;
            }
        }
    }

    public void showProgressDialog(String text) {
        synchronized (ProgressDialog.class) {
            // A dialog already showing keeps its message; the new text is dropped.
            if (progressDlg == null) {
                progressDlg = new ProgressDialog(this);
            }
            if (!progressDlg.isShowing()) {
                progressDlg.showMessage(text);
            }
        }
    }
}
