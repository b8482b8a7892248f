/*
 * Drives MainPageActivity and the app's service through Robolectric against a NotebookStandIn on
 * the loopback address. The test plays the host's part by hand: Wi-Fi scan results, connection
 * info and connectivity broadcasts. Each test starts from resetApp and hostPlaysAlarms, then
 * either links a paired phone or taps Link away from the hotspot. It then checks state(), the
 * page's message and buttons, the Settings item, notifications, the MediaPlayer held in
 * ServiceUtility and the vibrator. Tests that wait on the socket thread call waitFor, then idle
 * once more so broadcasts posted after the state change reach the page before the asserts.
 */
package com.galdador.android.usecuappsp;

import static com.galdador.android.usecuappsp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.android.usecuappsp.service.USecuAppState;
import com.galdador.android.usecuappsp.service.USecuAppState.USECU_STATE;
import com.galdador.android.usecuappsp.ui.MainPageActivity;
import com.galdador.android.usecuappsp.utilities.ConnectionMgr;
import com.galdador.android.usecuappsp.utilities.ServiceUtility;

import notebook.NotebookStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Linking from another network, the lost-connection alarm and its recovery, the weak signal, the
 * quasi-alert, the Settings menu's rule, and ConnectionMgr.addWifiAp.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private NotebookStandIn notebook;
    private MainPageActivity page;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps the app's static singletons between tests, so they are cleared before
        // each test as well as after it.
        resetApp();
        // Every test relies on the tones playing and on the app being the top task;
        // lostConnectionWithAnotherAppOnTopShowsTheToast overrides the latter.
        hostPlaysAlarms();
        notebook = new NotebookStandIn("127.0.0.1", NotebookStandIn.PORT, NB_MAC, NotebookStandIn.PROTECTED).start();
    }

    @After
    public void tearDown() throws Exception {
        // resetApp closes the app's socket before the notebook server shuts down.
        resetApp();
        notebook.close();
    }

    private static ServiceUtility utility() {
        return ServiceUtility.getInstance(app());
    }

    private static MediaPlayer player() throws Exception {
        // mMediaPlayer is private and static. It is null until a tone is created after resetApp,
        // and the weak-signal test expects it back to null once the short alarm stops.
        return ReflectionHelpers.getStaticField(ServiceUtility.class, "mMediaPlayer");
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private boolean settingsEnabled() {
        // A fresh RoboMenu is created and prepared on each call, in the order the system uses, so
        // the item's enabled flag reflects the current state rather than an old menu.
        Menu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_setting).isEnabled();
    }

    private Button button(int id) {
        return page.findViewById(id);
    }

    private static String progressMessage() {
        // The latest dialog must be the one still on screen. The message is read from the layout's
        // own TextView, not from a platform message field.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return ((TextView) progress.findViewById(R.id.image_progress_dialog_message)).getText().toString();
    }

    private static String failureMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.image_alert_dialog_message)).getText().toString();
    }

    /** The paired phone taps Link away from the notebook's hotspot; a scan finds the hotspot. */
    private void tapLinkAwayFromTheNotebook() throws Exception {
        // Pairing is saved but joinWifi is not called, so the phone is not on the hotspot. The
        // scan list holds one unrelated network and the hotspot whose BSSID is NB_MAC.
        savePairedMac(NB_MAC);
        page = launch().get();
        waitFor("the link screen", () -> button(R.id.btn_disable_protected).isEnabled());
        assertTrue(settingsEnabled());
        shadowOf(wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "66:55:44:33:22:11", "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance("NB-Hotspot", NB_MAC, "[WPA2-PSK-CCMP]", -45, 2437)));

        button(R.id.btn_disable_protected).performClick();
        idle();
    }

    /** The hotspot's signal is at rssi for one five-second averaging block of the signal polling. */
    private static void signalForFiveSeconds(int rssi) throws Exception {
        // joinWifi replaces the connection info, so every poll in the block reads the same rssi
        // and the block's average equals it.
        joinWifi("NB-Hotspot", NB_MAC, PHONE_IP, rssi);
        // Moving the main looper's clock on runs the polling posted with delays; idle then runs
        // whatever those polls posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
    }

    private static List<String> broadcastActions() {
        // Every intent the app has broadcast so far, oldest first, so indexOf can check the order
        // of the progress steps.
        return shadowOf(app()).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void linkWithWifiOffTurnsItOnScansConnectsToTheNotebookAndLinks() throws Exception {
        // A saved configuration for the hotspot is what lets this link succeed; networkId is later
        // compared with the network the app enables.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"NB-Hotspot\"";
        int networkId = wifi().addNetwork(saved);
        wifi().setWifiEnabled(false);
        tapLinkAwayFromTheNotebook();
        // With Wi-Fi off, the app first broadcasts its turn-on step, shows the matching progress
        // text and turns Wi-Fi on itself.
        assertTrue(broadcastActions().contains("Action: turn on Wi-Fi."));
        assertEquals(page.getString(R.string.progress_dialog_message_wait_turn_on_wifi), progressMessage());
        assertTrue(wifi().isWifiEnabled());

        // The test sends the system's Wi-Fi-enabled broadcast itself, which moves the app on to
        // scanning.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        // the host answers the scan at once, so the scan message is followed by the connect one
        List<String> sent = broadcastActions();
        int scanning = sent.indexOf("Action: waiting result for start scan Wi-Fi.");
        assertTrue(scanning >= 0 && sent.indexOf("Action: trying to connect with the target.") > scanning);
        assertEquals(page.getString(R.string.progress_dialog_message_wait_connect_target), progressMessage());
        // The network the app enables is the one saved above.
        assertEquals(networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);

        // Joining the hotspot and the CONNECTED broadcast complete the link. Settings is disabled
        // while protected.
        joinWifi("NB-Hotspot", NB_MAC, PHONE_IP, -40);
        sendConnectivityChange(DetailedState.CONNECTED);
        waitFor("protected", () -> state() == USECU_STATE.STATE_PROTECTED);
        idle();
        assertEquals(page.getString(R.string.main_page_message_protected), messageOf(page));
        assertFalse(settingsEnabled());
    }

    @Test
    public void linkFromAnotherNetworkFailsWithoutASavedNetworkForTheNotebook() throws Exception {
        // On another network with no saved configuration for NB-Hotspot, the app gets as far as
        // the scan, then shows the link-failed dialog. It returns to DISABLE with Link enabled,
        // and the notebook never sees a connection.
        joinWifi("Cafe", "66:55:44:33:22:11", "10.1.2.3", -50);
        tapLinkAwayFromTheNotebook();

        assertTrue(broadcastActions().contains("Action: waiting result for start scan Wi-Fi."));
        assertEquals(page.getString(R.string.main_page_message_link_failed), failureMessage());
        assertEquals(USECU_STATE.STATE_DISABLE, state());
        assertTrue(button(R.id.btn_disable_protected).isEnabled());
        assertEquals(0, notebook.getConnections());
    }

    /** Protected, then the Wi-Fi connection drops. */
    private void loseTheConnection() throws Exception {
        // linkPairedPhone leaves the phone on the hotspot at rssi -40, linked and protected.
        page = linkPairedPhone(notebook);
        assertEquals(USECU_STATE.STATE_PROTECTED, state());

        // Setting the Wi-Fi entry to DISCONNECTED and broadcasting it is the lost connection; the
        // final idle lets the alert's UI updates run.
        sendConnectivityChange(DetailedState.DISCONNECTED);
        waitFor("the alert", () -> state() == USECU_STATE.STATE_ALERT);
        idle();
    }

    @Test
    public void lostConnectionSoundsTheAlarmAndMuteStopsIt() throws Exception {
        loseTheConnection();

        // The alert brings, all at once, the alarm tone, vibration, the alarm notification icon
        // and a restart of MainPageActivity.
        assertTrue(utility().isAlarming());
        assertTrue(player().isPlaying());
        assertTrue(vibrating());
        assertEquals(R.drawable.ic_status_alarm, notifications().get(0).icon);
        assertEquals(MainPageActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(page.getString(R.string.main_page_message_alarm), messageOf(page));
        assertFalse(settingsEnabled());
        AlertDialog mute = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(mute.isShowing());
        assertNull("no toast while the app is on top", ShadowToast.getLatestToast());

        // The alarm dialog's negative button mutes. Sound and vibration stop and the UI state
        // becomes MUTEALERT, but the page keeps the alarm message until the alarm button is
        // tapped.
        mute.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(utility().isAlarming());
        assertFalse(vibrating());
        assertEquals(USECU_STATE.STATE_MUTEALERT, USecuAppState.getInstance(app()).getStateForUI());
        assertFalse(mute.isShowing());
        assertEquals(page.getString(R.string.main_page_message_alarm), messageOf(page));

        // The alarm button then ends the alert: state DISABLE, notifications cleared, Link enabled
        // again.
        button(R.id.btn_nb_alarm).performClick();
        idle();
        assertEquals(USECU_STATE.STATE_DISABLE, state());
        assertTrue(notifications().isEmpty());
        assertTrue(button(R.id.btn_disable_protected).isEnabled());
        assertEquals("Link", button(R.id.btn_disable_protected).getText().toString());
    }

    @Test
    public void lostConnectionWithAnotherAppOnTopShowsTheToast() throws Exception {
        page = linkPairedPhone(notebook);
        // With another package as the top task, the app treats itself as in the background and
        // shows its custom alarm toast.
        setTopActivity(new ComponentName("com.example.other", "com.example.other.Main"));

        sendConnectivityChange(DetailedState.DISCONNECTED);
        waitFor("the alert", () -> state() == USECU_STATE.STATE_ALERT);
        idle();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(page.getString(R.string.toast_alarm), toast.getText().toString());
    }

    @Test
    public void lostConnectionWithNoTaskLeftStillAlarmsAndShowsTheToast() throws Exception {
        page = linkPairedPhone(notebook);
        // An empty task list is handled like the app not being on top: the alarm still plays and
        // the toast is shown.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());

        sendConnectivityChange(DetailedState.DISCONNECTED);
        waitFor("the alert", () -> state() == USECU_STATE.STATE_ALERT);
        idle();

        assertTrue(player().isPlaying());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(page.getString(R.string.toast_alarm), toast.getText().toString());
    }

    @Test
    public void connectionBackInTheAlertLinksAgain() throws Exception {
        loseTheConnection();

        // Rejoining the hotspot during the alert relinks without a tap. The notebook counts a
        // second connection, one for each link.
        joinWifi("NB-Hotspot", NB_MAC, PHONE_IP, -40);
        sendConnectivityChange(DetailedState.CONNECTED);
        waitFor("protected again", () -> state() == USECU_STATE.STATE_PROTECTED);
        idle();

        assertFalse(utility().isAlarming());
        assertEquals(2, notebook.getConnections());
        assertEquals(page.getString(R.string.main_page_message_protected), messageOf(page));
        assertEquals(R.drawable.ic_status_protect, notifications().get(0).icon);
    }

    @Test
    public void aWeakSignalSoundsTheShortAlarmUntilItIsStrongAgain() throws Exception {
        page = linkPairedPhone(notebook);

        // a drop of 24 from the -40 at link time is not weak
        signalForFiveSeconds(-64);
        assertEquals(page.getString(R.string.main_page_message_protected), messageOf(page));
        assertNull(player());

        // -75 is 35 below the link-time -40 and counts as weak. The short alarm and vibration
        // start, yet the state stays PROTECTED and only the message changes.
        signalForFiveSeconds(-75);
        assertEquals(page.getString(R.string.main_page_message_wifi_weak), messageOf(page));
        assertTrue(player().isPlaying());
        assertTrue(vibrating());
        assertEquals(USECU_STATE.STATE_PROTECTED, state());

        // Back near the link-time level, the weak message clears and the player field returns to
        // null.
        signalForFiveSeconds(-42);
        assertEquals(page.getString(R.string.main_page_message_protected), messageOf(page));
        assertNull(player());
        assertFalse(vibrating());
    }

    @Test
    public void theFullAlarmKeepsSoundingWhenAnEarlierShortAlarmEnds() throws Exception {
        page = linkPairedPhone(notebook);
        // The short alarm's player is kept so its fate can be checked after the full alarm
        // replaces it.
        signalForFiveSeconds(-75);
        MediaPlayer shortAlarm = player();
        assertTrue(shortAlarm.isPlaying());

        sendConnectivityChange(DetailedState.DISCONNECTED);
        waitFor("the alert", () -> state() == USECU_STATE.STATE_ALERT);
        // The full alarm puts a new MediaPlayer in the same static field.
        assertNotSame(shortAlarm, player());
        // the one-second short tone ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();

        // hostPlaysAlarms makes every tone 1000 ms long, so the one-second idle completes the
        // short tone. Only its player reaches END, while the full alarm keeps playing.
        assertTrue(player().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(shortAlarm).getState());
    }

    /** Protected, then the socket layer reports a reset link. */
    private void resetTheLink() throws Exception {
        page = linkPairedPhone(notebook);

        // The socket layer's update broadcast for a SocketException, with the reset message as its
        // detail, puts the app in QUASIALERT rather than the full alert.
        app().sendBroadcast(new Intent("Action: service Update State")
                .putExtra("Bundle: ui action", "SocketException, This SocketException may be thrown during socket creation or setting options, and is the superclass of all other socket related exceptions.")
                .putExtra("Bundle: exception message", "Connection reset by peer"));
        idle();
        assertEquals(USECU_STATE.STATE_QUASIALERT, state());
        assertEquals("quasiAlert", messageOf(page));
        // In QUASIALERT both ways out are offered: Link stays enabled and the alarm button reads
        // Disable Alert.
        assertTrue(button(R.id.btn_disable_protected).isEnabled());
        assertEquals("Disable Alert", button(R.id.btn_nb_alarm).getText().toString());
        assertFalse(settingsEnabled());
    }

    @Test
    public void fromQuasiAlertLinkRelinks() throws Exception {
        resetTheLink();

        // Link from QUASIALERT opens a fresh connection to the notebook, its second.
        button(R.id.btn_disable_protected).performClick();
        waitFor("protected again", () -> state() == USECU_STATE.STATE_PROTECTED);
        idle();

        assertEquals(page.getString(R.string.main_page_message_protected), messageOf(page));
        assertEquals(2, notebook.getConnections());
    }

    @Test
    public void fromQuasiAlertDisableAlertGoesIdle() throws Exception {
        resetTheLink();

        // Disable Alert leaves the link down and gives back the idle page with Settings enabled.
        button(R.id.btn_nb_alarm).performClick();
        idle();

        assertEquals(USECU_STATE.STATE_DISABLE, state());
        assertEquals("Link", button(R.id.btn_disable_protected).getText().toString());
        assertTrue(settingsEnabled());
    }

    @Test
    public void addWifiApQuotesAPassphraseAndKeepsA64DigitKeyRaw() {
        // ConnectionMgr is used directly. Each addWifiAp call adds a configuration and enables it,
        // so the last enabled network identifies the one just added.
        ConnectionMgr connections = new ConnectionMgr(app());
        HashMap<String, String> ap = new HashMap<>();
        ap.put("SSID", "NB-Hotspot");
        ap.put("MAC", NB_MAC);
        // 64 hex digits, the length of a raw pre-shared key, which must be stored without quotes.
        String rawKey = "0123456789abcdefABCDEF0123456789abcdef0123456789abcdef0123456789";

        assertTrue(connections.addWifiAp(ap, "abcd1234"));
        int first = shadowOf(wifi()).getLastEnabledNetwork().first;
        assertTrue(connections.addWifiAp(ap, rawKey));
        int second = shadowOf(wifi()).getLastEnabledNetwork().first;

        WifiConfiguration passphrase = shadowOf(wifi()).getWifiConfiguration(first);
        assertEquals("\"NB-Hotspot\"", passphrase.SSID);
        assertEquals(NB_MAC, passphrase.BSSID);
        // An 8-character passphrase is stored in quotes, the form WifiConfiguration uses for ASCII
        // passphrases.
        assertEquals("\"abcd1234\"", passphrase.preSharedKey);
        assertTrue(passphrase.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(rawKey, shadowOf(wifi()).getWifiConfiguration(second).preSharedKey);
        assertTrue(shadowOf(wifi()).isNetworkEnabled(second));
    }
}
