/*
 * Static helpers for the Robolectric tests, all working on the one Application from
 * RuntimeEnvironment. resetApp rewrites private static fields of the app's singletons by
 * reflection, so it must match their field names exactly. The Wi-Fi helpers keep WifiManager's
 * connection info and ConnectivityManager's Wi-Fi entry in step, and sendConnectivityChange pairs
 * that entry with the matching broadcast. launch and linkPairedPhone chain these with
 * startRequestedService and waitFor. waitFor idles the main looper in a loop so work posted from
 * the socket thread is delivered.
 */
package com.galdador.android.usecuappsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.android.usecuappsp.service.USecuAppService;
import com.galdador.android.usecuappsp.service.USecuAppState;
import com.galdador.android.usecuappsp.ui.MainPageActivity;
import com.galdador.android.usecuappsp.utilities.ConnectionMgr;
import com.galdador.android.usecuappsp.utilities.DataTransferMgr;
import com.galdador.android.usecuappsp.utilities.RemoteControlSocket;
import com.galdador.android.usecuappsp.utilities.ServiceUtility;

import notebook.NotebookStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test-side helpers: the host's part (Wi-Fi state, creating the service that the app starts,
 * idling the main looper while the socket thread's broadcasts arrive) and a reset of the app's
 * static state, which Robolectric keeps from one test to the next.
 */
public final class AppTestSupport {
    public static final String PHONE_IP = "192.168.173.23";
    /** The paired notebook's MAC, as its hotspot's BSSID. */
    public static final String NB_MAC = "0a:1b:2c:3d:4e:5f";

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the app back the static state it has in a fresh process. */
    public static void resetApp() throws Exception {
        // The previous test's socket is closed before its field is cleared, so it is not left open
        // with nothing referring to it.
        Object socket = ReflectionHelpers.getStaticField(DataTransferMgr.class, "mRemoteControlSocket");
        if (socket != null) {
            ((RemoteControlSocket) socket).closeRemoteControlSocket(true);
        }
        ReflectionHelpers.setStaticField(DataTransferMgr.class, "mRemoteControlSocket", null);
        ReflectionHelpers.setStaticField(DataTransferMgr.class, "mServerMACAddress", null);

        // Clearing mUniqueInstance makes getInstance build a new object, but the state and flag
        // fields are static and would survive that. Each is reset too, and the state returns to
        // STATE_OFF.
        ReflectionHelpers.setStaticField(USecuAppState.class, "mUniqueInstance", null);
        ReflectionHelpers.setStaticField(USecuAppState.class, "mCurrSecurityState", USecuAppState.USECU_STATE.STATE_OFF);
        ReflectionHelpers.setStaticField(USecuAppState.class, "mStateForUI", USecuAppState.USECU_STATE.STATE_OFF);
        for (String flag : new String[] {"mSyncResultConnRelive", "mIsTargetNormal", "mWaitingConnForPair",
                "mWaitingForResultOfWifiOn", "mWaitingForResultOfScanWifi", "mWaitingForResultOfConnTargetAP",
                "mClickLinkToProtected", "mIsStopScanRunning"}) {
            ReflectionHelpers.setStaticField(USecuAppState.class, flag, false);
        }
        ReflectionHelpers.setStaticField(USecuAppState.class, "mPairingWifiState", DetailedState.SUSPENDED);

        ReflectionHelpers.setStaticField(ConnectionMgr.class, "mWifiLock", null);
        ReflectionHelpers.setStaticField(ServiceUtility.class, "uniqueInstance", null);
        // ServiceUtility's singleton, vibrator, media player and notification manager references
        // are dropped, so none is carried into the next test.
        for (String field : new String[] {"mVibrator", "mMediaPlayer", "mStatusNotificationMgr"}) {
            ReflectionHelpers.setStaticField(ServiceUtility.class, field, null);
        }
        for (String flag : new String[] {"mIsAlarming", "mIsDetectingWifiSignal", "mSustainedDecay", "mIsAlarmed"}) {
            ReflectionHelpers.setStaticField(ServiceUtility.class, flag, false);
        }
        // The rssi averages go back to -200 and the running sum and count to 0, so signal
        // averaging starts with an empty block.
        for (String rssi : new String[] {"mCurrAvgWifiApRssi", "mInitWifiApRssi", "mPrevAvgWifiApRssi"}) {
            ReflectionHelpers.setStaticField(ServiceUtility.class, rssi, -200);
        }
        ReflectionHelpers.setStaticField(ServiceUtility.class, "mRssiCount", 0);
        ReflectionHelpers.setStaticField(ServiceUtility.class, "mRssiSum", 0);
        ReflectionHelpers.setStaticField(ServiceUtility.class, "mMediaVolume", -100);

        // MainPageActivity keeps its page status in static fields. Without this, a new page would
        // show the last test's message and link state.
        ReflectionHelpers.setStaticField(MainPageActivity.class, "mWifiSetting", null);
        ReflectionHelpers.setStaticField(MainPageActivity.class, "mIsLinked", false);
        ReflectionHelpers.setStaticField(MainPageActivity.class, "mIsPaired", false);
        ReflectionHelpers.setStaticField(MainPageActivity.class, "mMessage", R.string.main_page_message_disconnect);
        // CONNECT_STATUS is a nested enum the tests cannot name directly, so its LINK constant is
        // looked up through mainPageStatus.
        ReflectionHelpers.setStaticField(MainPageActivity.class, "mStatus", mainPageStatus("LINK"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object mainPageStatus(String name) throws Exception {
        Class status = Class.forName(MainPageActivity.class.getName() + "$CONNECT_STATUS");
        return Enum.valueOf(status, name);
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    public static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    public static void savePairedMac(String mac) {
        // commit writes synchronously, so the app sees the paired MAC as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("Preference: paired mac", mac).commit();
    }

    public static String pairedMac() {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("Preference: paired mac", null);
    }

    /** The phone as a user's phone is after joining a hotspot: Wi-Fi on, connected, with this address. */
    public static void joinWifi(String ssid, String bssid, String phoneIp, int rssi) throws Exception {
        // The connection info is replaced whole, with a fixed phone MAC. The Wi-Fi entry is also
        // set to CONNECTED so ConnectivityManager agrees with WifiManager; no broadcast is sent.
        WifiManager wifi = wifi();
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setBSSID(bssid);
        shadowInfo.setMacAddress("02:00:00:12:34:56");
        shadowInfo.setInetAddress(InetAddress.getByName(phoneIp));
        shadowInfo.setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        setWifiNetwork(DetailedState.CONNECTED);
    }

    /** The host's media and task list: MediaPlayer.create loads the raw/ tones, and this app is on top. */
    public static void hostPlaysAlarms() {
        // Every data source reports a 1000 ms duration and no preparation delay, so tones start at
        // once and end after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        setTopActivity(new ComponentName(app(), MainPageActivity.class));
    }

    public static void setTopActivity(ComponentName top) {
        // The task list is replaced by this single task; AlarmTest sets an empty list directly.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    public static void setWifiNetwork(DetailedState state) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiEntry(state));
    }

    private static NetworkInfo wifiEntry(DetailedState state) {
        // Only CONNECTED maps to the coarse CONNECTED state; every other detailed state is
        // reported as DISCONNECTED.
        NetworkInfo.State coarse = state == DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, coarse);
        // The entry is named WIFI by reflection, as a phone's is; launch checks that name to
        // decide whether the entry needs setting.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        return info;
    }

    /** The system's CONNECTIVITY_ACTION for a Wi-Fi change, after the Wi-Fi entry is set to it. */
    public static void sendConnectivityChange(DetailedState state) {
        // The entry is set before the broadcast, so a receiver that asks ConnectivityManager sees
        // the same state as the intent's extra. EXTRA_NO_CONNECTIVITY is true for every state but
        // CONNECTED.
        setWifiNetwork(state);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiEntry(state))
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, state != DetailedState.CONNECTED));
    }

