/*
 * Encrypts and decrypts strings with RSA/ECB/PKCS1Padding, using a key parsed from the Base64 text
 * in SdkConfig.appKey. encrypt cuts the UTF-8 bytes into blocks, encrypts each block and
 * Base64-encodes the joined output. decrypt Base64-decodes its input and deciphers it in 128-byte
 * blocks. Both methods return null on any exception.
 */
package com.renrolix.sdk;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {

    public static String encrypt(String origin_data) {
        String cipher_data = null;
        try {
            PublicKey key = loadPublicKey("RSA", SdkConfig.appKey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] origin_datas = origin_data.getBytes("UTF-8");
            // Each input chunk of block_size bytes yields cipher_block_size bytes, written into
            // slot i of the output array. For example, 300 bytes with a block size of 117 give
            // block_count = 300/117 + 1 = 3, as chunks of 117, 117 and 66 bytes.
            int block_size = cipher.getBlockSize();
            int cipher_block_size = cipher.getOutputSize(origin_datas.length);
            // This is ceiling division: one extra block holds any remainder.
            int block_count= (origin_datas.length % block_size != 0) ? (origin_datas.length/block_size + 1):(origin_datas.length/block_size);
            byte[] cipher_datas = new byte[cipher_block_size*block_count];

            int i = 0;
            while(origin_datas.length - i*block_size > 0) {
                SdkLogger.debug("rsa:" + i + " size:" + block_size);
                // Full chunks are encrypted whole, and the last chunk takes only the bytes that
                // remain.
                if(origin_datas.length - i*block_size > block_size) {
                    cipher.doFinal(origin_datas, i*block_size, block_size, cipher_datas, i*cipher_block_size);
                } else {
                    cipher.doFinal(origin_datas, i*block_size, origin_datas.length - i*block_size, cipher_datas, i*cipher_block_size);
                }
                ++i;
            }
            // NO_WRAP keeps the Base64 output on a single line.
            cipher_data = new String(Base64.encode(cipher_datas, Base64.NO_WRAP));
        } catch (Exception e) {

        }
        return cipher_data;
    }

    /**
     * Parses Base64-encoded X.509 SubjectPublicKeyInfo bytes into a public key for the named
     * algorithm.
     */
    private static PublicKey loadPublicKey(String algorithm, String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] buffer = Base64.decode(publicKey, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return keyFactory.generatePublic(keySpec);
    }

    public static String decrypt(String encryptedData) {
        String plainText = null;
        try {
            PublicKey key = loadPublicKey("RSA", SdkConfig.appKey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            InputStream input = new ByteArrayInputStream(Base64.decode(encryptedData, Base64.NO_WRAP));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Each ciphertext block is taken to be 128 bytes, the size produced by a 1024-bit key.
            byte[] buffer = new byte[128];

            int read;
            while((read = input.read(buffer)) != -1) {
                byte[] block = buffer;
                // A short final read is copied into an exactly sized array, so doFinal never sees
                // stale bytes left in buffer.
                if(buffer.length != read) {
                    block = new byte[read];

                    for(int i = 0; i < read; ++i) {
                        block[i] = buffer[i];
                    }
                }

                byte[] decrypted = cipher.doFinal(block);
                output.write(decrypted);
            }

            // The decrypted blocks are concatenated and then decoded as one UTF-8 string.
            plainText = new String(output.toByteArray(), "utf-8");
        } catch (Exception e) {
        }
        return plainText;
    }
}
