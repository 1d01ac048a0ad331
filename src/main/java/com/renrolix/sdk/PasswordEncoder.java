/*
 * Turns a password into 32 hex digits of its MD5 digest.
 */
package com.renrolix.sdk;

import java.security.MessageDigest;

/**
 * 密码以其 UTF-8 字节的小写 MD5 十六进制传输
 */
public class PasswordEncoder {

    public static String encode(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps a signed byte to 0..255, and %02x pads it, so 0x0a prints
                // as "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a null password, surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
