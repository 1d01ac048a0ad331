/*
 * Holds one game role's identity, server, creation time, current level and level-change time as a
 * mutable bean with getters and setters. The string fields start as "0" or "" instead of null, so
 * a model that was never filled in still returns non-null values.
 */
package com.renrolix.sdk.model;

public class Yx3xAchievementModel {

    /**
     * 角色id
     */
    private String roleId = "0";

    /**
     * 角色名称
     */
    private String roleName = "";

    /**
     * 服务器id
     */
    private String serverID = "0";

    /**
     * Defaults to "0", like the id fields, and not to the empty string that roleName uses.
     */
    private String serverName = "0";

    /**
     * 角色创建时间戳
     */
    private String roleCTime = "0";

    /**
     * 角色当前等级
     */
    private int level = 0;

    /**
     * Starts empty rather than "0", so an unset value can be told apart from the numeric-looking
     * defaults.
     */
    private String openUID = "";
    /**
     * 角色等级修改时间  等级变化的时间
     */
    private String roleLevelMTime = "0";

    /**
     * 数据类型
     */
    private int dataType = 0;

    public int getDataType() {
        return dataType;
    }

    public int getLevel() {
        return level;
    }

    public String getOpenUID() {
        return openUID;
    }

    public String getRoleCTime() {
        return roleCTime;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevelMTime() {
        return roleLevelMTime;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerID() {
        return serverID;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * None of the setters check their argument, so passing null replaces the non-null default and
     * the matching getter then returns null.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOpenUID(String openUID) {
        this.openUID = openUID;
    }

    public void setRoleCTime(String roleCTime) {
        this.roleCTime = roleCTime;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevelMTime(String roleLevelMTime) {
        this.roleLevelMTime = roleLevelMTime;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
