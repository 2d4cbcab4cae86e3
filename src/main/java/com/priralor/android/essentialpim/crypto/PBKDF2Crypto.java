/*
 * Encrypts strings with a password. A random 8-byte salt feeds PBKDF2 with HMAC-SHA1 (1000
 * iterations, 256-bit output) to make an AES key, and the text is encrypted with
 * AES/CBC/PKCS5Padding under a random IV. encrypt packs salt, IV and ciphertext as three Base64
 * fields joined by the separator. decrypt splits them apart and derives the same key again from
 * the stored salt.
 */
package com.priralor.android.essentialpim.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PBKDF2Crypto {

    private static final String keyFactoryAlgorithm = "PBKDF2WithHmacSHA1";
    private static final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private static final int saltLength = 8; // bytes
    private static final String placeholder = "%s%s%s%s%s";
    /**
     * The separator serves as the split regex and as the join text. A lone "]" matches itself
     * literally and never occurs in Base64 output, so the fields cannot contain it.
     */
    private static String separator = "]";
    /**
     * encrypt and decrypt must use the same keyLength and iterationCount, or decrypt derives a
     * different key and fails.
     */
    private static int keyLength = 256;     //bits
    private static int iterationCount = 1000;

    /**
     * getEncoded gives the raw 32 derived bytes; wrapping them in a SecretKeySpec labelled AES
     * lets the AES cipher accept them as its key.
     */
    private static SecretKey deriveKey(byte[] salt, String passphrase) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterationCount, keyLength);
        SecretKey keyTmp = SecretKeyFactory.getInstance(keyFactoryAlgorithm).generateSecret(keySpec);
        byte[] encodedKey = keyTmp.getEncoded();
        return new SecretKeySpec(encodedKey, "AES");
    }

    private static byte[] decodeBase64(String text) {
        // NO_WRAP keeps each field on one line with no line breaks, matching how encodeBase64
        // writes it.
        return Base64.decode(text, Base64.NO_WRAP);
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted, String passphrase) throws IllegalArgumentException, GeneralSecurityException, UnsupportedEncodingException {
        // Exactly three fields are accepted (salt, IV and ciphertext, in that order); any other
        // count throws IllegalArgumentException.
        String[] fields = encrypted.split(separator);
        if (fields.length != 3) {
            throw new IllegalArgumentException("Invalid encrypted text format");
        }
        byte[] salt = decodeBase64(fields[0]);
        byte[] iv = decodeBase64(fields[1]);
        byte[] cipherBytes = decodeBase64(fields[2]);
        SecretKey key = deriveKey(salt, passphrase);

        Cipher cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // With a wrong passphrase, this call normally fails on the padding check and throws a
        // GeneralSecurityException.
        byte[] plaintext = cipher.doFinal(cipherBytes);

        return new String(plaintext, "UTF-8");
    }

    public static String encrypt(String plaintext, String passphrase) throws GeneralSecurityException, UnsupportedEncodingException {
        SecureRandom random = new SecureRandom();
        // generate salt
        byte[] salt = new byte[saltLength];
        random.nextBytes(salt);
        SecretKey key = deriveKey(salt, passphrase);
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        // The IV is one cipher block long, which is 16 bytes for AES.
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
        byte[] cipherBytes = cipher.doFinal(plaintext.getBytes("UTF-8"));
        // Example layout: the 8-byte salt becomes 12 Base64 characters and the 16-byte IV becomes
        // 24, so the result is those 12, "]", those 24, "]", then the ciphertext.
        return String.format(placeholder, encodeBase64(salt), separator, encodeBase64(iv), separator, encodeBase64(cipherBytes));
    }
}
