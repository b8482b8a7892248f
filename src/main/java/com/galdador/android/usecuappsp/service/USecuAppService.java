/*
 * Runs a background service that turns system network broadcasts and the app's own state
 * broadcasts into events for the USecuAppState machine. onCreate builds the shared helpers. The
 * first onStartCommand hands its intent to a one-shot StateThread, which registers ServiceReceiver
 * and then passes that intent to handleState. Later start intents go straight to handleState.
 * ServiceReceiver reads connectivity, Wi-Fi scan and Wi-Fi on/off broadcasts, compares them with
 * the current USECU_STATE, and sends handleState an intent whose Defs.BUNDLE_NOTIFY_ACTION extra
 * names the event.
 */
package com.galdador.android.usecuappsp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.galdador.android.usecuappsp.service.USecuAppState.USECU_STATE;
import com.galdador.android.usecuappsp.utilities.ConnectionMgr;
import com.galdador.android.usecuappsp.utilities.ConnectionMgr.ConnectivityInfo;
import com.galdador.android.usecuappsp.utilities.Defs;
import com.galdador.android.usecuappsp.utilities.LOG;
import com.galdador.android.usecuappsp.utilities.USecuResult;

public class USecuAppService extends Service {

    // TAG for debug messages
    private static final String TAG = "USecuAppSPService";
    
    /**
     * Static, so the inner receiver and thread can reach them; onCreate assigns them again each
     * time the service is created.
     */
    private static ConnectionMgr mConnMgr = null;
    private static USecuAppState mUSecuAppState = null;
    private static ServiceReceiver mServiceReceiver = null;
    
    private static StateThread mStateThread = null;
    
    @Override
    public void onCreate() {
        LOG.d(TAG, "onCreate()");
        super.onCreate();
        mConnMgr = new ConnectionMgr(getApplicationContext());
        // The state machine comes from getInstance rather than a constructor, so the same object
        // is reached through this field and through getInstance calls elsewhere in the app.
        mUSecuAppState = USecuAppState.getInstance(getApplicationContext());
        mServiceReceiver = new ServiceReceiver();
        // started by the first onStartCommand, once the start intent is set
        mStateThread = new StateThread();
    }

