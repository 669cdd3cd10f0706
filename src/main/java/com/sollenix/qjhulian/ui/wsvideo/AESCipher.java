/*
 * Stateless: one static call decodes, splits and decrypts with a new Cipher each time, and any
 * failure (bad Base64, too few bytes, wrong key or padding) is thrown to the caller.
 */
package com.sollenix.qjhulian.ui.wsvideo;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务器配置解密：AES/CBC/PKCS5Padding，密钥为 key 的 UTF-8 字节的 MD5（16 字节），
 * data 为标准 Base64 编码的 IV(16 字节) + 密文，返回 UTF-8 明文。
 */
public class AESCipher {

    public static String decrypt(String data, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] raw = Base64.decode(data, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(raw, 0, 16));
        // Example: 48 decoded bytes give a 16-byte IV and 32 bytes, two AES blocks, of ciphertext.
        return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
    }
}
