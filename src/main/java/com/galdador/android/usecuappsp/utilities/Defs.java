/*
 * Defines the app's shared constants: two compile-time flags, string keys, numeric activity
 * request and result codes, millisecond intervals and a weak-signal threshold. The string keys are
 * grouped as actions, bundle extras, preference names, map keys and socket-exception texts. The
 * nested classes only hold more string constants, and similar names are kept apart by text
 * prefixes such as "Action:", "Pair Action:", "State act:", "UI act:" and "Socket act:". Every
 * field is a static final primitive or string set by a constant expression, so javac inlines it
 * into each class that reads it, and a changed value only takes effect once those readers are
 * recompiled.
 */
package com.galdador.android.usecuappsp.utilities;

/**
 * Holds no instance state; every member is reached statically through the class name, and the
 * nested classes need no Defs instance either.
 */
public class Defs {

    /**
     * As a compile-time constant false, a block guarded by if (TEST_ANDROID_SERVER) is still
     * type-checked, but javac may leave its body out of the bytecode, so changing the flag means
     * rebuilding every class that tests it.
     */
    public static final boolean        TEST_ANDROID_SERVER              = false;

    /**
     * The same inlining applies, so turning this true value off changes nothing in already
     * compiled readers until they are rebuilt.
     */
    public static final boolean        OUTPUT_LOG                       = true;

    public static final String         WIFI_LOCK_TAG             = "UB Security App";


    /**
     * Every string value in this file, nested classes included, differs from every other one, so
     * no two constants can be confused when matched by text; a new constant has to keep that rule.
     */
    public static final String         ACTION_NOTIFY_CLOSE_EXCEPTION_DIALOG   = "Action: close exception dialog";

    public static final String         ACTION_START_CONNECT_WIFI        = "Action: Start connect wifi";

    public static final String         ACTION_UPDATE_SIGNAL_CHANGE      = "Action: service Update WiFi signal change";
    public static final String         ACTION_UPDATE_STATE              = "Action: service Update State";
    public static final String         ACTION_STOP_PROGRESS_DIALOG      = "Action: Stop progress dialog";
    public static final String         ACTION_REFRESH_CONNECTIVITY_STATE= "Action: Refresh connectivity state";
    public static final String         ACTION_NOTIFY_ANYWIFI_CONNECTED  = "Action: Connected to any Wifi AP";
    public static final String         ACTION_STOP_ALARM                = "Action: Stop alarm (ring and vibration)";

    public static final String         ACTION_NOTIFY_SHOW_EXCEPTION_MESSAGE   = "Action: show exception message";
    public static final String         ACTION_NOTIFY_HIDE_EXCEPTION_MESSAGE   = "Action: hide exception message";

    /**
     * Bundle keys all start with "Bundle:", which keeps them distinct from the action strings even
     * where the rest of the text is alike.
     */
    public static final String         BUNDLE_PAIRING_ANOTHER   = "Bundle: pairing another";
    public static final String         BUNDLE_EXCEPTION_MESSAGE = "Bundle: exception message";
    public static final String         BUNDLE_PAIRED            = "Bundle: is paired";
    public static final String         BUNDLE_CONNECTIVITY      = "Bundle: current connectivity";
    public static final String         BUNDLE_NOTIFY_ACTION     = "Bundle: ui action";

    /**
     * Preference keys are matched by their exact text, so editing one of these values means data
     * saved under the old text is no longer found under the new key.
     */
    public static final String         PREF_PAIRED_SSID         = "Preference: paired ssid";
    public static final String         PREF_PAIRED_MAC          = "Preference: paired mac";
    public static final String         PREF_CURR_STATE          = "Preference: current state";
    public static final String         PREF_LAST_WIFI_CONNECT   = "Preference: last Wifi connectivity";

    /**
     * These are plain message texts, not exception types; under String.equals a message matches
     * only if it is identical, case included.
     */
    public static final String         SOCKET_EX_CONN_TIME_OUT  = "Connection timed out";
    public static final String         SOCKET_EX_NO_ROUTE_TO_HOST  = "No route to host";
    public static final String         SOCKET_EX_CONN_RESET_BY_PEER  = "Connection reset by peer";

    /**
     * MAP_NETID contains a space, so a key built by hand must reproduce "NETWORK ID" exactly to
     * match.
     */
    public static final String         MAP_NETID        = "NETWORK ID";
    public static final String         MAP_SSID         = "SSID";
    public static final String         MAP_MAC          = "MAC";
    public static final String         MAP_SECURED      = "SECURED";

