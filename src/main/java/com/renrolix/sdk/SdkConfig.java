/*
 * Process-wide static state for the SDK: app identifiers from metadata, the logged-in account and
 * token, device identifiers, a per-process unique id and the delays used by the message poller.
 * All fields are mutable statics with no synchronization. BaseSdk writes them, and other classes
 * read them.
 */
package com.renrolix.sdk;

import java.util.Random;

public class SdkConfig {
    public static String account;
    public static String token;
    public static String appId;
    public static String appKey;
    public static String gameId;
    public static String currentUser;
    public static String currentUserId;
    private static String sessionToken;
    private static String sessionSecret;
    public static boolean debug = false;
    public static int popMenuPosition;
    /**
     * Generated once, when the class is first loaded.
     */
    public static String uniqueId = generateUniqueId();
    public static String channel = "";
    public static String macAddress;
    public static String androidId;
    public static String imei;
    public static String imsi;
    public static String ipAddress;
    public static String serial;
    public static String deviceUuid;
    /**
     * Delays in milliseconds used by CallbackHandler: 60 s between polls, 10 s between retries.
     */
    public static long pollIntervalMs = 60 * 1000;
    public static long retryDelayMs = 10 * 1000;

    /**
     * Returns "lost" when the value was never set or was set to null. getSessionSecret does the
     * same.
     */
    public static String getSessionToken() {
        return sessionToken == null ? "lost" : sessionToken;
    }

    public static void setSessionToken(String sessionToken) {
        SdkConfig.sessionToken = sessionToken;
    }

    public static String getSessionSecret() {
        return sessionSecret == null ? "lost" : sessionSecret;
    }

    public static void setSessionSecret(String sessionSecret) {
        SdkConfig.sessionSecret = sessionSecret;
    }

    /**
     * Appends a four-digit number to the millisecond timestamp. nextInt(9999) gives 0 to 9998, the
     * modulo gives 0 to 8999, and adding 1000 gives 1000 to 9999. For example, 9500 becomes 500
     * and then 1500.
     */
    private static String generateUniqueId() {
        int rand = new Random().nextInt(9999);
        rand = rand % 9000 + 1000;
        return System.currentTimeMillis() + String.valueOf(rand);
    }
}
