/*
 * A mutable holder for a time report keyed by id and uid with game, device and session values;
 * every field starts out null.
 */
package com.renrolix.sdk.service.help;

public class TimeReport {
    public String id;
    public String uid;
    public String gameid;
    public String timestamp;
    public String imei;
    public String imsi;
    public String mac;
    public String uuid;
    public String ip;
    public String serial;
    public String vsg_sdk_gs_info;
    public String promotion_data;
}
