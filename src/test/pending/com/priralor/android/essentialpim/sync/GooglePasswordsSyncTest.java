// Still fails: SimpleCrypto.getSeed() is empty in the app, so saving a password entry throws ArrayIndexOutOfBoundsException.
package com.priralor.android.essentialpim.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.backup.ImportExportPasswords;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.sync.PassGoogleSyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import googleserver.GoogleServer;

/** The passwords file on Drive, as in GoogleSyncJobsTest (stand-in server, GoogleSignInShadows). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleSignInShadows.AuthUtil.class, GoogleSignInShadows.ApiAvailability.class},
        instrumentedPackages = {"com.google.android.gms.auth", "com.google.android.gms.common"})
public class GooglePasswordsSyncTest {
    // Only the test methods: they move into GoogleSyncJobsTest once green, and call its set-up and helpers.

    @Test
    public void passwordsKeepTheirEncryptedFileOnDrive() throws Exception {
        app.getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit().putString("rp_pref_key_account", ACCOUNT).commit();
        PassMainActivity main = Robolectric.buildActivity(PassMainActivity.class, new Intent(app, PassMainActivity.class)).setup().get();
        View lock = main.getWindow().getDecorView();
        ((EditText) lock.findViewById(R.id.password_input)).setText("master");
        ((EditText) lock.findViewById(R.id.password_input_2)).setText("master");
        ((EditText) lock.findViewById(R.id.hint_input)).setText("pet");
        lock.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fab_add_item).performClick();
        PassEditActivity editor = Robolectric.buildActivity(PassEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View form = editor.getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.pass_title_edit)).setText("Bank");
        ((EditText) form.findViewById(R.id.pass_username_edit)).setText("me");
        ((EditText) form.findViewById(R.id.pass_password_edit)).setText("1234");
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(main).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(PassGoogleSyncTask.getAsyncStatus()));
        Drive other = otherDrive();
        File file = driveFile(other, "name = 'EPIM_Passwords.json.encr'");
        java.io.File copy = new java.io.File(app.getCacheDir(), "other.json.encr");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(copy)) {
            other.files().get(file.getId()).executeMediaAndDownloadTo(out);
        }
        assertTrue(!new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("Bank"));

        // Another device with the same master password renames the entry in the file.
        String key = MasterPasswordManager.getInstance(app).getGooglePassword();
        ImportExportPasswords files = new ImportExportPasswords(app);
        ImportExportPasswords.PasswordData data = files.getFromJson(copy, key);
        data.passwords.get(0).password.setTitle("Bank online");
        data.passwords.get(0).password.setLastChanged(System.currentTimeMillis() + 2000);
        files.exportToJson(copy, key, data.passwords, data.groups, data.additionalTypes);
        Thread.sleep(1100);
        other.files().update(file.getId(), new File(), new com.google.api.client.http.FileContent(null, copy)).execute();

        shadowOf(main).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(PassGoogleSyncTask.getAsyncStatus()));
        List<String> titles = new ArrayList<>();
        for (Object p : DBPassHelper.getInstance(app).getPasswordRepository().get()) {
            titles.add(((Password) p).getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Bank online"));
    }
}
