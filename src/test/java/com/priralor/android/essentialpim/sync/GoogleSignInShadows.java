package com.priralor.android.essentialpim.sync;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The plain sign-in path of the Google sync tests: Play services count as present, and
 * GoogleAccountCredential's token for the account chosen in the test is "token-" plus its name.
 * Tests use them with
 * {@code @Config(shadows = {GoogleSignInShadows.AuthUtil.class, GoogleSignInShadows.ApiAvailability.class},
 * instrumentedPackages = {"com.google.android.gms.auth", "com.google.android.gms.common"})}.
 */
public class GoogleSignInShadows {

    public static final String TOKEN_PREFIX = "token-";

    @Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
    public static class AuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return TOKEN_PREFIX + accountName;
        }

        @Implementation
        protected static String getToken(Context context, Account account, String scope) {
            return TOKEN_PREFIX + account.name;
        }
    }

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class ApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }
}
