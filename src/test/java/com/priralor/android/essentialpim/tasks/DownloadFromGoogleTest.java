/*
 * Runs the Drive restore task against a local Google server that each test starts and stops.
 * startServer publishes the server's address in the "google.server" system property, registers the
 * account with the shadow AccountManager, and builds a second Drive client that uploads backups
 * under another token. restore() runs the task, pumps the main looper until it finishes, and
 * returns what the listener received. The first test uploads a backup, seeds the preference that
 * maps backup names to Drive ids, and checks the file, its bytes and the last request the server
 * logged. The second test seeds nothing and expects no URI.
 */
package com.priralor.android.essentialpim.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.priralor.android.essentialpim.sync.GoogleSignInShadows;
import com.priralor.android.essentialpim.view.DownloadFromGoogleListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;

import googleserver.GoogleServer;

/**
 * Restore from Drive: the backup chosen by name is fetched by the id the last backup sync cached,
 * signed in as the chosen account, from the stand-in Google server (the "google.server" setting).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleSignInShadows.AuthUtil.class, GoogleSignInShadows.ApiAvailability.class},
        instrumentedPackages = {"com.google.android.gms.auth", "com.google.android.gms.common"})
public class DownloadFromGoogleTest {

    // Serves as the account the server is built for, the device account and the credential's
    // selected name; the last assertion expects the download token to end in this value.
    private static final String ACCOUNT = "user@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private GoogleServer server;
    private Drive otherDevice;

    @Before
    public void startServer() throws Exception {
        server = new GoogleServer(ACCOUNT);
        // start() returns the base address, which goes both into the system property the task
        // reads and into otherDevice's root URL, so both clients reach the same server.
        String address = server.start();
        System.setProperty("google.server", address);
        // Adds a "com.google" account with this name so that the credential's selected account
        // name matches a registered account.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // This client sends a fixed "Bearer other" token, so the final assertion can tell the
        // uploader's requests apart from the restore's own download.
        otherDevice = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer other"))
                .setRootUrl(address + "/").setApplicationName("other").build();
    }

    @After
    public void stopServer() {
        // The property is cleared before the server stops, so a later test never sees the address
        // of a stopped server.
        System.clearProperty("google.server");
        server.stop();
    }

    // Returns a one-element array because the anonymous listener can only write into an
    // effectively final local; the slot stays null unless onStopDownload hands over a URI.
    private Uri[] restore(String name, java.io.File destination) throws InterruptedException {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app,
                Collections.singleton("https://www.googleapis.com/auth/drive")).setSelectedAccountName(ACCOUNT);
        Uri[] result = new Uri[1];
        DownloadFromGoogle download = new DownloadFromGoogle(destination, Uri.parse("file:///EPIMBackup/" + name), app, credential);
        download.setDownloadFromGoogleListener(new DownloadFromGoogleListener() {
            @Override
            public void onStartDownLoad() {
            }

            @Override
            public void onStopDownload(Uri uri) {
                result[0] = uri;
            }
        });
        // The background work runs on another thread, while callbacks posted to the main looper
        // run only when the loop idles it. Without that, the status would never reach FINISHED.
        // The 20-second deadline turns a hang into a failed assertion.
        download.execute();
        long end = System.currentTimeMillis() + 20000;
        while (download.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs anything posted after the status flipped to FINISHED, such as the
        // listener call that fills result[0].
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void aBackupListedByTheLastSyncIsDownloadedWithTheChosenAccountsToken() throws Exception {
        // The other device's upload assigns the Drive id that the restore must later request.
        File backup = otherDevice.files().create(new File().setName("EPIMBackup_1.zip"),
                new ByteArrayContent("application/zip", "backup 1".getBytes(StandardCharsets.UTF_8))).execute();
        // Each entry is the backup name, a space, then its Drive id, as in "EPIMBackup_1.zip
        // <id>". commit() writes synchronously, so the entry is present before the task reads it.
        app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putStringSet("epim_pref_key_backup_file_list_id",
                        new HashSet<>(Collections.singleton("EPIMBackup_1.zip " + backup.getId())))
                .commit();
        java.io.File destination = app.getCacheDir();

        Uri restored = restore("EPIMBackup_1.zip", destination)[0];

        assertEquals(new java.io.File(destination, "EPIMBackup_1.zip").getPath(), restored.getPath());
        assertEquals("backup 1", new String(Files.readAllBytes(new java.io.File(restored.getPath()).toPath()), StandardCharsets.UTF_8));
        // The download is the last request the task makes, so it is the last line the server
        // logged.
        String download = server.requests().get(server.requests().size() - 1);
        assertTrue(download, download.startsWith("GET /drive/v3/files/" + backup.getId() + "?alt=media"));
        // The token must be the shadow's prefix followed by the chosen account, not the uploader's
        // "other" token.
        assertTrue(download, download.endsWith("auth=Bearer " + GoogleSignInShadows.TOKEN_PREFIX + ACCOUNT));
    }

    @Test
    public void aBackupTheLastSyncDidNotListIsNotRestored() throws Exception {
        // No preference entry names EPIMBackup_9.zip, so there is no id to fetch and the listener
        // receives no URI.
        assertNull(restore("EPIMBackup_9.zip", app.getCacheDir())[0]);
    }
}
