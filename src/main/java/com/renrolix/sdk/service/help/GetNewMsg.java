/*
 * A mutable holder for the game, device, network and session values of a new-message request;
 * every field starts out null.
 */
package com.renrolix.sdk.service.help;

public class GetNewMsg {
    public String gameid;
    public String timestamp;
    public String imei;
    public String imsi;
    public String mac;
    public String uuid;
    public String ip;
    public String token;
    public String serial;
    public String vsg_sdk_gs_info;
    public String promotion_data;
}