    /**
     * The request codes 100, 101, 1000 and 1001 are all distinct and non-negative, as
     * startActivityForResult needs for a result to come back, so a result handler can tell the
     * four requests apart by code alone.
     */
    public static final int            ACTIVITY_REQUEST_TO_WIFI_SETTING    = 100;
    public static final int            ACTIVITY_REQUEST_TO_WIFI_AP_SETTING = 101;
    public static final int            ACTIVITY_REQUEST_TO_WELCOME = 1000;
    public static final int            ACTIVITY_REQUEST_TO_SETTING = 1001;

    /**
     * The result codes 1002 and 1003 differ from Activity.RESULT_OK (-1), Activity.RESULT_CANCELED
     * (0) and the request codes above, so neither can be mistaken for a standard outcome.
     */
    public static final int            ACTIVITY_RESULT_NEED_TO_FINISH = 1002;
    public static final int            ACTIVITY_RESULT_NEED_TO_REFRESH = 1003;

    /**
     * 3 * 60 * 1000 is evaluated in int arithmetic as 180000 and only then widened to long; this
     * fits, but a product of int literals above Integer.MAX_VALUE would overflow before widening
     * unless one factor were a long literal.
     */
    public static final long           INTERVAL_STOP_PROGRESS_LINK      = 3 * 60 * 1000; // 3 min
    /**
     * Written directly as a long literal: 1500 ms, or one and a half seconds.
     */
    public static final long           INTERVAL_REFRESH_CONNECTIVITY_STATE = 1500L;
    /**
     * Also 180000 ms, the same as INTERVAL_STOP_PROGRESS_LINK, yet a separate constant, so
     * changing one leaves the other as it is.
     */
    public static final long           INTERVAL_AUTO_STOP_ALARM         = 3 * 60 * 1000; // 3 min
    /**
     * Evaluated in int as 60000 ms before being widened to long.
     */
    public static final long           INTERVAL_STOP_PROGRESS_WIFISETTING = 60 * 1000; // 1 min
    /**
     * 5000 ms; all intervals here are in milliseconds, as the factors of 1000 show.
     */
    public static final long           INTERVAL_STOP_DISABLE_BUTTON   = 5*1000; // 5 Sec

    /**
     * Declared long although it holds 70; an int compared with it is promoted to long, so no cast
     * is needed.
     */
    public static final long           WIFI_WEAK_THRESHOLD = 70;

    /**
     * A fixed string, inlined like the other constants, so each class shows the value it was
     * compiled against.
     */
    public static final String         RELEASE_DATE = "2012/11/12";

    /**
     * An inner, not static nested, class, but it may declare these fields because static final
     * fields set to constant expressions are allowed in inner classes.
     */
    public class ProgressMsgNotify {
        public static final String         ACTION_NOTIFY_WAIT_CONN_TARGET_RESULT = "Action: trying to connect with the target.";
        public static final String         ACTION_NOTIFY_WAIT_SCANRESULT         = "Action: waiting result for start scan Wi-Fi.";
        public static final String         ACTION_NOTIFY_WAIT_TURNON_WIFI_STATE  = "Action: waiting result for turn on Wi-Fi.";
        public static final String         ACTION_NOTIFY_TURNON_WIFI             = "Action: turn on Wi-Fi.";
    }

    /**
     * Several field names repeat in PairingNotify, but the values differ in prefix, so
     * ACTION_NOTIFY_EX_CONNECT here and in PairingNotify are two different strings.
     */
    public class MainPageNotify {
        public static final String         ACTION_NOTIFY_EX_CONNECT           = "Action: notify ConnectException";
        public static final String         ACTION_NOTIFY_WIFI_SIGNAL_WEAK     = "Action: notify Wifi signal weak";
    public static final String         ACTION_NOTIFY_SOCKET_NO_RESPONSE   = "Action: notify socket no response";
        public static final String         ACTION_NOTIFY_EX_SOCKET_TIMEOUT    = "Action: notify SocketTimeoutException";
        public static final String         ACTION_NOTIFY_EX_SOCKET            = "Action: notify UI SocketException";
        public static final String         ACTION_NOTIFY_NB_NORMAL            = "Action: notify UI that NB is in normal";
        public static final String         ACTION_NOTIFY_LOSE_CONN_ALERT      = "Action: notify UI lose connection with NB, Alarm";
        public static final String         ACTION_NOTIFY_NO_WIFI_CONN         = "Action: notify Wifi Disconnected";
        public static final String         ACTION_NOTIFY_WIFI_FAILED          = "Action: notify Wifi Failed to connect";
        public static final String         ACTION_NOTIFY_INVALID_MAC          = "Action: notify not targeted AP";
        public static final String         ACTION_NOTIFY_SOCKET_END           = "Action: notify UI socket end successfully.";
        public static final String         ACTION_NOTIFY_SOCKET_FAILED        = "Action: notify UI socket end failed";
        public static final String         ACTION_NOTIFY_SOCKET_DISCONN       = "Action: notify UI socket is disconnected";
        public static final String         ACTION_NOTIFY_NBALERT              = "Action: notify UI enter NBAlert";
        public static final String         ACTION_NOTIFY_QUASIALERT           = "Action: notify UI enter QuasiAlert";
        public static final String         ACTION_NOTIFY_PROTECTED            = "Action: notify UI enter Protected state";
        public static final String         ACTION_NOTIFY_SYNC_FAILED          = "Action: notify Sync failed";
        public static final String         ACTION_NOTIFY_DISABLE              = "Action: notify UI NB set disable";
    }

