/*
 * Caches the current login account and token, a newest-first history of accounts with their
 * tokens, real-name notice times keyed by token, and each agent's message icon URL and file path,
 * all in one key-value store created by init. Stored data is only touched after isAvailable
 * passes, which needs init to have run and its context, used as an Activity, not to be finishing.
 * After the activity finishes, the store is dropped and calls do nothing or return their defaults
 * until init runs again. saveLoginSession feeds recordAccount for the history, and the icon
 * methods compare stored URLs with new ones to pick the icons to download.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.renrolix.sdk.model.Yx3xUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 账号、登录信息及消息图标的本地缓存
 */
public class AccountStore {

    /**
     * Single shared instance created on the first getInstance call; isAvailable reads its context,
     * so init must be called on this instance before anything is stored.
     */
    private static AccountStore instance;

    /**
     * Set by init and cast to Activity in isAvailable, so anything other than an Activity context
     * makes that cast throw.
     */
    private Context context;
    /**
     * Null until init, and set back to null by isAvailable once the activity is finishing, which
     * turns off all reads and writes.
     */
    private PrefsStore store;

    private AccountStore() {

    }

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static AccountStore getInstance() {
        if (instance == null) {
            synchronized (AccountStore.class) {
                if (instance == null) {
                    instance = new AccountStore();
                }
            }
        }
        return instance;
    }

    /**
     * Moves account to the front of the history with token at the same position, first removing
     * any older entry for that account, so each account appears once, newest first. Example:
     * stored "a,b" / "ta,tb" with recordAccount("b","tb2") gives "b,a" / "tb2,ta". An empty
     * account or token is ignored.
     */
    private void recordAccount(String account, String token) {
        if (!this.isAvailable()) {
            return;
        }
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            return;
        }

