/*
 * A mutable holder for a login report's channel, token, time, game and device values; every field
 * starts out null until it is set.
 */
package com.renrolix.sdk.service.help;

public class LoginReport  {
    public String az_time;
    public String third_channel_id;
    public String token;
    public String dateline;
    public String gameid;
    public String imei;
    public String imsi;
    public String mac;
    public String uuid;
    public String vsg_sdk_gs_info;
    public String promotion_data;
}