    /** A paired phone on the notebook's hotspot opens the main page and taps Link. */
    public static MainPageActivity linkPairedPhone(NotebookStandIn notebook) throws Exception {
        savePairedMac(notebook.getMac());
        // The phone joins at rssi -40 before the page opens, and the weak-signal tests measure
        // against that level.
        joinWifi("NB-Hotspot", notebook.getMac(), PHONE_IP, -40);
        MainPageActivity page = launch().get();
        Button link = page.findViewById(R.id.btn_disable_protected);
        waitFor("the link button", link::isEnabled);

        link.performClick();
        // The link counts as done once the notebook reports it and the app has either left DISABLE
        // or, still in DISABLE, shows the normal message.
        waitFor("the link", () -> notebook.isLinked() && (state() != USecuAppState.USECU_STATE.STATE_DISABLE
                || messageOf(page).equals(page.getString(R.string.main_page_message_normal))));
        return page;
    }

    public static String messageOf(MainPageActivity page) {
        return ((TextView) page.findViewById(R.id.protected_page_message)).getText().toString();
    }

    /**
     * The launcher intent to MainPageActivity, then the host's part: the service that the activity
     * started is created from that intent before the page comes to the front.
     */
    public static ActivityController<MainPageActivity> launch() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only an absent or unnamed entry is replaced, so a Wi-Fi state set earlier by joinWifi is
        // kept.
        NetworkInfo wifiEntry = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiEntry == null || wifiEntry.getTypeName() == null) {
            // a phone's Wi-Fi entry is named, connected or not (Robolectric's default is not)
            setWifiNetwork(DetailedState.DISCONNECTED);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), MainPageActivity.class));
        // Only create runs first, because the activity asks for the service there. The service
        // must exist before start and resume bring the page forward.
        ActivityController<MainPageActivity> page = Robolectric.buildActivity(MainPageActivity.class, launcher).create();
        startRequestedService();
        page.start().resume().visible();
        idle();
        return page;
    }

    /** Creates USecuAppService from the intent that the app started, and waits for its receiver. */
    public static ServiceController<USecuAppService> startRequestedService() throws Exception {
        // Takes the next started-service intent off the queue, so a second call sees a later one.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) {
            throw new AssertionError("the app started no service");
        }
        ServiceController<USecuAppService> service = Robolectric.buildService(USecuAppService.class, started)
                .create().startCommand(0, 1);
        // Returns only once a USecuAppService.ServiceReceiver is registered, and fails after
        // waitFor's ten seconds.
        waitFor("the service's receiver", () -> shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof USecuAppService.ServiceReceiver));
        return service;
    }

    /** Opens the activity that the given one asked for, as the system would. */
    public static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The next started activity is consumed even when it is the wrong one, and the error names
        // what was started instead.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        // setup runs create, start, resume and visible; idling then runs the activity's posted
        // work.
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; delayed tasks
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the socket thread works. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of real time, checked every 10 ms. The looper is idled before each check
        // because the socket thread's broadcasts are only delivered on the main looper.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle();
        }
    }

    public static USecuAppState.USECU_STATE state() {
        // The service-side state, which can differ from getStateForUI, as in AlarmTest's mute
        // step.
        return USecuAppState.getInstance(app()).getUSecuAppState();
    }
}
