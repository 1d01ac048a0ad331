/*
 * Records operation codes from the SDK screens, keeps them in memory and in a local log file, and
 * sends them to a server in batches. Every recordPosition overload passes the enum constant's name
 * to recordOp, which appends a code/time pair, rewrites the file and schedules a handler check 3
 * seconds later. The handler starts an upload only when more than 15 seconds have passed since the
 * last one and none is in flight; otherwise it checks again after another 3 seconds. upload sends
 * a snapshot of the pending list, drops exactly those entries once the server returns result 0,
 * and keeps the rest for a later attempt.
 */
package com.renrolix.sdk.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.renrolix.sdk.LocalDataWriter;
import com.renrolix.sdk.NameValuePair;
import com.renrolix.sdk.HttpClient;
import com.renrolix.sdk.SdkLogger;
import com.renrolix.sdk.RsaCipher;
import com.renrolix.sdk.DeviceInfo;
import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.StoragePaths;
import com.renrolix.sdk.SdkConfig;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Yx3xOpLog {

    // Field names are the JSON keys sent to the server.
    public class OPModel {
        /**
         * Holds the value from DeviceInfo.getCurrentTimeSeconds at the moment the code was
         * recorded.
         */
        public String D;
        /**
         * Holds the operation code, which is an enum constant name or any string passed to
         * recordOp.
         */
        public String N;
    }

    public enum OPPosition_MP {
        mbsg, mblg, mbr, mbua
    }

    public enum OPPosition_BU {
        cta, ctpw, cbe, cbcl, cbb, cbsp
    }

    public enum OPPosition_BP {
        btp, btc, btpw, bbe, bbc, bbcl, bbb, bbsu
    }

    public enum OPPosition_RN {
        itic, itn, ibcl, ibau
    }

    public enum OPPosition_FA {
        hla, hbcl
    }

    public enum OPPosition_FPW {
        ptnp, ptrp, pbne, pbre, pbcl, pbf
    }

    public enum OPPosition_FPA {
        jla, jbcl
    }

    public enum OPPosition_FP {
        ftp, ftc, fbc, fbcl, fbf
    }

    public enum OPPosition_RU {
        ota, otpw, obe, obs, obr, obsp, obsg, obsl, ocua, obua
    }

    public enum OPPosition_RP {
        rtp, rtc, rtpw, rbe, rbc, rbs, rbr, rbsu, rbsg, rbsl, rcua, rbua
    }

    public enum OPPosition_LP {
        stp, stc, sbc, sbs, sbl, slp, sld, sblg, sbsu, sbsr, sbsg, sbfa, sbfw
    }

    public enum OPPosition_LU {
        lta, ltpw, lbs, lbl, llu, lld, lbe, lblg, lbsp, lbsr, lbsg, lbfa, lbfw
    }

    public enum OPPosition_G {
        gis, gib, gbl, gba, gbac, gbc, gbn
    }

    private static Yx3xOpLog instance;

    /**
     * Double-checked lazy creation, so the constructor, with its file load and first upload, runs
     * once. The thread that first calls this also creates uploadHandler and so must have a Looper.
     */
    public static Yx3xOpLog getInstance() {
        if (instance == null) {
            synchronized (Yx3xOpLog.class) {
                if (instance == null) {
                    instance = new Yx3xOpLog();
                }
            }
        }

        return instance;
    }

    /**
     * The initial value of -1 makes the 15-second gap check pass on the first handler message.
     */
    private long lastSubmitTime = -1;
    /**
     * Guards against overlapping uploads. upload sets it, and only the network callbacks clear it.
     */
    private boolean uploading = false;
    private List<OPModel> opList = new ArrayList<Yx3xOpLog.OPModel>();
    private boolean enabled = true;
    /**
     * Every scheduling call first removes the pending message 0 and then posts a new one. As a
     * result, a burst of recordOp calls collapses into a single check 3 seconds after the last
     * call.
     */
    private Handler uploadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Example: after a submit at time T, a check at T+3 s fails because 3000 is not more
            // than 15000 and is put off 3 s further. This repeats until a check comes more than 15
            // s after T.
            if (System.currentTimeMillis() - lastSubmitTime > 15000 && !uploading) {
                upload();
            } else {
                uploadHandler.removeMessages(0);
                uploadHandler.sendEmptyMessageDelayed(0, 3000);
            }
            return false;
        }
    });

    /**
     * Field initializers run before this body, so uploadHandler already exists when upload's
     * callbacks use it.
     */
    private Yx3xOpLog() {
        if (enabled) {
            opList = parseOpModels(LocalDataWriter.loadOperationLog(StoragePaths.OPERATE_LOG_FILE));
            upload();
        }
    }

    /**
     * Each stored line is split at commas into "N,D". For example, "gis,12345" gives N "gis" and D
     * "12345". Lines with fewer than two parts are skipped; split also drops a trailing empty
     * part, so "gis," is skipped. Parts after the second are ignored, and a null list gives an
     * empty result.
     */
    private List<OPModel> parseOpModels(List<String> rawList) {
        List<OPModel> ret = new ArrayList<Yx3xOpLog.OPModel>();

        if (rawList != null) {
            for (String rawString : rawList) {
                String[] raw = rawString.split(",");
                if (raw.length >= 2) {
                    OPModel model = new OPModel();
                    model.N = raw[0];
                    model.D = raw[1];
                    ret.add(model);
                }
            }
        }

        return ret;
    }

    /**
     * Writes N before D so that parseOpModels reads each line back in the same order.
     */
    private List<String> serializeOpModels(List<OPModel> opList) {
        List<String> ret = new ArrayList<String>();

        if (opList != null) {
            for (OPModel model : opList) {
                ret.add(model.N + "," + model.D);
            }
        }

        return ret;
    }

    /**
     * A snapshot of what is being sent. OPModel does not override equals, so the later removeAll
     * removes these exact objects and keeps entries recorded while the request was in flight.
     */
    List<OPModel> submittedList = new ArrayList<Yx3xOpLog.OPModel>();

    private void upload() {
        // An empty list returns without scheduling anything, so the retry cycle stops until the
        // next recordOp.
        if (uploading || opList == null || opList.size() == 0) {
            return;
        }

        uploading = true;
        lastSubmitTime = System.currentTimeMillis();

        submittedList.clear();
        submittedList.addAll(opList);
        LocalDataWriter.clearLogQueue();

        SdkLogger.debug("动作提交操作"
                + "==========================" + "time:"
                + DateFormat.getInstance().format(lastSubmitTime));

        HttpClient.postRequest("https://passport.sdk-host.example/sdkv2/record/index",
                buildUploadParams(submittedList), new Yx3xSDKCallback() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // The "content" field holds a JSON string and is parsed a second time
                            // to reach "result".
                            JSONObject content = new JSONObject(response.getString("content"));
                            @SuppressWarnings("unused")
                            String msg = content.getString("msg");
                            switch (content.getInt("result")) {
                                // Only result 0 removes the sent entries. Any other result leaves
                                // them in opList, so they are sent again on the next attempt.
                                case 0:
                                    Log.e("", "操作前---------------------   " + opList.size());
                                    opList.removeAll(submittedList);
                                    Log.e("", "操作后---------------------   " + opList.size());
                                    LocalDataWriter.saveOperationLog(serializeOpModels(opList));
                                    SdkLogger.debug("OpData上传成功:" + content.toString());
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            SdkLogger.error("OpData执行结果解析错误:" + e.toString());
                        }

                        // This runs after the try block, so a response that cannot be parsed still
                        // clears the flag and re-arms the check.
                        uploading = false;
                        uploadHandler.removeMessages(0);
                        uploadHandler.sendEmptyMessageDelayed(0, 3000);
                    }

                    @Override
                    public void onFailure(JSONObject response) {

                        // Entries are left in place and the check is re-armed, so a failed send is
                        // retried about 3 seconds later if the 15-second gap has passed.
                        uploading = false;
                        uploadHandler.removeMessages(0);
                        uploadHandler.sendEmptyMessageDelayed(0, 3000);
                    }
                });
    }

    public class OPUploadModel {
        public String username;
        public String mac;
        public String uuid;
        public String imei;
        public String imsi;
        public String gameid;
        public String promotion_data;
        public List<OPModel> data;
    }

    /**
     * appID and timestamp go out as plain parameters. The user and device values, with nulls
     * replaced by "", the session secret and the entry list are packed into one object. That
     * object is serialized with Gson and passed through RsaCipher.encrypt as the "data" parameter.
     */
    private List<NameValuePair> buildUploadParams(List<OPModel> list) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", Long.toString(DeviceInfo.getCurrentTimeSeconds())));
        String username = SdkConfig.currentUser == null ? "" : SdkConfig.currentUser;
        String mac = SdkConfig.macAddress == null ? "" : SdkConfig.macAddress;
        String uuid = SdkConfig.deviceUuid == null ? "" : SdkConfig.deviceUuid;
        String imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        String imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        String gameid = SdkConfig.gameId == null ? "" : SdkConfig.gameId;

        OPUploadModel uploadModel = new OPUploadModel();
        uploadModel.username = username;
        uploadModel.mac = mac;
        uploadModel.uuid = uuid;
        uploadModel.imei = imei;
        uploadModel.imsi = imsi;
        uploadModel.gameid = gameid;
        uploadModel.promotion_data = SdkConfig.getSessionSecret();
        uploadModel.data = list;

        SdkLogger.error("动作提交操作"
                + "==========================" + new Gson().toJson(list));

        params.add(new NameValuePair("data", RsaCipher.encrypt(new Gson().toJson(uploadModel))));

        return params;
    }

    public void recordPosition(OPPosition_BP position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_BU position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_FA position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_FP position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_FPA position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_FPW position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_G position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_LP position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_LU position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_MP position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_RN position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_RP position) {
        recordOp(position.toString());
    }

    public void recordPosition(OPPosition_RU position) {
        recordOp(position.toString());
    }

    /**
     * The whole list is rewritten to the file on every call, so the stored log always matches
     * memory right after recording.
     */
    public void recordOp(String opCode) {
        if (enabled) {
            OPModel model = new OPModel();
            model.N = opCode;
            model.D = Long.toString(DeviceInfo.getCurrentTimeSeconds());
            opList.add(model);
            LocalDataWriter.saveOperationLog(serializeOpModels(opList));

            uploadHandler.removeMessages(0);
            uploadHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }
}
