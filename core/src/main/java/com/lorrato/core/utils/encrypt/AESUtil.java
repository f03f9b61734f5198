/*
 * Encrypts and decrypts strings with AES, turning the ciphertext into lowercase hex and back. Both
 * directions go through doFinal, which builds a new Cipher on each call from the key's UTF-8
 * bytes.
 */
package com.lorrato.core.utils.encrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * AES（ECB，PKCS5 填充）加解密，密钥为 key 的 UTF-8 字节（16、24 或 32 字节），密文为十六进制
 */
public class AESUtil {

    /**
     * ECB uses no IV, so the same text and key always give the same hex; the tests rely on this
     * when they compare with a fresh encryptHex.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encryptHex(String plainText, String key) {
        // PKCS5 padding rounds the input up to whole 16-byte blocks: an 11-character number
        // becomes one block, which is 32 hex characters.
        return Hex.encodeHexString(doFinal(Cipher.ENCRYPT_MODE, key, plainText.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptHex(String hexText, String key) {
        try {
            // Malformed hex fails as IllegalArgumentException; a wrong key or damaged ciphertext
            // normally fails the padding check inside doFinal and surfaces as
            // IllegalStateException.
            return new String(doFinal(Cipher.DECRYPT_MODE, key, Hex.decodeHex(hexText)), StandardCharsets.UTF_8);
        } catch (org.apache.commons.codec.DecoderException e) {
            throw new IllegalArgumentException("not a hex text", e);
        }
    }

    private static byte[] doFinal(int mode, String key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A key whose UTF-8 form is not 16, 24 or 32 bytes makes init throw; non-ASCII
            // characters take several bytes each.
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(input);
        } catch (java.security.GeneralSecurityException e) {
            // Checked crypto errors become unchecked, with the message naming the direction.
            throw new IllegalStateException("aes " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
