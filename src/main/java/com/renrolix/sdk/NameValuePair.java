/*
 * Holds one mutable string key and value; lists of these are built as the parameters passed to
 * HttpClient.postRequest.
 */
package com.renrolix.sdk;

/**
 * 请求名称和值对
 */
public class NameValuePair {
    private String key;
    private String value;

    public NameValuePair(String key, String value) {
        this.setKey(key);
        this.setValue(value);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
