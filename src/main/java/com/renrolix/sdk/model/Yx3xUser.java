/*
 * Mutable pair of account name and token. The no-argument constructor leaves both null, which
 * TextUtils.isEmpty treats as empty.
 */
package com.renrolix.sdk.model;

/**
 * 保存的账号及其登录令牌
 */
public class Yx3xUser {

    private String account;

    private String token;

    public Yx3xUser() {
    }

    public Yx3xUser(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
