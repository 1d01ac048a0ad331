/*
 * Collects SDK call events keyed by name plus the model's data type and, when SdkConfig.debug is
 * on, posts them to the debug endpoint from a background task. logAchievement lazily creates the
 * single instance and builds a PendingEvent stamped with the time and calling thread. With debug
 * off it only stores the event; with debug on it stores it and calls start(), unless the key was
 * already sent. run() sends a snapshot of pendingEvents one at a time, waiting on the static
 * isRunning flag, and a key the server acknowledges moves into sentKeyList.
 */
package com.renrolix.sdk;

import android.os.Looper;

import com.renrolix.sdk.callback.Yx3xSDKCallback;
import com.renrolix.sdk.model.Yx3xAchievementModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调试事件上报
 */
public class AchievementReporter extends BackgroundTask {

    /**
     * Set before each request and cleared by either callback; run() polls it once per second so
     * events go out strictly one at a time.
     */
    private static volatile boolean isRunning = false;

    private static AchievementReporter instance;

    /**
     * Keys the server has acknowledged; also the lock guarding the debug-mode check-and-add and
     * the removal on success.
     */
    private List<String> sentKeyList = new ArrayList<>();
    /**
     * Latest event per key waiting to be sent; a second call with the same key replaces the
     * earlier event.
     */
    private Map<String, PendingEvent> pendingEvents = new HashMap<>();

    /**
     * 记录一条上报事件，调试模式下发送到服务器
     */
    public static void logAchievement(int type, String name, Yx3xAchievementModel model) {
        // Double-checked lazy creation of the single instance used by every static call.
        if (instance == null) {
            synchronized (AchievementReporter.class) {
                if (instance == null) {
                    instance = new AchievementReporter();
                }
            }
        }
        // 关键字处理
        String actionKey = name;
        // Appending the data type tracks the same name with different data types as separate keys;
        // e.g. if getDataType() returns 2, name achievement gives key achievement2.
        if (null != model) { // 关键字附加数据类型
            actionKey += model.getDataType();
        }
        // Outside debug mode the event is only stored; nothing on this path starts sending.
        if (!SdkConfig.debug) { // 非调试 仅记录
            instance.pendingEvents.put(actionKey, instance.createEvent(type, name, model));
        } else { // 调试模式 已上报过的关键字不再处理, 否则记录并发送
            synchronized (instance.sentKeyList) {
                // A key already acknowledged is ignored entirely, so in debug mode each key
                // reaches the server once.
                if (!instance.sentKeyList.contains(actionKey)) {
                    instance.pendingEvents.put(actionKey, instance.createEvent(type, name, model));
                    instance.start();
                }
            }
        }
    }

    public static void logEvent(int type, String name) {
        logAchievement(type, name, null);
    }

    /**
     * Builds the data JSON by string concatenation: the two name fields go through
     * JSONObject.quote, which escapes quotes and control characters, and the other values are
     * wrapped in quotes as they are; with no model only threadType is sent.
     */
    private String buildJson(Yx3xAchievementModel model, int threadType) {
        return null != model ? ("{" + "\"roleID\":\"" + model.getRoleId() +
                "\",\"roleName\":" + JSONObject.quote(model.getRoleName()) +
                ",\"serverID\":\"" + model.getServerID() +
                "\",\"serverName\":" + JSONObject.quote(model.getServerName()) +
                ",\"roleLevel\":\"" + model.getLevel() +
                "\", \"roleCTime\":\"" + model.getRoleCTime() +
                "\", \"roleLevelMTime\":\"" + model.getRoleLevelMTime() +
                "\", \"dataType\":\"" + model.getDataType() +
                "\", \"openUID\":\"" + model.getOpenUID() +
                "\", \"threadType\":\"" + threadType + "\"" + "}") :
                "{" + "\"threadType\":\"" + threadType + "\"" + "}";
    }

    private PendingEvent createEvent(int type, String name, Yx3xAchievementModel model) {
        PendingEvent event = new PendingEvent();
        // Client time in whole seconds as a string, e.g. 12345 ms becomes "12".
        event.time = String.valueOf(System.currentTimeMillis() / 1000);
        event.model = model;
        event.name = name;
        event.type = type;
        event.threadType = getThreadType();
        return event;
    }

    /**
     * 获取当前线程的类型 1-主线程 2-子线程
     *
     * @return 线程类型
     */
    public int getThreadType() {
        // Compares the caller's thread id with the main Looper's thread: 1 means the main thread,
        // 2 any other thread.
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) // 获取当前线程Id 判定是否是主线程
            return 1;
        else return 2;
    }

    @Override
    public void run() {
        // Works on a copy so iteration is not disturbed when callbacks or new logAchievement calls
        // change the live map.
        Map<String, PendingEvent> pendingEvents = new HashMap<>();
        pendingEvents.putAll(this.pendingEvents);
        Iterator<String> keyIterator = pendingEvents.keySet().iterator();
        while (keyIterator.hasNext()) {
            // Set before posting so the wait loop below blocks until a callback clears it.
            isRunning = true; // 为true时等待
            final String key = keyIterator.next();
            PendingEvent event = pendingEvents.get(key);
            List<NameValuePair> params = new ArrayList<>();
            // 数据封装
            params.add(new NameValuePair("debugid", SdkConfig.uniqueId));
            params.add(new NameValuePair("gameid", SdkConfig.gameId));
            params.add(new NameValuePair("itype", String.valueOf(event.type)));
            params.add(new NameValuePair("iname", event.name));
            params.add(new NameValuePair("device", SdkConfig.deviceUuid));
            params.add(new NameValuePair("clienttime", event.time));
            params.add(new NameValuePair("data", buildJson(event.model, event.threadType)));
            // 发送请求
            HttpClient.postRequest("https://www.sdk.example/sdk/sdkdebug/index", params, new Yx3xSDKCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        if (json != null && json.getInt("result") == 0) {
                            synchronized (instance.sentKeyList) {
                                // Adding to sentKeyList and removing from pendingEvents under the
                                // same lock keeps logAchievement from re-adding the key between
                                // the two steps.
                                sentKeyList.add(key);
                                AchievementReporter.this.pendingEvents.remove(key);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    // Cleared whatever the result, even after a parse failure, so run() moves on;
                    // an unacknowledged event stays in pendingEvents for a later run.
                    isRunning = false;
                }

                @Override
                public void onFailure(JSONObject json) {
                    isRunning = false;
                }
            });
            // Polls every second until a callback resets isRunning; an interrupt is swallowed and
            // polling continues.
            while (isRunning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Snapshot of one logged call; instances are created only through createEvent.
     */
    class PendingEvent {
        public int threadType;      // 线程类型
        public int type;            // 类型
        public String name;
        public Yx3xAchievementModel model;
        public String time; // 当前时间（秒）

        private PendingEvent() {
        }
    }

}
