/*
 * Builds the parameters for the SDK's server calls. Most public methods fill a report object from
 * SdkConfig device and session values, serialize it with JsonUtils.toJson, encrypt it with
 * RsaCipher.encrypt and return the list appID, timestamp, data, in the form HttpClient.postRequest
 * takes. The Bundle methods instead build a page URL, which buildJumpBundle wraps together with
 * the token into encrypted JSON that becomes the data parameter of a fixed jump page stored under
 * "url". Each method reads the current time in seconds once and uses that value both as the plain
 * timestamp and inside the payload.
 */
package com.renrolix.sdk;

import android.os.Bundle;

import com.renrolix.sdk.model.Yx3xAchievementModel;
import com.renrolix.sdk.service.help.GetNewMsg;
import com.renrolix.sdk.service.help.LoginReport;
import com.renrolix.sdk.service.help.PhoneLogin;
import com.renrolix.sdk.service.help.RegisterAndLoginModel;
import com.renrolix.sdk.service.help.TimeReport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder
{

    private static Bundle buildJumpBundle(String uri, String time)
    {

        SdkLogger.debug("===================跳转链接：" + uri);
        // The JSON is concatenated by hand, so the token and the URI must not contain quotes or
        // backslashes, or the payload stops being valid JSON.
        String sdata = "{\"token\":\"" + SdkConfig.token + "\",\"jump_url\":\"" + uri + "\"}";
        String real_sdata = RsaCipher.encrypt(sdata);
        try {
            // URL-encoding is needed because the ciphertext becomes a query value; if encoding
            // failed, the raw ciphertext would be used.
            real_sdata = URLEncoder.encode(real_sdata,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SdkLogger.debug("加密跳转参数：" + real_sdata);
        // The caller's time goes into timestamp here, so for page bundles it matches the time
        // inside the page URL.
        String jumppage = "https://passport.sdkportal.example/sdkv2/member/jump?appID=" + SdkConfig.appId + "&timestamp=" + time + "&data=" + real_sdata;
        SdkLogger.debug("跳转页面：" + jumppage);
        Bundle bundle = new Bundle();
        bundle.putString("url", jumppage);

        return bundle;
    }

    public static List<NameValuePair> getStartedParams()
    {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        // getSessionToken feeds vsg_sdk_gs_info and getSessionSecret feeds promotion_data, in
        // every method here that uses them.
        String sdk_gs_info = SdkConfig.getSessionToken();
        String promotion_data = SdkConfig.getSessionSecret();

        TimeReport timeReport = new TimeReport();
        timeReport.gameid = SdkConfig.gameId;
        timeReport.mac = SdkConfig.macAddress;
        // IMEI and IMSI go in as empty strings instead of null.
        timeReport.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        timeReport.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        timeReport.serial = SdkConfig.serial;
        timeReport.ip = SdkConfig.ipAddress;
        timeReport.uuid = SdkConfig.deviceUuid;
        timeReport.timestamp = time;
        timeReport.promotion_data = promotion_data;
        timeReport.vsg_sdk_gs_info = sdk_gs_info;


        String json = JsonUtils.toJson(timeReport);
        SdkLogger.debug("getStartedParams=============: data" + json);


        // Every list built in this class has the same three entries in this order.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(json)));

        return list;
    }

    public static List<NameValuePair> getLoginCallbackParams(int flag,Long requestTime)
    {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        String sdk_gs_info = SdkConfig.getSessionToken();
        String promotion_data = SdkConfig.getSessionSecret();

        LoginReport loginReport = new LoginReport();
        loginReport.token = SdkConfig.token;
        loginReport.dateline = String.valueOf(requestTime);
        // Flag 1 sends the device and session fields; any other value sends only az_time, the
        // milliseconds since requestTime, so requestTime must then be in milliseconds and
        // non-null, as the subtraction unboxes it. Example: a requestTime 1500 ms in the past
        // gives az_time "1500".
        if (flag == 1) {
            loginReport.gameid = SdkConfig.gameId;
            loginReport.mac = SdkConfig.macAddress;
            loginReport.uuid = SdkConfig.deviceUuid;
            // Here imei and imsi are not replaced by empty strings, unlike the other builders.
            loginReport.imei = SdkConfig.imei;
            loginReport.imsi = SdkConfig.imsi;
            loginReport.promotion_data = promotion_data;
            loginReport.vsg_sdk_gs_info = sdk_gs_info;
        } else {
            long aztime = System.currentTimeMillis()-requestTime;
            loginReport.az_time = String.valueOf(aztime);

        }


        String json = JsonUtils.toJson(loginReport);


        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(json)));

        // The logged list holds the already encrypted data.
        SdkLogger.debug("getLoginCallbackParams   json=============: "+JsonUtils.toJson(list));
        return list;
    }

    public static List<NameValuePair> getAchievementParams(Yx3xAchievementModel model)
    {
        String roleID = model.getRoleId();
        String roleName = model.getRoleName();
        String serverID = model.getServerID();
        String serverName = model.getServerName();
        String openUID = model.getOpenUID();
        String roleCTime = model.getRoleCTime();
        String roleLevelMTime = model.getRoleLevelMTime();
        int roleLevel = model.getLevel();
        int dataType = model.getDataType();


        Map<String,String> map = new HashMap<String, String>();
        map.put("角色等级",String.valueOf(roleLevel));
        map.put("角色所在服务器",serverID);

        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        // JSON is built by hand; role and server names are quoted with JSONObject.quote. The
        // flattened session fields come after the comma, so flattenJson must return key/value
        // pairs without braces.
        String data = "{\"uid\":\"" + SdkConfig.currentUser + "\",\"userName\":\""+SdkConfig.account+"\",\"roleID\":\""+roleID+
                "\",\"roleName\":"+JSONObject.quote(roleName)+",\"gameID\":\"" + SdkConfig.gameId+"\",\"serverID\":\""+serverID+"\",\"serverName\":"+JSONObject.quote(serverName)+
                ",\"roleLevel\":\""+roleLevel+"\",\"timestamp\":\"" + time + "\", \"roleCTime\":\"" + roleCTime +"\", \"roleLevelMTime\":\""
                +roleLevelMTime+"\", \"dataType\":\"" + dataType +"\", \"openUID\":\"" + openUID + "\","+ JsonUtils.flattenJson(SdkConfig.getSessionSecret()) +"}";

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(data)));

        return list;
    }

    public static List<NameValuePair> getDestroyParams(String id)
    {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        String sdk_gs_info = SdkConfig.getSessionToken();
        String promotion_data = SdkConfig.getSessionSecret();

        TimeReport timeReport = new TimeReport();
        // Only id, uid, time and the session fields are set; the device fields that
        // getStartedParams fills are left unset.
        timeReport.id = id;
        timeReport.uid = SdkConfig.currentUser;
        timeReport.timestamp = time;
        timeReport.promotion_data = promotion_data;
        timeReport.vsg_sdk_gs_info = sdk_gs_info;

        String json = JsonUtils.toJson(timeReport);
        SdkLogger.debug("getDestroyParams=============: data" + json);


        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(json)));

        return list;
    }

    public static List<NameValuePair> getRegisterParams(String username, String password,String token)
    {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        String sdk_gs_info = SdkConfig.getSessionToken();
        String promotion_data = SdkConfig.getSessionSecret();
        String pwd = null;
        // A null password stays null; otherwise PasswordEncoder.encode runs before the whole
        // report is encrypted.
        if (password != null) {
            pwd = PasswordEncoder.encode(password);
        }
        RegisterAndLoginModel report = new RegisterAndLoginModel();
        report.username = username;
        report.pwd = pwd;
        report.token = token;
        report.gameid = SdkConfig.gameId;
        report.timestamp = time;
        report.mac = SdkConfig.macAddress;

        report.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        report.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;

        report.serial = SdkConfig.serial;
        report.ip = SdkConfig.ipAddress;
        report.uuid = SdkConfig.deviceUuid;
        report.promotion_data = promotion_data;
        report.vsg_sdk_gs_info = sdk_gs_info;


        String json = JsonUtils.toJson(report);


        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(json)));

        return list;
    }

    public static Bundle buildPayBundle(String json) throws JSONException
    {

        // Malformed input throws JSONException to the caller.
        JSONObject jobj = new JSONObject(json);
        Bundle data = JsonUtils.toBundle(jobj);

        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        // openUID and game_trade_no go into the query unencoded; Bundle.getString returns null for
        // a missing key, which shows up as "null" in the URL.
        String pageUrl = "https://pay.sdkportal.example/sdkv2/pay?gid="+SdkConfig.gameId+"&openuid=" + data.getString("openUID")+"&game_trade_no="+
                data.getString("game_trade_no");
        // The pay page is reached through the jump page like the other bundles, and the bundle is
        // also tagged "pay".
        Bundle bundle = buildJumpBundle(pageUrl, time);
        bundle.putString("tag", "pay");
        return bundle;
    }

    public static List<NameValuePair> getNoticeParams()
    {

        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());

        // Only device fields and the game id: no token and no session values are sent.
        TimeReport report = new TimeReport();
        report.uuid = SdkConfig.deviceUuid;
        report.mac = SdkConfig.macAddress;
        report.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        report.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        report.serial = SdkConfig.serial;
        report.ip = SdkConfig.ipAddress;
        report.gameid =SdkConfig.gameId;
        report.timestamp = time;

        String json = JsonUtils.toJson(report);
        SdkLogger.debug("getNoticeParams=============: data" + json);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(json)));

        return list;
    }

    public static List<NameValuePair> getPhoneLoginParams(String phone,String code,String pwd) {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        String sdk_gs_info = SdkConfig.getSessionToken();
        String promotion_data = SdkConfig.getSessionSecret();

        // Same handling as getRegisterParams: null stays null, otherwise the password is encoded.
        if (pwd != null) {
            pwd = PasswordEncoder.encode(pwd);
        }
        PhoneLogin report = new PhoneLogin();
        report.username = phone;
        report.vcode = code;
        report.npwd = pwd;
        // The phone number travels as username with account_type fixed to "1"; the code goes in
        // vcode and the encoded password in npwd.
        report.account_type = "1";
        report.gameid = SdkConfig.gameId;
        report.timestamp = time;
        report.mac = SdkConfig.macAddress;
        report.serial = SdkConfig.serial;
        report.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        report.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        report.ip = SdkConfig.ipAddress;
        report.uuid = SdkConfig.deviceUuid;
        report.promotion_data = promotion_data;
        report.vsg_sdk_gs_info = sdk_gs_info;


        String json = JsonUtils.toJson(report);


        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(json)));

        return list;
    }

    public static Bundle buildPageBundle(String url)
    {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());

        // The URL must have no query string, since '?' is appended. Example: base B, user 42, time
        // T and game 7 give "B?uid=42&time=T&game_id=7&sdkvervion=v1.0.1", which buildJumpBundle
        // then encrypts.
        String pageUrl = url + "?uid=" + SdkConfig.currentUser + "&time=" + time + "&game_id=" + SdkConfig.gameId + "&sdkvervion=v1.0.1";
        return buildJumpBundle(pageUrl, time);

    }

    public static String getMacSerialQuery()
    {
        // Values are not URL-encoded, and a null one shows as "null". The result has no leading
        // '?', matching the query argument of HttpClient.getRequest, which appends sv and gv.
        return "mac=" + SdkConfig.macAddress + "&serial=" + SdkConfig.serial + "&game_id=" + SdkConfig.gameId;
    }

    public static Bundle getUserCenterBundle()
    {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());

        // Same layout as buildPageBundle, with a fixed user-center page as the base.
        String pageUrl = "https://passport.sdkportal.example/index.php/sdkv3/user/index?uid=" + SdkConfig.currentUser + "&time=" + time + "&game_id=" + SdkConfig.gameId + "&sdkvervion=v1.0.1";
        return buildJumpBundle(pageUrl, time);

    }

    public static List<NameValuePair> getNewMsgParams() {
        String time = Long.toString(DeviceInfo.getCurrentTimeSeconds());
        String sdk_gs_info = SdkConfig.getSessionToken();
        String promotion_data = SdkConfig.getSessionSecret();

        // Unlike getNoticeParams, this also sends the login token and the session values.
        GetNewMsg report = new GetNewMsg();
        report.token = SdkConfig.token;
        report.gameid = SdkConfig.gameId;
        report.mac = SdkConfig.macAddress;
        report.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        report.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        report.serial = SdkConfig.serial;
        report.ip = SdkConfig.ipAddress;
        report.uuid = SdkConfig.deviceUuid;
        report.timestamp = time;
        report.promotion_data = promotion_data;
        report.vsg_sdk_gs_info = sdk_gs_info;


        String json = JsonUtils.toJson(report);


        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new NameValuePair("appID", SdkConfig.appId));
        list.add(new NameValuePair("timestamp", time));
        list.add(new NameValuePair("data", RsaCipher.encrypt(json)));

        return list;
    }

}
