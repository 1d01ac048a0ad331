/*
 * Shows the accounts previously used on this device as a list of rows with avatars, and opens
 * LoginDialog either blank (close button) or with the tapped row's username. onCreate binds the
 * views and then loads a username-to-avatar-URL map from local storage. If that map is empty, it
 * posts an encrypted request instead, fills the map from the decrypted reply and saves it.
 * populateList adds one row per account, decodes avatar files already cached through the
 * URL-to-path map and queues the URLs that have no usable file. loadAvatars downloads the queue
 * once, merges the new paths and repaints every row whose file now exists.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.service.Yx3xOpLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountHistoryDialog extends NoticeDialogBase implements View.OnClickListener {

    private ImageButton closeButton;
    private LinearLayout accountListLayout;

    /**
     * Username to avatar URL. loadAccounts replaces this map with the stored one, and
     * fetchAccounts adds to it when nothing is stored.
     */
    private Map<String, String> accounts = new HashMap<String, String>();
    /**
     * Avatar URL to local file path. It is loaded from storage only when stored accounts exist,
     * and downloads merge into it before it is saved again.
     */
    private Map<String, String> avatarPaths = new HashMap<String, String>();
    /**
     * URLs whose avatar has no readable local file. populateList fills it without duplicates, and
     * loadAvatars passes all of them to one download.
     */
    private List<String> pendingAvatars = new ArrayList<String>();
    /**
     * Set when the download starts and never cleared here, so each dialog instance downloads at
     * most once, even after a failure.
     */
    private boolean avatarLoading = false;
    /**
     * Handle of the account-list request. onClick closes it and sets it to null, and both
     * callbacks do nothing once it is null, so a late reply is ignored.
     */
    private HttpClient request;

    public AccountHistoryDialog(Context context) {
        super(context);
    }

    private void initViews() {
        closeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_his_acc"));

        accountListLayout = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_his_acc_layout"));
        // Leaves only account rows in the layout. loadAvatars looks up the icon view in every
        // child, so any other child would give a null icon.
        accountListLayout.removeAllViews();

        closeButton.setOnClickListener(this);
    }

    private void loadAccounts() {
        accounts = LocalDataWriter.loadAccountMap(StoragePaths.ACCOUNT_TO_URL_FILE);
        // A missing stored map becomes an empty one, so the size check below works and
        // fetchAccounts can put entries into it.
        accounts = (accounts == null ? new HashMap<String, String>() : accounts);

        // 加载本地保存的账号列表
        if (accounts.size() == 0) {
            // 如果没有账号列表，则需要从服务端拉取
            fetchAccounts();
        } else {
            // 有账号列表则需加载头像
            avatarPaths = LocalDataWriter.loadAccountMap(StoragePaths.URL_TO_PATH_FILE);
            // Normalised here because populateList reads this map without a null check.
            avatarPaths = (avatarPaths == null ? new HashMap<String, String>() : avatarPaths);

            // 显示本地账号列表
            populateList();
        }
    }

    private void populateList() {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Iterator<String> itr = accounts.keySet().iterator(); itr.hasNext(); ) {
            // Inflated without a parent; addView at the end of the loop attaches the row.
            View item = inflater.inflate(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_history_account_item"), null);

            ImageView itemIcon = item.findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_his_acc_item_img"));
            TextView itemLabel = item.findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_his_acc_item_txt"));

            String username = itr.next();
            String avatarUrl = accounts.get(username);
            itemLabel.setText(username);

            // The tag keeps the avatar URL on the icon so loadAvatars can match downloaded paths
            // back to rows later.
            itemIcon.setTag(avatarUrl);
            String path = avatarPaths.get(avatarUrl);
            // Needs both a recorded path and a file on disk. A path whose file was deleted falls
            // to the else branch and is queued for download again.
            if (!TextUtils.isEmpty(path) && LocalDataWriter.fileExists(path)) {

                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // decodeStream gives null for unreadable image data; the icon then keeps its
                // layout default.
                if (bitmap != null) {
                    itemIcon.setImageBitmap(bitmap);
                }
            } else if (!pendingAvatars.contains(avatarUrl)) {
                pendingAvatars.add(avatarUrl);
            }

            // onClick reads this tag to learn which username was tapped.
            item.setTag(username);
            item.setOnClickListener(this);

            accountListLayout.addView(item);
        }

        // Runs after every row has been added, so the download callback finds all the icons it
        // must update.
        loadAvatars();
    }

    // 拉取账号列表
    private void fetchAccounts() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Current time in seconds as a decimal string, sent next to appID in plain form.
        String timestamp = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timestamp));

        // Sends deviceUuid under the "uuid" key. The values are inserted without JSON escaping.
        String requestStr = "{" + String.format("\"uuid\":\"%s\",\"gameid\":\"%s\"",
                                                SdkConfig.deviceUuid, SdkConfig.gameId)
                            + "}";

        // Only this parameter carries the device and game values, and it is RSA-encrypted as a
        // whole.
        params.add(new NameValuePair("data",
                               RsaCipher.encrypt(requestStr)));

        SdkLogger.debug("post:" + params.toString());

        // The returned handle is kept so that closing the dialog can cancel the request.
        request = HttpClient.postRequest("https://passport.example/sdkv2/member/back_username", params,
            new Yx3xSDKCallback() {

                @Override
                public void onStart() {

                    // 显示等待框
                    showLoading("正在获取信息...");
                }

                @Override
                public void onSuccess(JSONObject responseData) {

                    // 取消等待框
                    if (request != null) {

                        dismissLoading();

                        try {

                            // The reply wraps a second JSON document as the string "content". Its
                            // "result" 0 means success; any other value shows its "msg".
                            JSONObject content = new JSONObject(responseData.getString("content"));

                            switch (content.getInt("result")) {
                                case 0:

                                    // 请求成功，开始解析下发的账号列表
                                    String orgData = RsaCipher.decrypt(content.getString("data"));

                                    SdkLogger.debug("orgData===>" + orgData);

                                    // 将返回内容转换为JSON数组
                                    JSONArray accountList = new JSONArray(orgData);
                                    for (int i = 0; i < accountList.length(); i++) {
                                        JSONObject item = accountList.getJSONObject(i);

                                        // Each decrypted item needs "username" and "pic". A
                                        // repeated username keeps the last pic. A missing key
                                        // throws into the catch after earlier items were already
                                        // put into accounts, but before they are saved or shown.
                                        accounts.put(item.getString("username"), item.getString("pic"));
                                    }

                                    // avatarPaths was not loaded on this path, so it is still
                                    // empty, and populateList will queue every avatar URL for
                                    // download.
                                    LocalDataWriter.saveSavedAccounts(accounts);

                                    // 从服务端拉取了账号列表后需要下拉头像
                                    populateList();
                                    break;

                                default:
                                    showToast(content.getString("msg"));
                            }
                        } catch (JSONException e) {

                            // Also reached when decryption yields text that is not a JSON array.
                            showToast("数据解析失败，请联系示例互娱客服");
                            SdkLogger.error("获取历史登录信息出错:" + e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(JSONObject responseData) {

                    // 请求失败，返回错误信息
                    if (request != null) {

                        dismissLoading();

                        SdkLogger.debug("历史登录信息获取失败:" + responseData.toString());
                        try {
                            // Uses the failure reply's "msg" if it has one; without it the generic
                            // toast below is shown.
                            String message = responseData.getString("msg");
                            showToast("历史登录信息获取失败, " + message);
                        } catch (JSONException e) {
                            showToast("历史登录信息获取失败!");
                            e.printStackTrace();
                        }
                    }
                }
            }
        );
    }

    private void loadAvatars() {
        // Skips the download when one has already started or nothing is queued.
        if (avatarLoading || pendingAvatars.size() == 0) {
            return;
        } else {
            avatarLoading = true;
        }

        FileDownloader downloader = new FileDownloader();
        // The whole pending list is saved under HEAD_IMG_DIR, and one callback reports the
        // results.
        downloader.downloadAll(pendingAvatars, StoragePaths.HEAD_IMG_DIR, new Yx3xSDKCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject responseData) {

                SdkLogger.debug("头像图片加载：" + responseData.toString());

                try {

                    try {
                        // Results come as an array of {url, path} objects. Each one overwrites any
                        // earlier path stored for the same URL.
                        JSONArray icons = responseData.getJSONArray("urls_to_path");
                        for (int i = 0; i < icons.length(); i++) {
                            JSONObject icon = icons.getJSONObject(i);
                            avatarPaths.put(icon.getString("url"), icon.getString("path"));
                        }

                        // Persists the merged URL-to-path map.
                        LocalDataWriter.saveAvatarPaths(avatarPaths);

                        // Walks every row rather than only the queued ones and reads each row's
                        // URL back from its icon tag.
                        for (int i = 0; i < accountListLayout.getChildCount(); i++) {
                            ImageView icon = accountListLayout.getChildAt(i)
                                                            .findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_his_acc_item_img"));

                            String url = (String) icon.getTag();
                            String path = avatarPaths.get(url);

                            // Rows whose URL still has no existing file keep their current image.
                            if (TextUtils.isEmpty(path) || !LocalDataWriter.fileExists(path)) {
                                continue;
                            }

                            Bitmap bitmap = null;
                            try {
                                bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            if (bitmap != null) {
                                icon.setImageBitmap(bitmap);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Dummy finally block
                }
            }

            @Override
            public void onFailure(JSONObject responseData) {
                // Failure is only logged. avatarLoading stays true, so this dialog does not retry.
                SdkLogger.debug("头像图片加载失败：" + responseData.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the close button and the account rows are given this listener, so any other id here
        // is a row.
        if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_his_acc")) {

            if (request != null) {

                // 销毁获取历史登录信息的任务
                request.close();
                // Cleared after closing so that callbacks arriving later skip their work.
                request = null;
            }

            // 点击关闭按钮，回到登录
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FA.hbcl);

            // The next dialog is shown before this one is cancelled.
            new LoginDialog(context).show();
            cancel();

        } else {
            // 点击账号，进入登录界面
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FA.hla);

            // Hands the tapped row's username to LoginDialog.
            new LoginDialog(context, (String) v.getTag()).show();
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because findViewById reads from it.
        // loadAccounts comes after initViews because populateList adds rows to accountListLayout.
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_history_account"));

        initViews();

        // 加载账号列表
        loadAccounts();
    }
}