    /**
     * Every value starts with "Pair Action:", which sets this group apart from the MainPageNotify
     * strings that share its field names.
     */
    public class PairingNotify {
        public static final String         ACTION_NOTIFY_EX_CONNECT        = "Pair Action: notify ConnectException";
        public static final String         ACTION_NOTIFY_EX_SOCKET_TIMEOUT = "Pair Action: notify SocketTimeoutException";
        public static final String         ACTION_NOTIFY_EX_SOCKET         = "Pair Action: notify SocketException";
        public static final String         ACTION_NOTIFY_NO_WIFI_CONN      = "Pair Action: notify Wifi Disconnected";
        public static final String         ACTION_NOTIFY_INVALID_MAC       = "Pair Action: notify not targeted AP";
        public static final String         ACTION_NOTIFY_MAC_SAVED         = "Pair Action: notify got MAC of AP saved";
    }


    /**
     * DO_PAIRING also exists in UIAction with different text ("State act: do pairing" and "UI act:
     * do Pairing"), so the qualifying class name decides which value is used.
     */
    public class StateAction {
        public static final String         CONN_CHANGE_CONNECTED = "State act: connection change - Connected";
        public static final String         CONN_CHANGE_CONNECTING = "State act: connection change - Connecting";
        public static final String         CONN_CHANGE_DISCONNECTED = "State act: connection change - Disconnected";
        public static final String         CONN_STATE_NOTIFY     = "State act: update connection change";

        public static final String         DO_PAIRING            = "State act: do pairing";
        public static final String         STOP_PAIRING          = "State act: stop pairing";
        public static final String         ALREADY_PAIRED        = "State act: after pairing then goto Disable";

        public static final String         LOST_CONNECTION       = "State act: lost connection";
        public static final String         CONNECTION_RELIVED    = "State act: connection relived in Alarm mode";

        public static final String         SOCKET_LINK           = "State act: socket command Link";
        public static final String         SOCKET_PAIRING        = "State act: socket command Pairing";
        public static final String         SOCKET_ENABLE_ALERT   = "State act: socket command Enable Alert";
        public static final String         SOCKET_DISABLE_ALERT  = "State act: socket command Disable Alert";
        public static final String         SOCKET_DISABLE_PROTECT = "State act: socket command Disable Protected";
        public static final String         SOCKET_CLOSED         = "State act: socket Closed.";

        public static final String         WIFI_STATE_CHANGE_ON  = "State act: wifi state change on";
        public static final String         WIFI_SCAN_RESULT      = "State act: scan wifi has result";
        public static final String         WIFI_STRONG           = "State act: WIFI STRONG";
        public static final String         WIFI_WEAK             = "State act: WIFI WEAK";
    }

    /**
     * Every value starts with "UI act:", keeping these separate from the state and socket strings
     * even where the wording overlaps.
     */
    public class UIAction {
        public static final String         GOTO_START            = "UI act: goto Start page";
        public static final String         RESUME_ACTIVITY       = "UI act: MainPage is resumed";

        public static final String         CLICK_ENABLE_PROTECT  = "UI act: click Enable Protect";
        public static final String         CLICK_ENABLE_ALERT    = "UI act: click Enable Alert";
        public static final String         CLICK_DISABLE_ALERT   = "UI act: click Disable Alert";
        public static final String         CLICK_DISABLE_PROTECT = "UI act: click Disable Protect";
        public static final String         CLICK_MUTE_ALARM      = "UI act: click Mute alarm in Alert";
        public static final String         CLICK_TIP_OK          = "UI act: click OK at Tip";
        public static final String         CLICK_LINK_INVALID_MAC= "UI act: click Link invalid mac";

