/*
 * Drives the PC sync screen in Robolectric against a DesktopPeer listening on loopback. setUp
 * fakes a connected Wi-Fi network, shortens the scan timeout, picks a free UDP port and points
 * discovery at it through system properties, then starts the peer; tearDown closes the peer and
 * clears the properties. Each test opens PCSyncActivity through the home screen's sync button,
 * then talks to it through the peer's accept, query, send, post and done calls, while waitFor
 * pumps the main looper until a preference, dialog or list condition holds. Results are read from
 * the shared preferences, the calendar database, broadcasts, dialogs, toasts and the job
 * scheduler.
 */
package com.priralor.android.epimsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.epimsync.activities.PCSyncActivity;
import com.priralor.android.epimsync.activities.PCSyncPreferenceActivity;
import com.priralor.android.epimsync.models.DeviceUuidFactory;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.services.WiFiSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import desktoppeer.DesktopPeer;

/**
 * PC sync over Wi-Fi against the stand-in desktop peer on loopback: the screen reached from the
 * home screen's sync button, discovery (pointed at loopback by "epimsync.discovery.*"), manual
 * connect, a session of queries and edits, its end, the old-desktop gate, the error report and
 * the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PCSyncJobsTest {
    /**
     * One event with id 9001, opNum 1 and subject "Peer meeting"; the first test reuses this text
     * with operation set to 1 and a new subject to edit the same event, and subjectOfEvent(9001)
     * reads the stored subject back after each step.
     */
    private static final String EDIT_EVENT = "<command><type>19</type><id>0</id><epimEvents><epimEvent>"
            + "<id>9001</id><operation>0</operation><opNum>1</opNum><subject>Peer meeting</subject>"
            + "<starts>2026-05-04 09:00:00</starts><ends>2026-05-04 10:00:00</ends><allDay>0</allDay>"
            + "</epimEvent></epimEvents></command>";

    /**
     * The test's application; preferences, system services and the calendar database are all
     * reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DesktopPeer peer;
    /**
     * Set once in setUp; the app reads it from the system property and the discovery test
     * announces to it, so both sides meet on the same port.
     */
    private int discoveryPort;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it resolved for an authority in a static cache; each test
        // has its own files folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it, and the shared map is emptied in place.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The connected state every test starts from; theScreenFollowsTheWifiState keeps this same
        // info as its "on" state and expects its SSID in the title.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Stored as a string; a value of 1 keeps each discovery scan short so tests are not held
        // up by it.
        prefs().edit().putString("ac_pref_key_scan_timeout", "1").commit();
        // Discovery listens on a free loopback port, never on the fixed multicast group.
        try (DatagramSocket probe = new DatagramSocket()) {
            // The socket takes a free port from the system and closes when the try block ends,
            // leaving that port free for the app to bind.
            discoveryPort = probe.getLocalPort();
        }
        // The app's discovery reads these two properties; tearDown clears them so a later test
        // class gets the default group and port.
        System.setProperty("epimsync.discovery.group", "127.0.0.1");
        System.setProperty("epimsync.discovery.port", String.valueOf(discoveryPort));
        // The name "Office PC" is what the discovery test expects to see on the server row.
        peer = new DesktopPeer("Office PC");
        peer.start();
    }

    @After
    public void tearDown() {
        // The peer is closed before the properties are cleared, so its sockets are released
        // whether or not the test passed.
        peer.close();
        System.clearProperty("epimsync.discovery.group");
        System.clearProperty("epimsync.discovery.port");
    }

    /**
     * The preferences file the sync screen writes; tests seed keys in it before opening the screen
     * and poll keys in it afterwards.
     */
    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition every 20 ms, idling the main looper each time so results posted from
     * sync threads reach the UI; it fails once 20 seconds pass, and a last idle runs anything
     * queued just as the condition became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Opens the PC sync screen the way a user does: the home screen's sync button. */
    private PCSyncActivity openFromHome() {
        // Robolectric only records the intent the sync button starts, so the screen is then built
        // from that recorded intent, keeping its component and extras.
        EpimMainActivity home = Robolectric.buildActivity(EpimMainActivity.class).setup().get();
        home.findViewById(R.id.button_sync).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PCSyncActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PCSyncActivity.class, started).setup().get();
    }

    /**
     * Loopback plus the peer's port under the last-good keys lets the screen connect straight to
     * the peer without discovery.
     */
    private void rememberPeer() {
        prefs().edit().putString("ac_pref_key_last_good_ip", "127.0.0.1")
                .putInt("ac_pref__key_last_good_port", peer.getPort()).commit();
    }

    /**
     * Returns the subject of the calendar_tasks row with that global_id, or null when no row
     * matches; the cursor is closed by the try block.
     */
    private String subjectOfEvent(long globalId) {
        try (Cursor c = DBCalendarHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT subject FROM calendar_tasks WHERE global_id = ?", new String[]{String.valueOf(globalId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void autoConnectSessionAndEndOfSession() throws Exception {
        rememberPeer();
        PCSyncActivity activity = openFromHome();
        // Waits up to 10000 ms for the app to connect and returns its first message, whose
        // top-level id and syncVersion are checked.
        String hello = peer.accept(10000);
        assertEquals("3", DesktopPeer.topLevel(hello, "id"));
        assertEquals("10", DesktopPeer.topLevel(hello, "syncVersion"));

        // The app's own categories come in the first page; the first one after "none" goes out as 0.
        List<String> pages = peer.query(18, 0, null);
        assertTrue(pages.get(0), pages.get(0).contains("<categories>"));
        assertTrue(pages.get(0), pages.get(0).contains("<index>0</index>"));

        // send returns the app's status reply, which must carry id 1 and code 0 before the
        // database is checked.
        String status = peer.send(EDIT_EVENT);
        assertEquals("1", DesktopPeer.topLevel(status, "id"));
        assertTrue(status, status.contains("<code>0</code>"));
        assertEquals("Peer meeting", subjectOfEvent(9001));
        List<String> events = peer.query(18, 0, null);
        assertTrue(String.join("", events).contains("Peer meeting"));
        peer.send(EDIT_EVENT.replace("<operation>0</operation>", "<operation>1</operation>").replace("Peer meeting", "Peer review"));
        assertEquals("Peer review", subjectOfEvent(9001));
        peer.send("<command><type>19</type><id>0</id><epimEvents><epimEvent><id>9001</id><operation>2</operation>"
                + "<opNum>2</opNum></epimEvent></epimEvents></command>");
        // After the operation 2 command the edited subject must no longer appear in any page.
        assertTrue(!String.join("", peer.query(18, 0, null)).contains("Peer review"));
        // Tasks, notes, passwords, EPIM contacts and attachments are read page by page to the end.
        for (int type : new int[]{9, 15, 12, 21, 23}) {
            List<String> replies = peer.query(type, 0, null);
            // The last reply for each type must carry id 0, which is where the paging stops.
            assertEquals("0", DesktopPeer.topLevel(replies.get(replies.size() - 1), "id"));
        }

        // done ends the session; a nonzero last sync time is the sign that the app has finished
        // handling that end.
        peer.done();
        waitFor(() -> prefs().getLong("ac_pref_key_last_sync_time", 0) != 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "calendar_content_changed".equals(i.getAction())));
        // The status text must begin with the fixed part of message_last_sync, which is the
        // template with its %s removed.
        assertTrue(((TextView) activity.findViewById(R.id.ac_connection_status)).getText().toString()
                .startsWith(app.getString(R.string.message_last_sync).replace("%s", "")));

        // The first sync ends with the offer to sync automatically; accepting schedules the job.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_sync_with_google_auto_calendar), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is only checked as pending; WiFiSyncService.JOB_ID is the id it is scheduled
        // under.
        assertNotNull(scheduler.getPendingJob(WiFiSyncService.JOB_ID));
    }

    @Test
    public void theScreenFollowsTheWifiState() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo off = ShadowWifiInfo.newInstance();
        // A disconnected supplicant state with no SSID, used to open the screen offline.
        shadowOf(off).setSupplicantState(SupplicantState.DISCONNECTED);
        WifiInfo on = wifi.getConnectionInfo();
        shadowOf(wifi).setConnectionInfo(off);
        PCSyncActivity activity = openFromHome();
        assertEquals(app.getString(R.string.ac_title_not_connected),
                ((TextView) activity.findViewById(R.id.wifiTextView)).getText().toString());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.scanButton).getVisibility());

        shadowOf(wifi).setConnectionInfo(on);
        // The app re-reads the connection only when told, so this broadcast is what makes the
        // screen switch to the "on" state.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.wifiTextView)).getText().toString().contains("HomeNet"));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.scanButton).getVisibility());
    }

    @Test
    public void discoveryListsAnnouncedServersAndARowConnects() throws Exception {
        int port = discoveryPort;
        PCSyncActivity activity = openFromHome();
        LinearLayout list = activity.findViewById(R.id.serversListLayout);
        String own = DeviceUuidFactory.getDeviceUuid(app).toString();
        long end = System.currentTimeMillis() + 5000;
        // Announcements are repeated every 100 ms for up to 5 seconds, since a UDP datagram sent
        // before the app's listener is bound is lost.
        while (list.getChildCount() == 0 && System.currentTimeMillis() < end) {
            peer.announce("127.0.0.1", port, own);
            peer.announce("127.0.0.1", port, "another-device");
            idle();
            Thread.sleep(100);
        }
        waitFor(() -> list.getChildCount() > 0);
        // The line for another device is dropped; the device's own one shows by name.
        assertEquals(1, list.getChildCount());
        assertEquals("Office PC", ((TextView) list.getChildAt(0).findViewById(R.id.server_computer_name)).getText().toString());

        // Tapping the row connects; the test then waits until the peer's port has been saved as
        // the last good one.
        list.getChildAt(0).performClick();
        assertEquals("3", DesktopPeer.topLevel(peer.accept(10000), "id"));
        waitFor(() -> prefs().getInt("ac_pref__key_last_good_port", 0) == peer.getPort());
    }

    @Test
    public void manualConnectChecksThePortAndOldDesktopEndsTheSession() throws Exception {
        // With the last address unused, the screen does not connect on its own, and the wait below
        // lets any dialog it opens at start close first.
        prefs().edit().putBoolean("ac_pref_key_use_last_ip", false).commit();
        PCSyncActivity activity = openFromHome();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.connect_manually);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText ip = dialog.findViewById(R.id.editText_ip);
        EditText port = dialog.findViewById(R.id.editText_port);
        // The dialog comes prefilled with port 21114.
        assertEquals("21114", port.getText().toString());
        ip.setText("127.0.0.1");
        // 99999 is above 65535, the highest TCP port, so the connect button only shows the
        // invalid-port toast and opens no connection.
        port.setText("99999");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(app.getString(R.string.ac_msg_invalid_port), ShadowToast.getTextOfLatestToast());

        port.setText(String.valueOf(peer.getPort()));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        peer.accept(10000);
        // The app is expected to answer this message with the update-desktop dialog; pressing its
        // positive button ends the session, and the last sync time is then set.
        peer.post("<command><type>4</type><id>7</id><epimWinVersion>7.6 pro</epimWinVersion><syncAttachments>0</syncAttachments></command>");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.win_epim_update_message).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs().getLong("ac_pref_key_last_sync_time", 0) != 0);
    }

    @Test
    public void anErrorOffersTheLogThroughTheFileProvider() throws Exception {
        // Marking external storage mounted gives the app somewhere to write the error log.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        rememberPeer();
        PCSyncActivity activity = openFromHome();
        peer.accept(10000);
        // An edited item without its opNum fails on the phone.
        peer.post("<command><type>19</type><id>0</id><epimEvents><epimEvent><id>5</id><operation>0</operation>"
                + "</epimEvent></epimEvents></command>");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.syncErrorTitle).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The positive button starts a chooser whose wrapped intent carries the log as
        // EXTRA_STREAM.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.priralor.android.essentialpim.provider", log.getAuthority());
        assertTrue(log.getPath(), log.getLastPathSegment().startsWith("EPIMSyncErrorLog_"));
        // The URI must resolve through the provider to the log, and reading at least one byte
        // shows the file is not empty.
        assertTrue(app.getContentResolver().openInputStream(log).read() != -1);
    }

    @Test
    public void settingsFromTheMenuTurnOnAutoSync() {
        // A nonzero last sync time and no auto-connect are stored before the screen opens.
        prefs().edit().putLong("ac_pref_key_last_sync_time", 1L).putBoolean("ac_pref_key_use_last_ip", false).commit();
        PCSyncActivity activity = openFromHome();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PCSyncPreferenceActivity.class.getName(), started.getComponent().getClassName());
        PCSyncPreferenceActivity settings = Robolectric.buildActivity(PCSyncPreferenceActivity.class, started).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("PCSyncPreferenceFragment");
        Preference sendLog = fragment.findPreference(app.getString(R.string.ac_pref_key_sendlog));
        sendLog.performClick();
        // A toast with prefs_send_winlog_miss is what clicking send-log is expected to produce in
        // this setup.
        assertEquals(app.getString(R.string.prefs_send_winlog_miss), ShadowToast.getTextOfLatestToast());

        Preference wifi = fragment.findPreference(app.getString(R.string.ac_pref_key_wifi_enabled));
        // Clicking the Wi-Fi sync preference must both store true under its key and schedule the
        // WiFiSyncService job.
        wifi.performClick();
        assertTrue(prefs().getBoolean(app.getString(R.string.ac_pref_key_wifi_enabled), false));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(WiFiSyncService.JOB_ID));
    }
}
