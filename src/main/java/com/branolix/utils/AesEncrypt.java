/*
 * Turns a text seed into an AES key and uses it to encrypt strings into upper-case hex and to
 * decrypt such hex back into strings. Both public entry points call getRawKey, which picks a key
 * derivation by Android API level, then run a Cipher over the bytes. The hex helpers convert
 * between bytes and text. Decryption only succeeds when getRawKey gives the same bytes for the
 * same seed on both calls, so the derivation must stay deterministic.
 */
package com.branolix.utils;

import android.os.Build;

import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密算法
 */
public class AesEncrypt {
    public static final String MASTER_AES_PWD = "<MASTER_AES_PASSWORD>";
    // 加密

    public static String encrypt(String seed, String cleartext)
            throws Exception {
        // On failure the private encrypt returns null, which toHex turns into an empty string
        // rather than throwing.
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted)
            throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        // Bytes become text with the platform default charset, the same one cleartext.getBytes
        // uses in encrypt.
        return new String(result);
    }


    private static byte[] getRawKey(byte[] seed) {
        byte[] result;
        // Keys from the two branches differ in length: 16 bytes below Android P and 32 bytes
        // (KEY_SIZE) from P on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = getRawKeyNew(seed);
        } else {
            result = getRawKeyOld(seed);
        }
        return result;
    }

    private static byte[] getRawKeyOld(byte[] seed) {
        byte[] rawKey = null;
        SecureRandom sr = null;
        KeyGenerator kGen = null;
        try {
            kGen = KeyGenerator.getInstance("AES");
            // From API 17 the SHA1PRNG comes from the CryptoProvider instance below; on older
            // levels it is looked up by the provider name "Crypto".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sr = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
            } else {
                sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The seed is set before generateKey draws any bytes, so the 128-bit key is taken from the
        // seed.
        sr.setSeed(seed);
        kGen.init(128, sr);
        SecretKey skey = kGen.generateKey();
        rawKey = skey.getEncoded();
        return rawKey;
    }

    private static byte[] getRawKeyNew(byte[] seed) {
        SecretKeySpec skeySpec = new SecretKeySpec(
                InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(seed, KEY_SIZE),
                "AES");
        return skeySpec.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) {
        byte[] ret = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw,
                    "AES");
            // Plain "AES" leaves mode and padding to the provider default, and decrypt asks for
            // the same transformation so the two match.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            ret = cipher.doFinal(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted)
            throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }


    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }


    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }


    public static byte[] toByte(String hexString) {
        // Each pair of hex digits gives one byte: "7F" gives 127, and "FF" gives 255, which
        // byteValue stores as -1. An odd trailing digit is ignored, and a non-hex pair throws
        // NumberFormatException.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }


    public static String toHex(byte[] buf) {
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // The shift sign-extends negative bytes, so both nibbles are masked with 0x0f: byte -1
        // gives 15 and 15, written "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    private static final int KEY_SIZE = 256 / 8;
    /**
     * Registers SHA1PRNG under the provider name "Crypto", mapped to the implementation class name
     * given in put.
     */
    private static final class CryptoProvider extends Provider {
        public CryptoProvider() {
            super("Crypto", 1.0d, "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
            put("SecureRandom.SHA1PRNG", "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }
}
