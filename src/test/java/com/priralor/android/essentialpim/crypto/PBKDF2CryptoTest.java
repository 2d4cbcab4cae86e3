/*
 * Checks that PBKDF2Crypto.encrypt output decrypts back only with the passphrase it was made with,
 * and that decrypt rejects text that lacks its parts.
 */
package com.priralor.android.essentialpim.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class PBKDF2CryptoTest {

    @Test
    public void whatEncryptWritesDecryptReadsWithTheSamePassphraseOnly() throws Exception {
        String encrypted = PBKDF2Crypto.encrypt("master secret", "key");

        // Splitting on "]" gives three pieces, so the output holds three parts joined by that
        // character.
        assertEquals(3, encrypted.split("]").length);
        // A second encryption of the same text with the same key must differ, so the output is not
        // fixed by text and key alone.
        assertNotEquals(encrypted, PBKDF2Crypto.encrypt("master secret", "key"));
        assertEquals("master secret", PBKDF2Crypto.decrypt(encrypted, "key"));
        try {
            // With a wrong key, decrypt may either throw or return other text, and both outcomes
            // pass.
            assertNotEquals("master secret", PBKDF2Crypto.decrypt(encrypted, "other key"));
        } catch (GeneralSecurityException expected) {
            // A wrong key mostly fails on the padding.
        }
    }

    @Test
    public void textWithoutSaltIvAndCipherIsRejected() throws Exception {
        try {
            PBKDF2Crypto.decrypt("not encrypted", "key");
            // Reaching this line means decrypt accepted text that has no "]" separators.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
