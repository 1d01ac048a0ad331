package com.dratalix.sdk.bean;

import android.text.TextUtils;

/**
 * Model of userRole in the game
 * 游戏中的用户角色模型
 *
 */
public class GameInfo {

	/**
	 * roleId user's RoleId 角色id
	 */
	private String roleId;
	/**
	 * roleName user's RoleName 角色昵称name
	 */
	private String roleName;
	/**
	 * roleLevel user's roleLevel 角色等级
	 */
	private String roleLevel;
	/**
	 * zoneId user's zoneId 当前大区Id
	 */
	private String zoneId;
	/**
	 * zoneName user's zoneName 当前大区Id名称
	 */
	private String zoneName;
	/**
	 * vip user's vip 当前vip等级
	 */
	private String vip;
	/**
	 * partyName user's partyName 公会名称
	 */
	private String partyName;
	/**
	 * balance user's balance 余额
	 */
	private String balance;
	/**
	 * createTime user's createTime 创建角色时间
	 */
	private String createTime;
	/**
	 * levelTime user's levelTime 当前等级时间
	 */
	private String levelTime;

	/**
	 * Every argument is stored as given; no check runs here, so null or empty values are only
	 * substituted later by the getters.
	 */
	public GameInfo(String roleId, String roleName, String roleLevel, String zoneId, String zoneName, String vip,
			String partyName, String balance, String createTime, String levelTime) {
		super();
		this.roleId = roleId;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
		this.zoneId = zoneId;
		this.zoneName = zoneName;
		this.vip = vip;
		this.partyName = partyName;
		this.balance = balance;
		this.createTime = createTime;
		this.levelTime = levelTime;
	}

	/**
	 * Null or empty roleId reads as "0". The same fallback applies to every string getter below
	 * except the two time getters.
	 */
	public String getRoleId() {
		return TextUtils.isEmpty(roleId) ? "0" : roleId;
	}

	public String getRoleName() {
		return TextUtils.isEmpty(roleName) ? "0" : roleName;
	}

	public String getRoleLevel() {
		return TextUtils.isEmpty(roleLevel) ? "0" : roleLevel;
	}

	public String getZoneId() {
		return TextUtils.isEmpty(zoneId) ? "0" : zoneId;
	}

	public String getZoneName() {
		return TextUtils.isEmpty(zoneName) ? "0" : zoneName;
	}

	public String getVip() {
		return TextUtils.isEmpty(vip) ? "0" : vip;
	}

	public String getPartyName() {
		return TextUtils.isEmpty(partyName) ? "0" : partyName;
	}

	public String getBalance() {
		return TextUtils.isEmpty(balance) ? "0" : balance;
	}

	/**
	 * A missing createTime is replaced by the current epoch time in milliseconds, read anew on
	 * every call. Two calls on the same empty field can therefore return different values.
	 */
	public String getCreateTime() {
		return TextUtils.isEmpty(createTime) ? String.valueOf(System.currentTimeMillis()) : createTime;
	}

	/**
	 * Same rule as getCreateTime: an empty levelTime yields a fresh System.currentTimeMillis()
	 * string on each call.
	 */
	public String getLevelTime() {
		return TextUtils.isEmpty(levelTime) ? String.valueOf(System.currentTimeMillis()) : levelTime;
	}
}
