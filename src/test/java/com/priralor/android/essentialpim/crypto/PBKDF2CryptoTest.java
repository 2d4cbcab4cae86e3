package com.priralor.android.essentialpim.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

/**
 * The master, lock and backup passwords are stored through PBKDF2Crypto: what encrypt writes,
 * decrypt must read back with the same passphrase only.
 */
@RunWith(RobolectricTestRunner.class)
public class PBKDF2CryptoTest {
    @Test
    public void passwordReadsBackOnlyWithItsPassphrase() throws Exception {
        String stored = PBKDF2Crypto.encrypt("s3cret", "passphrase");

        assertEquals(3, stored.split("]").length);
        assertEquals("s3cret", PBKDF2Crypto.decrypt(stored, "passphrase"));
        try {
            assertNotEquals("s3cret", PBKDF2Crypto.decrypt(stored, "other"));
        } catch (GeneralSecurityException expected) {
            // a wrong key usually fails the padding check
        }
    }
}
