/*
 * Drives the user side of Wi-Fi pairing: an alert sends the user to the system Wi-Fi picker, and
 * on return backFromWiFiSetting broadcasts a pairing request and shows a progress dialog that
 * cannot be cancelled. The dialog is replaced by a success or failure dialog when a result
 * broadcast arrives, or by a failure dialog when the delayed timeout runnable fires first.
 * mCustomProgressDialog is the shared flag: while it is non-null and showing, a result is awaited,
 * so late results are ignored once it is gone. The context must be an Activity, and
 * unregisterReceiver must be called before that Activity is gone.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.galdador.android.usecuappsp.R;
import com.galdador.android.usecuappsp.utilities.ConnectionMgr;
import com.galdador.android.usecuappsp.utilities.Defs;
import com.galdador.android.usecuappsp.utilities.LOG;

public class WifiSettingMgr {
    private final static String TAG = "= WifiSettingMgr =";

    private Context mContext;
    private Resources mResources;
    /**
     * Changes what happens after success: only on the welcome page does cancelling the success
     * dialog set a result and finish the Activity, and only elsewhere does the pairing request
     * carry the BUNDLE_PAIRING_ANOTHER extra.
     */
    private boolean mIsWelcomePage; // true if call from Welcome Activity
    
    /**
     * Created by backFromWiFiSetting and set back to null by hideProgressDialog; the receiver and
     * the timeout runnable act only while it is non-null and showing.
     */
    private CustomProgressDialog mCustomProgressDialog;

    private CustomAlertDialog mWifiAlertDialog;
    private CustomAlertDialog mConnectFailAlertDialog;
    private CustomAlertDialog mConnectSuccessAlertDialog;
    
    private ConnectionMgr mConnectionMgr;

    /**
     * Created on the constructing thread, so the timeout runnable runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Fires only if no result broadcast removed it first; it then turns the waiting dialog into a
     * generic disconnect failure.
     */
    private Runnable mStopProgressRunnable = new Runnable() {
        public void run() {
            LOG.d(TAG, "Stop Progress Dialog Runnable");
            if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
                hideProgressDialog();
                mConnectFailAlertDialog.setView(R.string.dialog_disconnect, 
                                                R.drawable.connection_failed);
                mConnectFailAlertDialog.show();
            }
        }
    };
    
    /**
     * Registers the receiver at once, so each instance must be paired with one unregisterReceiver
     * call.
     */
    public WifiSettingMgr(Context context, boolean isWelcomePage ) {
        mContext = context;
        mIsWelcomePage = isWelcomePage;
        mConnectionMgr = new ConnectionMgr(mContext);
        mResources = context.getResources();

        // Pressing OK on this prompt runs startWifiSetting.
        mWifiAlertDialog = new CustomAlertDialog(mContext, R.string.dialog_title, 
                                                R.string.dialog_wifi, 0, 
                                                R.string.dialog_btn_ok, null, 
                                                mWifiSettingOnClickListener);
        
        mConnectSuccessAlertDialog = new CustomAlertDialog(mContext, R.string.dialog_paired_title, 
                                                           R.string.dialog_btn_ok, null);
        mConnectSuccessAlertDialog.setView(R.string.dialog_paired, 
                                           R.drawable.connected);
        mConnectSuccessAlertDialog.setOnCancelListener(mConnectOKOnCancelListener);

        // No message is set here; each failure path calls setView with its own text just before
        // show.
        mConnectFailAlertDialog = new CustomAlertDialog(mContext, R.string.dialog_disconnect_title, 
                                                        R.string.dialog_btn_ok, null);
        registerReceiver();
    }

    private void registerReceiver() {
        LOG.d(TAG, "IsWelcomePage? [" + mIsWelcomePage + "] registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        // UE (Wifi connected)
        intentFilter.addAction( Defs.PairingNotify.ACTION_NOTIFY_NO_WIFI_CONN);
        intentFilter.addAction( Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC);
        intentFilter.addAction( Defs.PairingNotify.ACTION_NOTIFY_MAC_SAVED);
        // UE Timeout
        intentFilter.addAction( Defs.PairingNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT);
        // UE (Wifi AP Connected, device not accessable)
        intentFilter.addAction( Defs.PairingNotify.ACTION_NOTIFY_EX_CONNECT);
        // Socket error
        intentFilter.addAction( Defs.PairingNotify.ACTION_NOTIFY_EX_SOCKET);
        // UE refresh
        intentFilter.addAction( Defs.ACTION_REFRESH_CONNECTIVITY_STATE);
        // stop progress dialog
        intentFilter.addAction( Defs.ACTION_STOP_PROGRESS_DIALOG);
        // From Android 13 on, a runtime receiver must declare whether it is exported; this one is
        // not exported, so it is not reachable by broadcasts from other apps.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Stops listening and cancels every dialog still showing, so none outlives the Activity.
     */
    public void unregisterReceiver() {
        LOG.d(TAG, "IsWelcomePage? [" + mIsWelcomePage + "] unregisterReceiver");
        mContext.unregisterReceiver(mBroadcastReceiver);
        hideProgressDialog();
        if( mWifiAlertDialog.isShowing() ) {
            mWifiAlertDialog.cancel();
        }
        if( mConnectSuccessAlertDialog.isShowing() ) {
            mConnectSuccessAlertDialog.cancel();
        }
        if( mConnectFailAlertDialog.isShowing() ) {
            mConnectFailAlertDialog.cancel();
        }   
    }

    /**
     * Each handled result first removes the pending timeout so it cannot stack a second failure
     * dialog on top. It then acts only if the progress dialog is still up, so a result arriving
     * after the timeout or after hideProgressDialog is dropped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Optional detail text from the sender; it is shown only by the three exception
            // branches.
            String exceptionMsg = intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE);
            LOG.d(TAG, "IsWelcomePage? [" + mIsWelcomePage + "] BroadcastReceiver: action is [ " 
                       + action + " ], message: [ " + exceptionMsg + " ]");
            if( action.equals(Defs.PairingNotify.ACTION_NOTIFY_NO_WIFI_CONN) ) {
                // stop waiting for wifi state changed 
                mHandler.removeCallbacks(mStopProgressRunnable);
                if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
                    hideProgressDialog();
                    mConnectFailAlertDialog.setView(R.string.dialog_disconnect, R.drawable.connection_failed);
                    mConnectFailAlertDialog.show();
                }
            }
            else if( action.equals(Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC) ) {
                // stop waiting for get AP Mac
                mHandler.removeCallbacks(mStopProgressRunnable);
                if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
                    hideProgressDialog();
                    mConnectFailAlertDialog.setView( R.string.dialog_not_target_ap, 
                                                     R.drawable.connection_failed );
                    mConnectFailAlertDialog.show();
                }
            }
            else if( action.equals(Defs.PairingNotify.ACTION_NOTIFY_MAC_SAVED) ) {
                // stop waiting for get AP Mac
                mHandler.removeCallbacks(mStopProgressRunnable);
                // MAC_SAVED is the only success path; every other handled action ends in the
                // failure dialog.
                if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
                    hideProgressDialog();
                    mConnectSuccessAlertDialog.show();
                }
            }
            else if( action.equals(Defs.PairingNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT) ) {
                // stop waiting for get AP Mac
                mHandler.removeCallbacks(mStopProgressRunnable);
                if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
                    hideProgressDialog();
                    String msg = mResources.getString(R.string.dialog_socket_timeout);
                    // Both a missing extra and the literal text "null" are skipped. For example,
                    // "connect timed out" gives "[ connect timed out ]" on one line, followed by
                    // the socket timeout string.
                    if( exceptionMsg != null && !exceptionMsg.equals("null") ) {
                        msg = "[ " + exceptionMsg + " ]\n" + msg;
                    }
                    mConnectFailAlertDialog.setView( msg, R.drawable.connection_failed );
                    mConnectFailAlertDialog.show();
                }
            }
            else if( action.equals(Defs.PairingNotify.ACTION_NOTIFY_EX_CONNECT) ) {
                // stop waiting for get AP Mac
                mHandler.removeCallbacks(mStopProgressRunnable);
                if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
                    hideProgressDialog();
                    // A connect exception gets the same base text as an invalid MAC, with the
                    // exception detail put in front when there is one.
                    String msg = mResources.getString(R.string.dialog_not_target_ap);
                    if( exceptionMsg != null && !exceptionMsg.equals("null") ) {
                        msg = "[ " + exceptionMsg + " ]\n" + msg;
                    }
                    mConnectFailAlertDialog.setView( msg, R.drawable.connection_failed );
                    mConnectFailAlertDialog.show();
                }                
            }
            else if( action.equals(Defs.PairingNotify.ACTION_NOTIFY_EX_SOCKET) ) {
                // stop waiting for get AP Mac
                mHandler.removeCallbacks(mStopProgressRunnable);
                if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
                    hideProgressDialog();
                    String msg = mResources.getString(R.string.dialog_not_target_ap);
                    if( exceptionMsg != null && !exceptionMsg.equals("null") ) {
                        msg = "[ " + exceptionMsg + " ]\n" + msg;
                    }
                    mConnectFailAlertDialog.setView( msg, R.drawable.connection_failed );
                    mConnectFailAlertDialog.show();
                }
            }
        }
    };
    
    /**
     * Cancelling the success dialog on the welcome page sets a result asking the caller to
     * refresh, then finishes the Activity; on other pages nothing happens.
     */
    private DialogInterface.OnCancelListener mConnectOKOnCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if( mIsWelcomePage ) {
                ((Activity)mContext).setResult(Defs.ACTIVITY_RESULT_NEED_TO_REFRESH);
                ((Activity)mContext).finish();
            }
        }
    };

    private DialogInterface.OnClickListener mWifiSettingOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            startWifiSetting();
        }
    };

    /**
     * Tells the service the user accepted the Wi-Fi warning, turns Wi-Fi on, and then opens the
     * network picker under ACTIVITY_REQUEST_TO_WIFI_SETTING so the Activity gets a result back.
     */
    private void startWifiSetting() {
        Intent intentToSV = new Intent();
        intentToSV.setAction(Defs.ACTION_UPDATE_STATE);
        intentToSV.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.SEL_WARN_CONN_OK);
        // The Wi-Fi DetailedState travels as its enum ordinal, so the receiver must map the int
        // back through the same enum.
        int currConn = mConnectionMgr.getWifiState().ordinal();
        intentToSV.putExtra(Defs.BUNDLE_CONNECTIVITY, currConn);
        mContext.sendBroadcast(intentToSV);
        mConnectionMgr.turnOnWifi();
        ((Activity)mContext).startActivityForResult(
                new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), Defs.ACTIVITY_REQUEST_TO_WIFI_SETTING);
    }

    public void showWifiAlertDialog() {
        mWifiAlertDialog.show();
    }

    /**
     * Setting the field to null is what makes later results and the timeout ignore this attempt;
     * it does nothing when no dialog is showing.
     */
    public void hideProgressDialog() {
        if( mCustomProgressDialog != null && mCustomProgressDialog.isShowing() ) {
            mCustomProgressDialog.cancel();
            mCustomProgressDialog = null;
        }
    }

    /**
     * With Wi-Fi on, this sends DO_PAIRING and starts waiting; with Wi-Fi off, it shows the
     * disconnect failure at once and sends nothing.
     */
    public void backFromWiFiSetting() {
        if( mConnectionMgr.isWifiOn() ) {
            // send to service to start Pairing
            LOG.d(TAG, "IsWelcomePage? [" + mIsWelcomePage + "] Send WIFI_SETTING_BACK");
            
            Intent intentToSV = new Intent();
            intentToSV.setAction(Defs.ACTION_UPDATE_STATE);
            intentToSV.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.DO_PAIRING);
            int currConn = mConnectionMgr.getWifiState().ordinal();
            intentToSV.putExtra(Defs.BUNDLE_CONNECTIVITY, currConn);
            if( !mIsWelcomePage ) {
                intentToSV.putExtra(Defs.BUNDLE_PAIRING_ANOTHER, true);             
            }
            mContext.sendBroadcast(intentToSV);
            mCustomProgressDialog = new CustomProgressDialog(mContext, R.string.progress_dialog_message);
            // The dialog cannot be cancelled, so it only goes away on a result broadcast, the
            // timeout, or unregisterReceiver.
            mCustomProgressDialog.setCancelable(false);
            mCustomProgressDialog.show();
            // give up waiting for the pairing result after 60 seconds
            mHandler.postDelayed(mStopProgressRunnable, Defs.INTERVAL_STOP_PROGRESS_WIFISETTING);
        }
        else {
            mConnectFailAlertDialog.setView(R.string.dialog_disconnect, R.drawable.connection_failed);
            mConnectFailAlertDialog.show();
        }
    }
}
