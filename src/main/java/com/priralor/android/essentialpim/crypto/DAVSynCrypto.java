/*
 * Encrypts and decrypts files or streams with AES/CBC, using the SHA-256 hash of a password string
 * as the key. Encrypted output starts with the 16-byte MD5 hash of the same password. Decryption
 * compares that header first and rejects a wrong password before any cipher work. The file methods
 * open both files and hand the streams to the stream methods, closing both afterwards.
 */
package com.priralor.android.essentialpim.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DAVSynCrypto {

    /**
     * FileOutputStream truncates the output before decryption starts, so a failed decryption
     * leaves the file empty or partly written; both streams are closed in finally even when
     * decryptStream throws.
     */
    public static void decryptFile(final File in, final File out, final String key) throws Exception {
        InputStream fin = new FileInputStream(in);
        OutputStream fout = new FileOutputStream(out);
        try {
            decryptStream(fin, fout, key);
        } finally {
            fin.close();
            fout.close();
        }
    }

    public static void decryptStream(final InputStream in, final OutputStream out, final String key) throws Exception {
        // available() is read as the size still to come, which is the 16-byte header plus
        // ciphertext. Both parts are whole 16-byte blocks, so any remainder means the input is not
        // valid.
        if (in.available() % 16 > 0) {
            throw new Exception("wrong stream size - must be multiple of 16");
        }
        //check hash length
        byte[] buff = new byte[16];
        int r = in.read(buff, 0, 16);
        if (r < 16) {
            throw new Exception("wrong length of file");
        }
        //check hash for given password
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        // The header must equal the MD5 of the password's UTF-8 bytes byte for byte, so it can
        // only match a password that hashes the same.
        if (!Arrays.equals(buff, digest)) {
            throw new Exception("wrong password");
        }
        SecretKeySpec skeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        byte in_b[] = new byte[16];
        byte out_b[] = new byte[32];
        int out_len, in_len;
        // Input is read in 16-byte chunks: update while more input is available, and doFinal on
        // the last chunk, which removes the PKCS5 padding. The 32-byte out_b leaves room for
        // whatever one step releases.
        while ((in_len = in.read(in_b)) > 0) {
            if (in.available() > 0) {
                out_len = cipher.update(in_b, 0, in_len, out_b);
            } else {
                out_len = cipher.doFinal(in_b, 0, in_len, out_b);
            }
            out.write(out_b, 0, out_len);
        }
    }

    public static void encryptFile(final File in, final File out, final String key) throws Exception {
        InputStream fin = new FileInputStream(in);
        OutputStream fout = new FileOutputStream(out);
        try {
            encryptStream(fin, fout, key);
        } finally {
            fin.close();
            fout.close();
        }
    }

    /**
     * The MD5 header goes first so decryptStream can check the password; key derivation and the
     * fixed IV must match decryptStream exactly.
     */
    public static void encryptStream(final InputStream in, final OutputStream out, final String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        out.write(digest, 0, digest.length);

        SecretKeySpec skeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

        byte in_b[] = new byte[16];
        byte out_b[] = new byte[32];
        int out_len, in_len;
        // Example: 20 bytes of input go through update and then doFinal, which pads them to 32
        // bytes of ciphertext; with the header that makes 48, a multiple of 16 as decryptStream
        // requires. Empty input never enters the loop, so only the header is written.
        while ((in_len = in.read(in_b)) > 0) {
            if (in.available() > 0) {
                out_len = cipher.update(in_b, 0, in_len, out_b);
            } else {
                out_len = cipher.doFinal(in_b, 0, in_len, out_b);
            }
            out.write(out_b, 0, out_len);

        }
    }

}
