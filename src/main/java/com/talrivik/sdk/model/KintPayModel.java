/*
 * Plain holder for order details. Each private field is read and written only through its getter
 * and setter, with no checks or conversion.
 */
package com.talrivik.sdk.model;

public class KintPayModel{
	/**
	 * These fields have no initialiser, so unlike KintAchievementModel an unset value reads back
	 * as null rather than a placeholder.
	 */
	private String goodsName;// 商品名称
	/**
	 * The amount is kept as text; its format is not parsed or checked here.
	 */
	private String money;// 钱
	private String notifyUrl;
	private String orderId;// 订单号
	private String privateField;// 私有数据域
	private String roleId;
	private String serverID;
	private String serverName;
	public String getGoodsName() {
		return goodsName;
	}
	public String getMoney() {
		return money;
	}
	public String getNotifyUrl() {
		return notifyUrl;
	}
	public String getOrderId() {
		return orderId;
	}
	public String getPrivateField() {
		return privateField;
	}
	public String getRoleId() {
		return roleId;
	}
	public String getServerID() {
		return serverID;
	}
	public String getServerName() {
		return serverName;
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setPrivateField(String privateField) {
		this.privateField = privateField;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public void setServerID(String serverID) {
		this.serverID = serverID;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
