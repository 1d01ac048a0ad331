/*
 * Holds the role data reported through KintSDK.achievement. It overrides every getter and setter
 * of Yx3xAchievementModel so they read and write the fields declared here. Because the fields
 * start with placeholder values, an unset model reports those placeholders instead of null.
 */
package com.talrivik.sdk.model;

import com.renrolix.sdk.model.Yx3xAchievementModel;

public class KintAchievementModel extends Yx3xAchievementModel {
    /**
     * Defaults: the ids, the server name and both time strings start as "0", roleName and openUID
     * start empty, and level and dataType start at 0. Setters store values exactly as given, null
     * included.
     */
    private String roleId = "0";
    private String roleName = "";
    private String serverID = "0";
    private String serverName = "0";
    private String roleCTime = "0";
    private int level = 0;
    private String openUID = "";
    private String roleLevelMTime = "0";
    private int dataType = 0;

    /**
     * dataType is an int code passed through unchanged; nothing here checks its range.
     */
    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getOpenUID() {
        return openUID;
    }

    @Override
    public String getRoleCTime() {
        return roleCTime;
    }

    @Override
    public String getRoleId() {
        return roleId;
    }

    @Override
    public String getRoleLevelMTime() {
        return roleLevelMTime;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public String getServerID() {
        return serverID;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void setOpenUID(String openUID) {
        this.openUID = openUID;
    }

    @Override
    public void setRoleCTime(String roleCTime) {
        this.roleCTime = roleCTime;
    }

    @Override
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    @Override
    public void setRoleLevelMTime(String roleLevelMTime) {
        this.roleLevelMTime = roleLevelMTime;
    }

    @Override
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    @Override
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
