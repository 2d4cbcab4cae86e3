/*
 * On each bind, creates an AccountAuthenticator and returns its binder, which then serves the
 * binding client.
 */
package com.priralor.android.essentialpim.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priralor.android.essentialpim.AccountAuthenticator;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