        List<String> accountList = readAccountList();
        List<String> tokenList = readTokenList();
        if (accountList == null) {
            // The accounts and their tokens are kept as two comma-joined strings whose positions
            // pair up, so both strings must always be edited at the same index.
            store.putString("VSG_SDK_SHARE_PROFERENCE_LIST_ACCOUNT", account);

            store.putString("VSG_UID_PAIR_", token);
        } else {
            if (accountList.contains(account)) {
                int index = accountList.indexOf(account);
                accountList.remove(index);
                tokenList.remove(index);
            }
            accountList.add(0, account);
            tokenList.add(0, token);

            StringBuffer sbAccount = new StringBuffer();
            StringBuffer sbToken = new StringBuffer();
            // The loop stops at the shorter list, so surplus entries in either stored string are
            // dropped on rewrite; only the first item is written without a leading comma.
            for (int i = 0; i < accountList.size() && i < tokenList.size(); ++i) {
                if (i == 0) {
                    sbAccount.append(accountList.get(i));
                    sbToken.append(tokenList.get(i));
                } else {
                    sbAccount.append("," + accountList.get(i));
                    sbToken.append("," + tokenList.get(i));
                }
            }

            store.putString("VSG_SDK_SHARE_PROFERENCE_LIST_ACCOUNT", sbAccount.toString());
            store.putString("VSG_UID_PAIR_", sbToken.toString());
        }
    }

    /**
     * False before init, and false once the context Activity is finishing. In that case it also
     * clears store, so later calls return false without touching the activity until init supplies
     * a new one.
     */
    private boolean isAvailable() {
        boolean available = true;
        if (store == null) {
            available = false;
        } else {
            if (((Activity) instance.context).isFinishing()) {
                store = null;
                available = false;
            }
        }
        return available;
    }

    /**
     * Splits the stored comma-joined account string into a list, for example "b,a" into [b, a].
     * Returns an empty list, never null, when the store is unavailable or the string is empty.
     */
    private List<String> readAccountList() {
        List<String> accounts = new ArrayList<String>();
        if (this.isAvailable()) {
            String str = store.getString("VSG_SDK_SHARE_PROFERENCE_LIST_ACCOUNT");
            if (!str.equalsIgnoreCase("")) {
                String[] strs = str.split(",");
                for (String s : strs) {
                    accounts.add(s);
                }
            }
        }
        return accounts;
    }

    /**
     * Same as readAccountList but for the token string, so index i here pairs with index i of the
     * account list.
     */
    private List<String> readTokenList() {
        List<String> tokens = new ArrayList<String>();
        if (this.isAvailable()) {
            String str = store.getString("VSG_UID_PAIR_");
            if (!str.equalsIgnoreCase("")) {
                String[] strs = str.split(",");
                for (String s : strs) {
                    tokens.add(s);
                }
            }
        }
        return tokens;
    }

    /**
     * Returns the entries of iconList (agent ID to URL) whose icons must be downloaded: no URL
     * stored, a different URL stored, or the same URL with no stored path or with its file gone.
     * Stale path keys are removed along the way. For a changed URL, the stored URL, the path and
     * the old icon file are deleted. Returns null when the store is unavailable or iconList is
     * null; an empty map means every icon is current.
     */
    public Map<String, String> getIconsToLoad(Map<String, String> iconList) {
        if (this.isAvailable()) {
            if (iconList == null) return null;

            SdkLogger.error("getHasToLoadMsgIconList======================：");

            Iterator<String> it = iconList.keySet().iterator();

            Map<String, String> toLoad = new HashMap<String, String>();

            while (it.hasNext()) {
                String agentID = it.next();
                // Each agent has two keys, icon-list-<id>-url and icon-list-<id>-path;
                // saveMsgIconList and getMsgIconPath build the same strings, so all three must
                // change together.
                String key = "icon-list-" + agentID + "-url";
                String sPKey = "icon-list-" + agentID + "-path";
                String sPreUrl = store.getString(key);
                String sPrePath = store.getString(sPKey);
                String sNewUrl = iconList.get(agentID);

                SdkLogger.error("getHasToLoadMsgIconList======================urlKey：" + key + "  pathKey：" + sPKey + "  preUrl：" + sPreUrl + "  url：" + sNewUrl);
                //有
                if (!TextUtils.isEmpty(sPreUrl)) {

                    //url匹配
                    if (sPreUrl.equals(sNewUrl)) {
                        //没有路径
                        if (TextUtils.isEmpty(sPrePath)) {
                            toLoad.put(agentID, sNewUrl);
                        } else {
                            //有路径但文件不存在
                            if (!LocalFileOperate.fileExists(sPrePath)) {
                                store.remove(sPKey);
                                toLoad.put(agentID, sNewUrl);
                            }
                        }

                    } else {
                        //url不匹配
                        //删除所有
                        store.remove(key);
                        store.remove(sPKey);

                        //删除旧的图标文件
                        if (!TextUtils.isEmpty(sPrePath)) {
                            LocalFileOperate.deleteFile(sPrePath);
                        }

                        toLoad.put(agentID, sNewUrl);
                    }
                } else {
                    // With no stored URL, any leftover path for this agent is dropped before its
                    // icon is queued.
                    store.remove(sPKey);
                    toLoad.put(agentID, sNewUrl);
                }
            }

            return toLoad;
        }
        return null;
    }

    /**
     * Must run before the other methods, and again after the activity finishes, because
     * isAvailable discards the store at that point.
     */
    public void init(Context context) {
        this.context = context;
        this.store = new PrefsStore(context, "VSG_CACHE_FILE");
    }

    /**
     * Clears the current login only when it belongs to account; the account history is left as it
     * is.
     */
    public void removeLoginAccount(String account) {
        if (this.isAvailable()) {
            String loginAcc = store.getString("VSG_SDK_SP_LOGIN_ACCOUNT");
            if (loginAcc != null && loginAcc.equals(account)) {
                store.remove("VSG_SDK_SP_LOGIN_ACCOUNT");
                store.remove("VSG_SDK_SP_LOGIN_TOKEN");
            }
        }
    }

    /**
     * Saves the current login and also moves it to the front of the account history.
     */
    public void saveLogin(String account, String token) {
        this.saveLoginSession(account, token, true);
    }

    /**
     * Wraps one agent's URL and path in single-entry maps so the compare-and-store rules of
     * saveMsgIconList apply to it.
     */
    public void saveMsgIcon(String agentID, String url, String iconPath) {
        Map<String, String> iconUrlList = new HashMap<String, String>();
        Map<String, String> iconPathList = new HashMap<String, String>();

        iconUrlList.put(agentID, url);
        iconPathList.put(agentID, iconPath);

        SdkLogger.error("saveMsgIcon======================key：" + agentID + "  url：" + url + "  path：" + iconPath);
        this.saveMsgIconList(iconUrlList, iconPathList);

    }

    /**
     * Writes user and token as the current login. Nothing is written if either is empty or the
     * store is unavailable; with recordAccount false, the history list is not touched.
     */
    public void saveLoginSession(String user, String token, boolean recordAccount) {
        if (!this.isAvailable() ||
                TextUtils.isEmpty(user) || TextUtils.isEmpty(token)) {
            return;
        }

        store.putString("VSG_SDK_SP_LOGIN_ACCOUNT", user);
        store.putString("VSG_SDK_SP_LOGIN_TOKEN", token);

        if (recordAccount) {
            this.recordAccount(user, token);
        }
    }

    /**
     * Replaces the whole history with accounts in list order, writing the account and token
     * strings together so their positions stay paired. An empty list writes two empty strings.
     */
    public void saveAccountList(List<Yx3xUser> accounts) {
        if (!this.isAvailable() || accounts == null) {
            return;
        }

        StringBuffer sbAcr = new StringBuffer();
        StringBuffer sbTk = new StringBuffer();

        for (Yx3xUser account : accounts) {
            if (sbAcr.length() == 0) {
                sbAcr.append(account.getAccount());
                sbTk.append(account.getToken());
            } else {
                sbAcr.append("," + account.getAccount());
                sbTk.append("," + account.getToken());
            }
        }

        store.putString("VSG_SDK_SHARE_PROFERENCE_LIST_ACCOUNT", sbAcr.toString());
        store.putString("VSG_UID_PAIR_", sbTk.toString());
    }

    /**
     * Stores each agent's URL from iconUrlList and, when iconPathList has that agent, its path. A
     * new or changed URL replaces the stored one and drops the old path unless a new path is
     * given. A matching URL only updates the path if one is given, so an older path is kept
     * otherwise.
     */
    public void saveMsgIconList(Map<String, String> iconUrlList, Map<String, String> iconPathList) {
        if (!this.isAvailable()) return;

        if (iconUrlList == null || iconPathList == null) return;

        SdkLogger.error("saveMsgIconList======================：" + iconUrlList.size());

        Iterator<String> it = iconUrlList.keySet().iterator();

        while (it.hasNext()) {
            String agentID = it.next();
            String key = "icon-list-" + agentID + "-url";
            String sPKey = "icon-list-" + agentID + "-path";
            String sPreUrl = store.getString(key);
            String sNewUrl = iconUrlList.get(agentID);

            SdkLogger.error("saveMsgIconList======================urlKey：" + key + "  pathKey：" + sPKey + "  preUrl：" + sPreUrl + "  url：" + sNewUrl);

            //手机里不存在
            if (TextUtils.isEmpty(sPreUrl)) {
                store.putString(key, sNewUrl);
                if (iconPathList.containsKey(agentID)) {
                    store.putString(sPKey, iconPathList.get(agentID));
                } else {
                    store.remove(sPKey);
                }
            } else {
                //存在且 匹配
                if (sPreUrl.equals(sNewUrl)) {
                    if (iconPathList.containsKey(agentID)) {
                        store.putString(sPKey, iconPathList.get(agentID));
                    }
                } else {
                    //存在、不匹配
                    store.putString(key, sNewUrl);
                    if (iconPathList.containsKey(agentID)) {
                        store.putString(sPKey, iconPathList.get(agentID));
                    } else {
                        store.remove(sPKey);
                    }
                }
            }
        }
    }

    //取关于loginuser的信息
    public Yx3xUser loadLoginUser() {
        // A user object is returned even when the store is unavailable, with its fields unset, so
        // a null result never signals that no one is logged in.
        Yx3xUser user = new Yx3xUser();

        if (this.isAvailable()) {
            String account = store.getString("VSG_SDK_SP_LOGIN_ACCOUNT");
            String token = store.getString("VSG_SDK_SP_LOGIN_TOKEN");

            user.setAccount(account);
            user.setToken(token);

        }
        return user;
    }

    /**
     * Records the current time in milliseconds under a key built from login_token, so each token
     * has its own notice time.
     */
    public void saveRealNameNoticeTime(String login_token) {
        if (this.isAvailable()) {

            store.putLong("YX3X_SDK_SP_REAL_NAME_NOTICE_TIME_" + login_token, System.currentTimeMillis());
        }
    }

    /**
     * Returns -1 when the store is unavailable; otherwise it returns what getLong gives for this
     * token's key, which saveRealNameNoticeTime fills.
     */
    public Long getRealNameNoticeTime(String login_token) {
        if (!this.isAvailable()) {
            return -1L;
        }
        return store.getLong("YX3X_SDK_SP_REAL_NAME_NOTICE_TIME_" + login_token);
    }

    /**
     * Pairs the account and token lists by index into users, newest first, and leaves out extra
     * entries if the lengths differ. Returns an empty list when the store is unavailable or
     * nothing is stored.
     */
    public List<Yx3xUser> loadAccountList() {

        List<Yx3xUser> accountlst = new ArrayList<Yx3xUser>();
        if (!this.isAvailable()) {
            return accountlst;
        }

        List<String> accounts = readAccountList();
        List<String> tokens = readTokenList();


        if (accounts == null) {
            accountlst = null;
        } else {
            for (int i = 0; i < accounts.size() && i < tokens.size(); ++i) {
                Yx3xUser user = new Yx3xUser();
                user.setAccount(accounts.get(i));
                user.setToken(tokens.get(i));

                accountlst.add(user);
            }
            return accountlst;
        }
        return accountlst;
    }

    /**
     * Returns the saved icon path for agentID only if the file still exists. A path whose file is
     * gone is removed from the store, so getIconsToLoad then treats the icon as missing. Returns
     * null when the store is unavailable, agentID is null or no path is stored.
     */
    public String getMsgIconPath(String agentID) {
        String sPath = null;

        if (this.isAvailable()) {

            if (agentID == null) return sPath;

            String sPKey = "icon-list-" + agentID + "-path";

            String storedPath = store.getString(sPKey);

            SdkLogger.error("getMsgIconPath======================key：" + sPKey + "  path：" + storedPath);

            if (!TextUtils.isEmpty(storedPath)) {
                if (!LocalFileOperate.fileExists(storedPath)) {
                    SdkLogger.error("getMsgIconPath======================remove：" + sPKey + "  path：" + storedPath);
                    store.remove(sPKey);
                } else {
                    sPath = storedPath;
                }
            }
        }

        return sPath;
    }


    /**
     * True when the history account string is non-empty; it does not check that any token is
     * stored.
     */
    public boolean hasAccounts() {
        if (this.isAvailable()) {
            String str = store.getString("VSG_SDK_SHARE_PROFERENCE_LIST_ACCOUNT");
            if (str == null || str.length() == 0) {
                return false;
            }
            return true;
        }
        return false;
    }


    //清除会话信息
    public void clearLogin() {
        // Removes only the current login; the history written by recordAccount stays, and
        // loadAccountList still returns it.
        if (this.isAvailable()) {
            store.remove("VSG_SDK_SP_LOGIN_ACCOUNT");
            store.remove("VSG_SDK_SP_LOGIN_TOKEN");
        }
    }
}
