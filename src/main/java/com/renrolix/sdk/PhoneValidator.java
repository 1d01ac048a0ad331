/*
 * Both checks match the whole string, so null, surrounding spaces or a "+86" prefix give false.
 */
package com.renrolix.sdk;

/**
 * 手机号与身份证号的格式校验
 */
public class PhoneValidator {

    /**
     * 中国大陆手机号：以1开头的11位数字
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * 18位居民身份证号：17位数字加一位数字或X
     */
    public static boolean isValidIdCard(String idCard) {
        return idCard != null && idCard.matches("\\d{17}[\\dXx]");
    }
}
