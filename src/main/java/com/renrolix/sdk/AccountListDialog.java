/*
 * Lists the accounts that a password-recovery check returned. Tapping one opens
 * SetNewPasswordDialog with the stored hash and that username, and the close button returns to
 * LoginDialog. The account map comes from the constructor; only the avatar URL-to-path map is read
 * from local storage. populateList builds a row per account, decodes cached avatar files and
 * queues the missing URLs. loadAvatars downloads that queue once, merges and saves the new paths,
 * then repaints rows by matching each icon's tag.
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

public class AccountListDialog extends NoticeDialogBase implements View.OnClickListener {

    private ImageButton closeButton;
    private LinearLayout accountListLayout;

    /**
     * Username to avatar URL. The constructor's map replaces this default, and populateList
     * iterates it directly.
     */
    private Map<String, String> accounts = new HashMap<String, String>();
    private Map<String, String> avatarPaths = new HashMap<String, String>();
    /**
     * URLs lacking a readable local file, collected without duplicates and downloaded together.
     */
    private List<String> pendingAvatars = new ArrayList<String>();
    /**
     * Set when the download begins and never reset here, so downloading happens at most once per
     * dialog.
     */
    private boolean avatarLoading = false;
    private HttpClient request;
    /**
     * Not read in this class except to pass it on to SetNewPasswordDialog with the chosen
     * username.
     */
    private String hash;

    public AccountListDialog(Context context, String hash, Map<String, String> accounts) {
        super(context);

        // Keeps a reference to the caller's map; the rows are built from it when onCreate runs.
        this.accounts = accounts;
        this.hash = hash;
    }

    private void initViews() {
        closeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_acc_list"));

        accountListLayout = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_find_acc_list_layout"));
        // Clears the layout so that loadAvatars, which looks up an icon in every child, only meets
        // account rows.
        accountListLayout.removeAllViews();

        closeButton.setOnClickListener(this);
    }

    private void loadAvatarPaths() {
        avatarPaths = LocalDataWriter.loadAccountMap(StoragePaths.URL_TO_PATH_FILE);
        // A missing stored map becomes an empty one, because populateList looks URLs up in it
        // without a null check.
        avatarPaths = (avatarPaths == null ? new HashMap<String, String>() : avatarPaths);
        populateList();
    }

    private void populateList() {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Iterator<String> itr = accounts.keySet().iterator(); itr.hasNext(); ) {
            View item = inflater.inflate(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_history_account_item"), null);

            ImageView itemIcon = item.findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_his_acc_item_img"));
            TextView itemLabel = item.findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_his_acc_item_txt"));

            String username = itr.next();
            String avatarUrl = accounts.get(username);
            itemLabel.setText(username);

            // The icon's tag stores its avatar URL so the download callback can find the row.
            itemIcon.setTag(avatarUrl);
            String path = avatarPaths.get(avatarUrl);
            // Both a recorded path and an existing file are required; otherwise the URL is queued
            // for download.
            if (!TextUtils.isEmpty(path) && LocalDataWriter.fileExists(path)) {

                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {
                    itemIcon.setImageBitmap(bitmap);
                }
            } else if (!pendingAvatars.contains(avatarUrl)) {
                pendingAvatars.add(avatarUrl);
            }

            // The username tag tells onClick which account was chosen.
            item.setTag(username);
            item.setOnClickListener(this);

            accountListLayout.addView(item);
        }

        // Called after all rows exist so that the callback can repaint them.
        loadAvatars();
    }

    private void loadAvatars() {
        // Returns early when a download is already under way or nothing is queued.
        if (avatarLoading || pendingAvatars.size() == 0) {
            return;
        } else {
            avatarLoading = true;
        }

        FileDownloader downloader = new FileDownloader();
        downloader.downloadAll(pendingAvatars, StoragePaths.HEAD_IMG_DIR, new Yx3xSDKCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject responseData) {

                SdkLogger.debug("头像图片加载：" + responseData.toString());

                try {

                    try {
                        JSONArray icons = responseData.getJSONArray("urls_to_path");
                        for (int i = 0; i < icons.length(); i++) {
                            JSONObject icon = icons.getJSONObject(i);
                            // Merges each {url, path} result, overwriting any earlier path for
                            // that URL, before saving the whole map.
                            avatarPaths.put(icon.getString("url"), icon.getString("path"));
                        }

                        LocalDataWriter.saveAvatarPaths(avatarPaths);

                        // Repaints every row whose tagged URL now maps to an existing file; rows
                        // without one keep their image.
                        for (int i = 0; i < accountListLayout.getChildCount(); i++) {
                            ImageView icon = accountListLayout.getChildAt(i)
                                                    .findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_his_acc_item_img"));

                            String url = (String) icon.getTag();
                            String path = avatarPaths.get(url);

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
                // Failure is only logged, and avatarLoading stays true, so there is no retry.
                SdkLogger.debug("头像图片加载失败：" + responseData.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the close button and the rows have this listener, so every other click is a row.
        if (v.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_btn_close_acc_list")) {

            if (request != null) {

                // 销毁未完成的请求
                request.close();
                request = null;
            }

            // 点击关闭按钮，回到登录
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPA.jbcl);

            new LoginDialog(context).show();
            cancel();

        } else {
            // 点击账号，进入设置新密码界面
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_FPA.jla);

            // Uses the hash from the recovery check together with the tapped row's username.
            new SetNewPasswordDialog(context, hash, (String) v.getTag()).show();
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_find_psw_list"));

        // The layout is set first so that initViews can find the views. Avatar paths are loaded
        // afterwards because populateList adds rows to the bound layout.
        initViews();

        // 加载头像
        loadAvatarPaths();
    }
}