    @Override
    public void onDestroy() {
        LOG.d(TAG, "onDestroy()");
        try {
            // the thread registers the receiver; wait until it has
            mStateThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The receiver is registered only inside StateThread.run, so this call relies on the join
        // above having let run finish.
        unregisterReceiver(mServiceReceiver);
        mStateThread.interrupt();
        // Only the field is cleared here; the state object is still reachable through
        // USecuAppState.getInstance.
        mUSecuAppState = null;
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LOG.d(TAG, "onStart()");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.d(TAG, "onStartCommand()");
        // The intent is stored before start() so that run() reads it; on later calls the field is
        // simply overwritten.
        mStateThread.intent = intent;
        // A Thread can be started only once, so NEW marks the first start command; every later
        // start command is handled right here on the calling thread instead.
        if (mStateThread.getState() == Thread.State.NEW) {
            mStateThread.start();
        } else {
            mUSecuAppState.handleState(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOG.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOG.d(TAG, "onBind()");
        // Returning null means clients cannot bind to this service; it runs only through start
        // commands.
        return null;
    }
    
    public USECU_STATE getCurrSecurityState(){
        LOG.d(TAG, "getCurrSecurityState()");
        return mUSecuAppState.getUSecuAppState();
    }
    
    /**
     * Actions other than the five the filter registers are ignored, because no branch matches
     * them.
     */
    public class ServiceReceiver extends BroadcastReceiver {

        private static final String TAG2 = "= ServiceReceiver =";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                LOG.d(TAG2, "onReceive(), action - [" + action + "]");
                updateConnectivity(intent);
            } else if (action.equals(Defs.ACTION_UPDATE_STATE)) {

                LOG.d(TAG2, "onReceive(), action - [" + action + "]");

                mUSecuAppState.handleState(intent);
            } else if (action.equals(Defs.ACTION_UPDATE_SIGNAL_CHANGE)) {

                LOG.d(TAG2, "onReceive(), action - [" + action + "]");

                mUSecuAppState.handleState(intent);

            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                updateWiFiScanResult(intent);
            } else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                LOG.d(TAG2, "onReceive(), action - [" + action + "]");
                updateWiFiStateChangeAction(intent);
            }
        }

        /**
         * The ConnectivityInfo object is filled in place and then passed back to the ConnectionMgr
         * it came from. The event that is sent depends on the current state. For example, in
         * STATE_DISABLE with Wi-Fi in CONNECTING, handleState receives CONN_CHANGE_CONNECTING.
         */
        private int updateConnectivity(Intent intent) {
            LOG.d(TAG2, "updateConnectivity()");
            int new_state = USecuResult.RESULT_STATE_OK;

            if (null == intent) {
                new_state = USecuResult.RESULT_STATE_FAILED;
            } else {
                ConnectivityInfo connInfo = mConnMgr.getConnInfoInstance();

                connInfo.setNoConnectivity(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                connInfo.setCurrNetworkInfo((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
                mConnMgr.updateConnectivity(connInfo);

                if (mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_PAIRING)) {
                    Intent intentWifi = new Intent();
                    // While pairing, the raw Wi-Fi DetailedState travels as its ordinal in
                    // BUNDLE_CONNECTIVITY, so the receiving side must map it back with
                    // DetailedState.values().
                    intentWifi.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.CONN_STATE_NOTIFY);
                    intentWifi.putExtra(Defs.BUNDLE_CONNECTIVITY, mConnMgr.getWifiState().ordinal());

                    mUSecuAppState.handleState(intentWifi);
                } else if (mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_DISABLE)) {
                    Intent intentConn = new Intent();
                    DetailedState wifiState = mConnMgr.getWifiState();

                    // CONNECTED counts only when the broadcast did not also report no
                    // connectivity. Every other state outside the four "in progress" states is
                    // treated as disconnected.
                    if (true != connInfo.isNoConnectivity() && wifiState.equals(DetailedState.CONNECTED)) {
                        intentConn.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.CONN_CHANGE_CONNECTED);
                    } else if (wifiState.equals(DetailedState.AUTHENTICATING)
                            || wifiState.equals(DetailedState.CONNECTING)
                            || wifiState.equals(DetailedState.OBTAINING_IPADDR)
                            || wifiState.equals(DetailedState.SCANNING)) {
                        intentConn.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.CONN_CHANGE_CONNECTING);
                    } else {
                        intentConn.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.CONN_CHANGE_DISCONNECTED);
                    }
                    mUSecuAppState.handleState(intentConn);
                } else if (mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_PROTECTED)
                        || mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_QUASIALERT)
                        || mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_NBALERT)) {
                    // Both conditions must hold. If there is no connectivity but Wi-Fi is in
                    // DISCONNECTING, neither branch matches and no event is sent.
                    if (true == connInfo.isNoConnectivity()
                            && mConnMgr.getWifiState().equals(DetailedState.DISCONNECTED)) {
                        Intent intentAlarm = new Intent();
                        intentAlarm.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.LOST_CONNECTION);
                        mUSecuAppState.handleState(intentAlarm);
                    } else if (mConnMgr.getWifiState().equals(DetailedState.CONNECTED)) {
                        Intent intentWifiState = new Intent();
                        intentWifiState.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.CONN_CHANGE_CONNECTED);
                        mUSecuAppState.handleState(intentWifiState);
                    }
                } else if (mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_ALERT)) {
                    // In STATE_ALERT only a recovered connection matters; losing the connection
                    // again sends nothing.
                    if (true != connInfo.isNoConnectivity()
                            && mConnMgr.getWifiState().equals(DetailedState.CONNECTED)) {
                        Intent intentDeAlarm = new Intent();
                        intentDeAlarm.putExtra(Defs.BUNDLE_NOTIFY_ACTION,
                                Defs.StateAction.CONNECTION_RELIVED);
                        mUSecuAppState.handleState(intentDeAlarm);
                    }
                }
                // UPDATED is returned even when the current state matched no branch and no event
                // was sent; onReceive ignores this return value anyway.
                new_state = USecuResult.RESULT_STATE_UPDATED;
            }
            return new_state;
        }

        private int updateWiFiScanResult(Intent intent) {
            int new_state = USecuResult.RESULT_STATE_OK;
            if (null == intent) {
                new_state = USecuResult.RESULT_STATE_FAILED;
            } else {

                // Scan results are forwarded only while protection is disabled and the state
                // object says it is waiting for a scan; otherwise they are dropped.
                if (mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_DISABLE)
                        && mUSecuAppState.getWaitingForResultOfScanWifi()) {

                    LOG.d(TAG2, "updateWiFiScanResult(), disable protected mode has scan result!");
                    Intent intentScan = new Intent();
                    intentScan.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.WIFI_SCAN_RESULT);
                    mUSecuAppState.handleState(intentScan);
                    new_state = USecuResult.RESULT_STATE_UPDATED;
                }
            }
            return new_state;
        }
        
        private int updateWiFiStateChangeAction(Intent intent){
            int new_state = USecuResult.RESULT_STATE_OK;
            if (null == intent) {
                new_state = USecuResult.RESULT_STATE_FAILED;
            } else {
                if (mUSecuAppState.getUSecuAppState().equals(USECU_STATE.STATE_DISABLE)
                        && mUSecuAppState.getWaitingForResultOfWifiOn()) {
                    // If the extra is missing, the default 0 is not WIFI_STATE_ENABLED, so the
                    // broadcast is ignored by the check below.
                    int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    if(wifi_state != WifiManager.WIFI_STATE_ENABLED){
                        LOG.d(TAG2,"updateWiFiStateChangeAction(), wifi_state is "+wifi_state);
                        // Intermediate states such as ENABLING return early, so only the final
                        // ENABLED broadcast sends WIFI_STATE_CHANGE_ON.
                        return USecuResult.RESULT_STATE_OK;
                    }
                    LOG.d(TAG2, "updateWiFiStateChangeAction(), disable protected mode has wifi state change to on action!");
                    Intent intentWifiState = new Intent();
                    intentWifiState.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.WIFI_STATE_CHANGE_ON);
                    mUSecuAppState.handleState(intentWifiState);
                    new_state = USecuResult.RESULT_STATE_UPDATED;
                }
            }
            return new_state;
        }
    }

    /**
     * Runs once per service instance. Registering the receiver here puts it in place before the
     * first start intent is handled. The thread ends as soon as handleState returns, which is what
     * onDestroy's join waits for.
     */
    class StateThread extends Thread {
        public Intent intent;
        @Override
        public void run() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(Defs.ACTION_UPDATE_STATE);
            intentFilter.addAction(Defs.ACTION_UPDATE_SIGNAL_CHANGE);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            // Senders must hold this app's signature permission; the system's broadcasts pass.
            registerReceiver(mServiceReceiver, intentFilter,
                    "com.galdador.android.usecuappsp.permission.UPDATE_STATE", null);

            // The receiver is already registered at this point, so broadcasts that the first start
            // intent causes are not missed.
            mUSecuAppState.handleState(intent);
        }
    }
}
