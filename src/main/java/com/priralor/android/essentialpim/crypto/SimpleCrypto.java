/*
 * Reversible XOR scrambling keyed by a password and a built-in 128-character seed. Each byte is
 * XORed with one seed byte and one password byte, and both positions advance and wrap after every
 * byte. encrypt works on UTF-8 text and returns uppercase hex. decrypt turns the hex back into
 * bytes and applies the same XOR, which undoes it because the start positions depend only on the
 * password.
 */
package com.priralor.android.essentialpim.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class SimpleCrypto {

    private static final String hexDigits = "0123456789ABCDEF";

    /**
     * High nibble first, then low. Masking after the shift keeps negative bytes in 0..15, so byte
     * -1 gives "FF".
     */
    private static void appendHexByte(StringBuffer sb, byte b){
        sb.append(hexDigits.charAt((b >> 4) & 0x0F));
        sb.append(hexDigits.charAt(b & 0x0F));
    }

    private static String getSeed() {
        // This build's own seed: 128 characters made at random once for this build.
        return "9CWBiINZFYyi4VdDp5KIEVTSWAZ9o6mroXYjRWW49FzMwiIaYw5aLWCXVUe18cbgnk3l55PAna19sAd0VmOiWWjxuQS38AlHR14dxSFYFHGMByEYtGFI3wgEXyhF7FUp";
    }

    public static String decrypt(String szPass, String szCryptText) throws UnsupportedEncodingException {
        int i;
        int j;
        int nPIdx;
        int nPLen;
        int nFileLen;
        int nDecode;

        String seed = getSeed();
        seed = "" + seed + "";
        seed = seed.replaceFirst("", "");
        seed = seed + reverseString("");
        seed = seed + "";
        // bytesSeed is indexed at positions 0..127 below, so the seed must encode to at least 128
        // bytes; getBytes() here uses the platform default charset.
        byte[] bytesSeed = seed.getBytes();

        byte[] bytesPass = szPass.getBytes(StandardCharsets.UTF_8);
        byte[] buffer = toByte(szCryptText);

        nPIdx = 1;
        nPLen = bytesPass.length;

        nDecode = 0;
        for (j = 1; j <= nPLen; ++j) {
            nDecode = nDecode ^ bytesPass[j - 1];
        }
        // The starting seed position is the XOR of all password bytes, reduced to 1..128. Example:
        // bytes 0x41 and 0x42 XOR to 0x03, so the start is 4, which is seed index 3.
        nDecode = ((nDecode & 0xff) % 128) + 1;

        nFileLen = buffer.length;
        for (i = 1; i <= nFileLen; ++i) {
            // Positions are 1-based: nPIdx cycles through 1..nPLen and nDecode through 1..128, so
            // a non-empty password is needed for bytesPass[0] to exist.
            buffer[i - 1] = (byte) (buffer[i - 1] ^ bytesSeed[nDecode - 1] ^ bytesPass[nPIdx - 1]);
            if (nPIdx == nPLen) {
                nPIdx = 1;
            } else {
                ++nPIdx;
            }

            if (nDecode == 128) {
                nDecode = 1;
            } else {
                ++nDecode;
            }
        }

        // Bytes from a wrong password still decode without an error, coming out as garbled text or
        // replacement characters.
        return new String(buffer, StandardCharsets.UTF_8);
    }

    public static String encrypt(String szPass, String szUnCryptText) throws UnsupportedEncodingException {
        int i;
        int j;
        int nPIdx;
        int nPLen;
        int nFileLen;

        int nEncode = 0;

        String seed = getSeed();
        seed = "" + seed + "";
        seed = seed.replaceFirst("", "");
        seed = seed + reverseString("");
        seed = seed + "";
        byte[] bytesSeed = seed.getBytes();

        byte[] bytesPass = szPass.getBytes(StandardCharsets.UTF_8);
        byte[] buffer = szUnCryptText.getBytes(StandardCharsets.UTF_8);

        nPIdx = 1;
        nPLen = bytesPass.length;

        for (j = 1; j <= nPLen; ++j) {
            nEncode = nEncode ^ bytesPass[j - 1];
        }
        // This must stay identical to the derivation in decrypt, or the seed positions differ and
        // decryption yields garbage.
        nEncode = ((nEncode & 0xff) % 128) + 1;

        nFileLen = buffer.length;

        for (i = 1; i <= nFileLen; ++i) {
            buffer[i - 1] = (byte) (buffer[i - 1] ^ bytesSeed[nEncode - 1] ^ bytesPass[nPIdx - 1]);
            if (nPIdx == nPLen) {
                nPIdx = 1;
            } else {
                ++nPIdx;
            }

            if (nEncode == 128) {
                nEncode = 1;
            } else {
                ++nEncode;
            }
        }

        // Each byte becomes two uppercase hex digits, so 3 UTF-8 bytes give 6 characters.
        return toHex(buffer);
    }


    public static String reverseString(String string){
        return new StringBuilder(string).reverse().toString();
    }

    public static byte[] toByte(String hexString) {
        // Each character pair is parsed in base 16; "FF" gives 255, which byteValue turns into -1.
        // With an odd length the last character is ignored, and a pair that is not hex throws
        // NumberFormatException.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();

        return result;
    }

    public static String toHex(byte[] buf){
        // A null buffer gives an empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHexByte(result, buf[i]);
        }
        return result.toString();

    }
}
