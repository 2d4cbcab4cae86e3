package com.priralor.android.essentialpim.services;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contacts account's two bound services, as the account and sync frameworks bind them
 * through the manifest's actions: each hands back the binder of its framework interface.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncServicesTest {

    @Test
    public void accountAndSyncServicesHandTheFrameworkTheirBinders() throws RemoteException {
        IBinder authenticator = Robolectric.setupService(AuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertEquals("android.accounts.IAccountAuthenticator", authenticator.getInterfaceDescriptor());

        IBinder syncAdapter = Robolectric.setupService(SyncService.class)
                .onBind(new Intent("android.content.SyncAdapter"));
        assertEquals("android.content.ISyncAdapter", syncAdapter.getInterfaceDescriptor());
    }
}