        public static final String         SEL_NB_AP             = "UI act: select connecting NB soft AP";
        public static final String         SEL_WARN_CONN_OK      = "UI act: select OK at warn connect";
        public static final String         SEL_WARN_CONN_CANCEL  = "UI act: select Cancel at warn connect";
        public static final String         SEL_TURNON_HOTSPOT    = "UI act: select be Hotspot";

        public static final String         DO_PAIRING            = "UI act: do Pairing";

        public static final String         WIN_FOCUS_TOP         = "UI act: protected page on resume";
        public static final String         WIN_FOCUS_BG          = "UI act: protected page on pause";
    }

    /**
     * Many entries come in pairs, a _FAILED and an _END value for the same step. The rest cover
     * the link outcomes, a server timeout, the pairing results and a disconnect.
     */
    public class SocketAction {
        public static final String         LINK_IP_FAILED            = "Socket act: IP error, link NB mode failed";
        public static final String         LINK_FAILED               = "Socket act: link NB mode failed";
        public static final String         LINK_GOTO_PROTECTED       = "Socket act: link NB mode succeed , go to protected mode";
        public static final String         LINK_GOTO_DISABLE         = "Socket act: link NB mode succeed , go to disable mode";
        public static final String         LINK_GOTO_ALERT           = "Socket act: link NB mode succeed , go to alert mode";

        public static final String         ENABLE_ALERT_FAILED       = "Socket act: enable alert mode failed";
        public static final String         ENABLE_ALERT_END          = "Socket act: enable alert mode succeed";

        public static final String         SYSTEM_UNLOCK_FAILED      = "Socket act: NB system unlock failed";
        public static final String         SYSTEM_UNLOCK_END         = "Socket act: NB system unlock succeed";

        public static final String         NB_ENABLE_PROTECTED_FAILED = "Socket act: NB enable protected mode failed";
        public static final String         NB_ENABLE_PROTECTED_END   = "Socket act: NB enable protected mode succeed";

        public static final String         PHONE_DISABLE_ALERT_FAILED= "Socket act: phone disable alert mode failed";
        public static final String         PHONE_DISABLE_ALERT_END   = "Socket act: phone disable alert mode succeed";

        /**
         * These differ from ENABLE_ALERT_FAILED and ENABLE_ALERT_END only by the added "NB " in
         * their text, which is enough to keep the values distinct.
         */
        public static final String         NB_ENABLE_ALARM_FAILED    = "Socket act: NB enable alert mode failed";
        public static final String         NB_ENABLE_ALARM_END       = "Socket act: NB enable alert mode succeed";

        public static final String         NB_DISABLE_ALERT_FAILED   = "Socket act: NB disable alert mode failed";
        public static final String         NB_DISABLE_ALERT_END      = "Socket act: NB disable alert mode succeed";

        public static final String         DISABLE_PROTECTED_FAILED  = "Socket act: disable NB protected mode failed";
        public static final String         DISABLE_PROTECTED_END     = "Socket act: disable NB protected mode succeed";

        public static final String         SOCKET_SERVER_NO_RESPOND_TIMEOUT = "Socket act: socket server did not respond, timeout";

        /**
         * Pairing has three outcomes, with the IP error given its own string apart from
         * PAIRING_FAILED, so the two failures can be told apart.
         */
        public static final String         PAIRING_END               = "Socket act: save NB mac address succeed";
        public static final String         PAIRING_FAILED            = "Socket act: save NB mac address failed";
        public static final String         PAIRING_IP_FAILED         = "Socket act: IP error, save NB mac address failed";


        public static final String         DISCONN_WITH_SOCKET_SERVER = "Socket act: socket is disconnected with server";

    }

    /**
     * The values are descriptive texts naming exception kinds, with EX_IO_EXCEPTION the only short
     * one; as strings rather than Class objects they carry no type checking.
     */
    public class SocketExAction {
        public static final String         EX_CONNECT_EXCEPTION               = "ConnectException, A ConnectException is thrown if a connection cannot be established to a remote host on a specific port.";
        public static final String         EX_SOCKET_EXCEPTION                = "SocketException, This SocketException may be thrown during socket creation or setting options, and is the superclass of all other socket related exceptions.";
        public static final String         EX_SOCKET_TIMEOUT_EXCEPTION        = "SocketTimeoutException, This exception is thrown when a timeout expired on a socket read or accept operation.";
        public static final String         EX_IO_EXCEPTION                    = "IOException.";
    }
}
