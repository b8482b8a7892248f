/*
 * Runs the main screen, which shows a background service's protection state as one of nine display
 * statuses and lets the user ask that service to link, raise an alarm or silence one. A button
 * click sends an ACTION_UPDATE_STATE broadcast carrying a UIAction. The service's replies come
 * back as broadcasts to mBroadcastReceiver, which turns each into a new mStatus and calls
 * refreshUI, the one method that redraws the buttons, image and message. refreshState instead
 * reads the status straight from USecuAppState; it runs at launch and after a returning activity
 * asks for a refresh. mStatus, mMessage, mIsLinked, mIsPaired and mWifiSetting are static, so a
 * new instance of this activity starts from the values the last one left while the process lives.
 * Two Handler runnables end the link progress dialog and the short alarm-button lockout if no
 * reply arrives in time.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.usecuappsp.R;
import com.galdador.android.usecuappsp.service.USecuAppService;
import com.galdador.android.usecuappsp.service.USecuAppState;
import com.galdador.android.usecuappsp.utilities.ConnectionMgr;
import com.galdador.android.usecuappsp.utilities.Defs;
import com.galdador.android.usecuappsp.utilities.LOG;
import com.galdador.android.usecuappsp.utilities.ServiceUtility;

public class MainPageActivity extends Activity {

    private static final String TAG = "= ProtectedPageActivity =";

    /**
     * Static, so it outlives any single instance. It is created only once the device is paired
     * (launchAP) or after a refresh result, and it is cleared in onDestroy. While it is null, the
     * settings menu item does nothing.
     */
    private static WifiSettingMgr mWifiSetting;

    private static boolean mIsLinked;

    /**
     * True when a paired MAC is stored under PREF_PAIRED_MAC. It is recomputed on every launchAP.
     */
    private static boolean mIsPaired;

    private Context mContext;

    private Resources mResources;

    private USecuAppState mUSecuAppState;

    private Button mAlarmButton;

    private Button mLinkButton;

    private ConnectionMgr mConnectionMgr;

    /**
     * Created anew for each link attempt that has to wait for the service, and set back to null by
     * hideProgressDialog. A non-null value that is showing means a link attempt is in progress.
     */
    private CustomProgressDialog mCustomProgressDialog;

    /**
     * Asks the user whether to mute the alarm. refreshUI shows it in the ALARM status, and a
     * PROTECTED broadcast cancels it.
     */
    private CustomAlertDialog mMuteAlertDialog;

    /**
     * One dialog is reused for every link failure; the receiver replaces its text and image with
     * setView before each show.
     */
    private CustomAlertDialog mLinkFailAlertDialog;

    private ImageView mImageView;

    private TextView mTextView;

    /**
     * Created during construction on the main thread, so the posted runnables run on the UI thread
     * and may touch views directly.
     */
    private Handler mHandler = new Handler();

    /**
     * Posted after an alarm-button click disables the button. When it fires after
     * INTERVAL_STOP_DISABLE_BUTTON, refreshUI enables the button again according to whatever
     * status holds then. A PROTECTED or NBALERT broadcast removes it, since that reply's own
     * redraw already sets the button.
     */
    private Runnable mEnableAlarmButtonRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.d(TAG, "Enable Alarm Button Runnable");
            refreshUI();
        }
    };

    /**
     * Timeout for a link attempt. If no status broadcast has closed the progress dialog within
     * INTERVAL_STOP_PROGRESS_LINK, it closes the dialog and reverts to LINK, so the Link button
     * becomes usable again. hideProgressDialog removes this callback, so any status broadcast that
     * arrives first cancels the timeout.
     */
    private Runnable mHideProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.d(TAG, "Hide ProgressDialog Runnable");
            hideProgressDialog();
            mStatus = CONNECT_STATUS.LINK;
            refreshUI();
        }
    };

    /**
     * Only sends the mute request. The status stays ALARM until the service replies, and later
     * redraws skip this dialog once USecuAppState reports STATE_MUTEALERT.
     */
    private DialogInterface.OnClickListener mMuteOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
            serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.CLICK_MUTE_ALARM);
            sendBroadcast(serviceIntent);
        }
    };

    private View.OnClickListener mLinkButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.i(TAG, "CLICK_ENABLE_PROTECT");

            // Clicks act only in LINK or QUASIALERT. In any other status the handler falls through
            // and just redraws.
            if (mStatus.equals(CONNECT_STATUS.LINK) || mStatus.equals(CONNECT_STATUS.QUASIALERT)) {
                NetworkInfo.DetailedState conntectState = mConnectionMgr.getWifiState();
                LOG.d(TAG, "Click [Link] Connectivity State: " + conntectState.name());

                // Only when Wi-Fi is connected and the target MAC validates is
                // CLICK_ENABLE_PROTECT sent, with no progress dialog. Every other case shows a
                // progress dialog and sends CLICK_LINK_INVALID_MAC, leaving the Wi-Fi work to the
                // service. The service's ProgressMsgNotify broadcasts then update the dialog's
                // message.
                if (conntectState.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    //Connected to wifi, but need to validate target MAC for protect.
                    ServiceUtility.MAC_VALIDATION macState = mServiceUtility.getTargetMacValidation();

                    LOG.d(TAG, "Click [Link] [CONNECTED]MAC validation: " + macState);
                    if (macState.equals(ServiceUtility.MAC_VALIDATION.TARGET_MAC)) {
                        //MAC identified to be TRUE, sending out msg to service for linkage
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
                        serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.CLICK_ENABLE_PROTECT);
                        mContext.sendBroadcast(serviceIntent);
                    } else {
                        mCustomProgressDialog = new CustomProgressDialog(mContext, R.string.progress_dialog_message);
                        // Cannot be dismissed by the user. Only a status broadcast, the timeout
                        // runnable or onPause closes it.
                        mCustomProgressDialog.setCancelable(false);
                        mCustomProgressDialog.show();
                        mHandler.postDelayed(mHideProgressDialogRunnable, Defs.INTERVAL_STOP_PROGRESS_LINK);

                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
                        serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.CLICK_LINK_INVALID_MAC);
                        mContext.sendBroadcast(serviceIntent);
                    }
                } else {
                    mCustomProgressDialog = new CustomProgressDialog(mContext, R.string.progress_dialog_message);
                    mCustomProgressDialog.setCancelable(false);
                    mCustomProgressDialog.show();
                    mHandler.postDelayed(mHideProgressDialogRunnable, Defs.INTERVAL_STOP_PROGRESS_LINK);

                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
                    serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.CLICK_LINK_INVALID_MAC);
                    mContext.sendBroadcast(serviceIntent);
                }

                // Every linking path ends in LINKING, and the refreshUI below disables the Link
                // button so a second request cannot start while one is pending.
                mIsLinked = true;
                mStatus = CONNECT_STATUS.LINKING;
            }

            refreshUI();
        }
    };

    private View.OnClickListener mAlarmButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.d(TAG, "Alarm button onClick(), currStatus - " + String.valueOf(mStatus));

            // PROTECTED and WIFI_WEAK raise the alarm, while NB_ALARM turns it off; both branches
            // lock the button until the reply or the timer arrives. ALARM and QUASIALERT also turn
            // the alarm off, but without locking.
            if (mStatus.equals(CONNECT_STATUS.PROTECTED) || mStatus.equals(CONNECT_STATUS.WIFI_WEAK)) {
                //User pushed enable alarm button from protected state.
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
                serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.CLICK_ENABLE_ALERT);
                mContext.sendBroadcast(serviceIntent);

                // The button is disabled and given the dimmed icon at once to block repeated
                // clicks. mEnableAlarmButtonRunnable or the service's reply, whichever comes
                // first, restores it.
                mAlarmButton.setEnabled(false);
                mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_d), null, null, null);
                mHandler.postDelayed(mEnableAlarmButtonRunnable, Defs.INTERVAL_STOP_DISABLE_BUTTON);
            } else if (mStatus.equals(CONNECT_STATUS.NB_ALARM)) {
                //User pushed disable alarm button from NBAlarm state.
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
                serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.CLICK_DISABLE_ALERT);
                mContext.sendBroadcast(serviceIntent);

                mAlarmButton.setEnabled(false);
                mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_d), null, null, null);
                mHandler.postDelayed(mEnableAlarmButtonRunnable, Defs.INTERVAL_STOP_DISABLE_BUTTON);
            } else if (mStatus.equals(CONNECT_STATUS.ALARM) || mStatus.equals(CONNECT_STATUS.QUASIALERT)) {
                //User pushed disable alarm button from Alarm state. Stop alarm and go back to link state.
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
                serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.CLICK_DISABLE_ALERT);
                mContext.sendBroadcast(serviceIntent);

                // The UI goes back to LINK at once, without waiting for the service to confirm.
                // The message is reset to the disconnect text shown in LINK.
                mMessage = LINK_MESSAGE.LINK;
                mStatus = CONNECT_STATUS.LINK;
                refreshUI();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_page);

        mContext = this;
        mResources = getResources();
        mServiceUtility = ServiceUtility.getInstance(this);
        mUSecuAppState = USecuAppState.getInstance(this);
        mConnectionMgr = new ConnectionMgr(this);

        // Lists every action the receiver handles. An action handled in onReceive but missing here
        // is never delivered to this activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_NBALERT);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_QUASIALERT);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_SIGNAL_WEAK);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_LOSE_CONN_ALERT);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_NB_NORMAL);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_FAILED);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_INVALID_MAC);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_END);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_FAILED);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_NO_RESPONSE);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_DISCONN);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_EX_CONNECT);
        intentFilter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET);

        intentFilter.addAction(Defs.ProgressMsgNotify.ACTION_NOTIFY_TURNON_WIFI);
        intentFilter.addAction(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_TURNON_WIFI_STATE);
        intentFilter.addAction(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_SCANRESULT);
        intentFilter.addAction(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_CONN_TARGET_RESULT);

        // Registered before the service is started below, so broadcasts sent from then on reach
        // this activity; onDestroy unregisters it.
        registerReceiver(mBroadcastReceiver, intentFilter);

        mLinkButton = (Button) findViewById(R.id.btn_disable_protected);
        mLinkButton.setOnClickListener(mLinkButtonOnClickListener);

        mAlarmButton = (Button) findViewById(R.id.btn_nb_alarm);
        mAlarmButton.setOnClickListener(mAlarmButtonOnClickListener);

        mImageView = (ImageView) findViewById(R.id.protected_page_image);
        mTextView = (TextView) findViewById(R.id.protected_page_message);

        // Both buttons start disabled; the refreshUI at the end of launchAP enables them as the
        // current status allows.
        mAlarmButton.setEnabled(false);
        mLinkButton.setEnabled(false);

        // An explicit intent to USecuAppService with ACTION_UPDATE_STATE but no
        // BUNDLE_NOTIFY_ACTION extra, unlike the click broadcasts.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(mContext, USecuAppService.class);
        serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
        startService(serviceIntent);

        // Its confirm button runs mMuteOnClickListener.
        mMuteAlertDialog = new CustomAlertDialog(this, R.string.main_page_mute_alarm_dialog_title, R.string.main_page_mute_alarm_dialog_message, 0, R.string.main_page_mute_alarm_dialog_yes, null, mMuteOnClickListener);

        mLinkFailAlertDialog = new CustomAlertDialog(this, R.string.dialog_disconnect_title, R.string.dialog_btn_ok, null);

        // Decides between sending the user to WelcomeActivity and drawing the current state.
        launchAP();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only STATE_OFF triggers a RESUME_ACTIVITY broadcast. In any other state nothing is sent
        // and the UI is not redrawn here.
        USecuAppState.USECU_STATE state = mUSecuAppState.getUSecuAppState();

        if (state.equals(USecuAppState.USECU_STATE.STATE_OFF)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
            serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.UIAction.RESUME_ACTIVITY);
            sendBroadcast(serviceIntent);
        }
    }

    @Override
    protected void onPause() {
        // Closes this activity's link progress dialog, which also cancels its timeout, and the
        // WifiSettingMgr's dialog when a manager exists.
        hideProgressDialog();
        if (mWifiSetting != null) {
            mWifiSetting.hideProgressDialog();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static field would otherwise outlive this activity, so the manager's receivers are
        // unregistered and the reference dropped. This receiver is unregistered to match its
        // registration in onCreate.
        if (mWifiSetting != null) {
            mWifiSetting.unregisterReceiver();
            mWifiSetting = null;
        }

        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        LOG.d(TAG, "onNewIntent: action is [ " + action + " ]");

        // Only an ACTION_MAIN intent reruns launchAP. Other intents, and a null action, leave the
        // screen as it is.
        if ((action != null) && action.equals(Intent.ACTION_MAIN)) {
            launchAP();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.d(TAG, "onActivityResult: requestCode is [ " + requestCode + " ], resultCode is [ " + resultCode + " ]");

        // Result codes are checked before the request code: NEED_TO_FINISH closes this activity
        // whatever was requested. NEED_TO_REFRESH makes sure a WifiSettingMgr exists and reloads
        // state, as after WelcomeActivity pairing. Any other result matters only for a return from
        // Wi-Fi settings.
        if (resultCode == Defs.ACTIVITY_RESULT_NEED_TO_FINISH) {
            // Leave the app.
            finish();
        } else if (resultCode == Defs.ACTIVITY_RESULT_NEED_TO_REFRESH) {
            if (mWifiSetting == null) {
                mWifiSetting = new WifiSettingMgr(this, false);
            }

            refreshState();
        } else if ((requestCode == Defs.ACTIVITY_REQUEST_TO_WIFI_SETTING) && (mWifiSetting != null)) {
            mWifiSetting.backFromWiFiSetting();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            LOG.d(TAG, "onPrepareOptionsMenu: mStatus is [ " + mStatus.toString() + " ]");
            // Settings is disabled in PROTECTED, NB_ALARM, ALARM, LINKING and QUASIALERT, and
            // enabled in LINK, NORMAL, WIFI_WEAK and OFF.
            if (mStatus.equals(CONNECT_STATUS.PROTECTED) || mStatus.equals(CONNECT_STATUS.NB_ALARM) || mStatus.equals(CONNECT_STATUS.ALARM) || mStatus.equals(CONNECT_STATUS.LINKING) || mStatus.equals(CONNECT_STATUS.QUASIALERT)) {
                menu.findItem(R.id.menu_setting).setEnabled(false);
            } else {
                menu.findItem(R.id.menu_setting).setEnabled(true);
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_setting) {
            // Before pairing mWifiSetting is null, so the settings item does nothing.
            if (mWifiSetting != null) {
                mWifiSetting.showWifiAlertDialog();
            }
        } else if (itemId == R.id.menu_about) {
            Intent intent = new Intent();
            intent.setClass(mContext, AboutActivity.class);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Redraws everything from mStatus alone. Each branch sets both buttons' enabled state,
     * background, text and icon, the Link button's text color, the image and the message. A status
     * with no branch here leaves the views as the previous redraw left them.
     */
    private void refreshUI() {
        LOG.d(TAG, "refresh(), current status = " + mStatus);
        if (mStatus.equals(CONNECT_STATUS.LINK)) {
            mLinkButton.setEnabled(true);
            mLinkButton.setBackgroundResource(R.drawable.btn_background_normal);
            mLinkButton.setText(R.string.main_page_link_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_sync_n), null, null, null);
            mLinkButton.setTextColor(Color.rgb(238, 238, 238));

            mAlarmButton.setEnabled(false);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_normal);
            mAlarmButton.setText(R.string.main_page_enable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_d), null, null, null);

            mImageView.setImageResource(R.drawable.default_02);
            // Only LINK shows mMessage, whose only assigned value is LINK_MESSAGE.LINK.
            mTextView.setText(mMessage);
        } else if (mStatus.equals(CONNECT_STATUS.LINKING)) {
            mLinkButton.setEnabled(false);
            mLinkButton.setBackgroundResource(R.drawable.btn_background_normal);
            mLinkButton.setText(R.string.main_page_link_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_sync_d), null, null, null);
            mLinkButton.setTextColor(Color.rgb(129, 129, 129));

            mAlarmButton.setEnabled(false);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_alarm);
            mAlarmButton.setText(R.string.main_page_enable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_d), null, null, null);

            mImageView.setImageResource(R.drawable.default_02);
            mTextView.setText(R.string.main_page_message_linking);
        } else if (mStatus.equals(CONNECT_STATUS.NORMAL)) {
            mLinkButton.setEnabled(false);
            mLinkButton.setBackgroundResource(R.drawable.btn_background_normal);
            mLinkButton.setText(R.string.main_page_protected_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_protect_d_02), null, null, null);
            mLinkButton.setTextColor(Color.rgb(129, 129, 129));

            mAlarmButton.setEnabled(false);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_normal);
            mAlarmButton.setText(R.string.main_page_enable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_d), null, null, null);

            mImageView.setImageResource(R.drawable.default_02);
            mTextView.setText(R.string.main_page_message_normal);
        } else if (mStatus.equals(CONNECT_STATUS.PROTECTED)) {
            mLinkButton.setEnabled(false);
            mLinkButton.setBackgroundResource(R.drawable.btn_protect_n);
            mLinkButton.setText(R.string.main_page_protected_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_protect_p), null, null, null);
            mLinkButton.setTextColor(Color.rgb(238, 238, 238));

            mAlarmButton.setEnabled(true);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_normal);
            mAlarmButton.setText(R.string.main_page_enable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_n), null, null, null);

            mImageView.setImageResource(R.drawable.protect);
            mTextView.setText(R.string.main_page_message_protected);
        } else if (mStatus.equals(CONNECT_STATUS.NB_ALARM)) {
            mLinkButton.setEnabled(false);
            mLinkButton.setBackgroundResource(R.drawable.btn_protect_d);
            mLinkButton.setText(R.string.main_page_protected_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_protect_d), null, null, null);
            mLinkButton.setTextColor(Color.rgb(129, 129, 129));

            mAlarmButton.setEnabled(true);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_alarm);
            mAlarmButton.setText(R.string.main_page_disable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_p), null, null, null);

            mImageView.setImageResource(R.drawable.alarm);
            mTextView.setText(R.string.main_page_message_nb_alarm);
        } else if (mStatus.equals(CONNECT_STATUS.QUASIALERT)) {
            mLinkButton.setEnabled(true);
            mLinkButton.setBackgroundResource(R.drawable.btn_background_normal);
            mLinkButton.setText(R.string.main_page_link_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_sync_n), null, null, null);
            mLinkButton.setTextColor(Color.rgb(238, 238, 238));

            mAlarmButton.setEnabled(true);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_alarm);
            mAlarmButton.setText(R.string.main_page_disable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_p), null, null, null);

            mImageView.setImageResource(R.drawable.protect);
            mTextView.setText("quasiAlert");
        } else if (mStatus.equals(CONNECT_STATUS.ALARM)) {
            mLinkButton.setEnabled(false);
            mLinkButton.setBackgroundResource(R.drawable.btn_protect_d);
            mLinkButton.setText(R.string.main_page_protected_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_protect_d), null, null, null);
            mLinkButton.setTextColor(Color.rgb(129, 129, 129));

            mAlarmButton.setEnabled(true);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_alarm);
            mAlarmButton.setText(R.string.main_page_disable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_p), null, null, null);

            mImageView.setImageResource(R.drawable.alarm);
            mTextView.setText(R.string.main_page_message_alarm);

            // In ALARM the mute dialog pops up unless the state for the UI is already
            // STATE_MUTEALERT. The isShowing check keeps repeated redraws from showing it again.
            if (!mUSecuAppState.getStateForUI().equals(USecuAppState.USECU_STATE.STATE_MUTEALERT)) {
                if (!mMuteAlertDialog.isShowing()) {
                    mMuteAlertDialog.show();
                }
            }
        } else if (mStatus.equals(CONNECT_STATUS.WIFI_WEAK)) {
            mLinkButton.setEnabled(false);
            mLinkButton.setBackgroundResource(R.drawable.btn_protect_n);
            mLinkButton.setText(R.string.main_page_protected_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_protect_p), null, null, null);
            mLinkButton.setTextColor(Color.rgb(238, 238, 238));

            mAlarmButton.setEnabled(true);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_normal);
            mAlarmButton.setText(R.string.main_page_enable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_n), null, null, null);

            mImageView.setImageResource(R.drawable.signal);
            mTextView.setText(R.string.main_page_message_wifi_weak);
        } else if (mStatus.equals(CONNECT_STATUS.OFF)) {
            mLinkButton.setEnabled(false);
            mLinkButton.setBackgroundResource(R.drawable.btn_background_normal);
            mLinkButton.setText(R.string.main_page_protected_button);
            mLinkButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_protect_d), null, null, null);
            mLinkButton.setTextColor(Color.rgb(129, 129, 129));

            mAlarmButton.setEnabled(false);
            mAlarmButton.setBackgroundResource(R.drawable.btn_background_normal);
            mAlarmButton.setText(R.string.main_page_enable_alarm_button);
            mAlarmButton.setCompoundDrawables(getBoundedDrawable(R.drawable.ic_alarm_d), null, null, null);

            mImageView.setImageResource(R.drawable.default_02);
            // OFF clears the message text.
            mTextView.setText(null);
        }
    }

    /**
     * Maps USecuAppState onto a display status and then redraws. PROTECTED is split by signal
     * strength into WIFI_WEAK or PROTECTED, and any state not listed falls back to LINK. LINKING
     * and NORMAL never come from here, only from clicks and broadcasts.
     */
    private void refreshState() {
        USecuAppState.USECU_STATE state = mUSecuAppState.getUSecuAppState();
        LOG.d(TAG, "refreshState USecuAppState: " + state);
        if (state.equals(USecuAppState.USECU_STATE.STATE_NBALERT)) {
            mStatus = CONNECT_STATUS.NB_ALARM;
        } else if (state.equals(USecuAppState.USECU_STATE.STATE_ALERT)) {
            mStatus = CONNECT_STATUS.ALARM;
        } else if (state.equals(USecuAppState.USECU_STATE.STATE_PROTECTED)) {
            if (mServiceUtility.isWifiSignalWeak()) {
                mStatus = CONNECT_STATUS.WIFI_WEAK;
            } else {
                mStatus = CONNECT_STATUS.PROTECTED;
            }
        } else if (state.equals(USecuAppState.USECU_STATE.STATE_OFF)) {
            mStatus = CONNECT_STATUS.OFF;
        } else if (state.equals(USecuAppState.USECU_STATE.STATE_QUASIALERT)) {
            mStatus = CONNECT_STATUS.QUASIALERT;
        } else {
            mStatus = CONNECT_STATUS.LINK;
        }

        refreshUI();
    }

    private void launchAP() {
        // Paired means PREF_PAIRED_MAC has a value; a missing key gives the null default and so
        // false. The message is reset to the disconnect text on every launch.
        mIsPaired = null != mServiceUtility.getPrefString(Defs.PREF_PAIRED_MAC, null);
        mMessage = LINK_MESSAGE.LINK;
        LOG.d(TAG, "mIsPaired: " + mIsPaired);

        if (mIsPaired) {
            if (mWifiSetting == null) {
                mWifiSetting = new WifiSettingMgr(this, false);
            }
            refreshState();
        } else {
            Intent startWelcomeIntent = new Intent();
            startWelcomeIntent.setClass(mContext, WelcomeActivity.class);
            startActivityForResult(startWelcomeIntent, Defs.ACTIVITY_REQUEST_TO_SETTING);
        }

        refreshUI();
    }

    /**
     * setCompoundDrawables draws a drawable within its own bounds, so the bounds are set here to
     * the drawable's minimum size before it is attached to a button.
     */
    private Drawable getBoundedDrawable(int resId) {
        Drawable drawable = mResources.getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE);
            LOG.d(TAG, "BroadcastReceiver: action is [ " + action + "], message: [ " + message + " ], current status = " + mStatus);

            // The four ProgressMsgNotify actions only change the text of an open progress dialog
            // and never change the status. SOCKET_END is ignored. Every other action closes the
            // progress dialog, cancels its timeout and sets a new status.
            if (action.equals(Defs.ProgressMsgNotify.ACTION_NOTIFY_TURNON_WIFI)) {
                if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                    mCustomProgressDialog.setMessage(R.string.progress_dialog_message_turn_on_wifi);
                }
            } else if (action.equals(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_TURNON_WIFI_STATE)) {
                if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                    mCustomProgressDialog.setMessage(R.string.progress_dialog_message_wait_turn_on_wifi);
                }
            } else if (action.equals(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_SCANRESULT)) {
                if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                    mCustomProgressDialog.setMessage(R.string.progress_dialog_message_scan_wifi);
                }
            } else if (action.equals(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_CONN_TARGET_RESULT)) {
                if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                    mCustomProgressDialog.setMessage(R.string.progress_dialog_message_wait_connect_target);
                }
            } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_END)) {
                // do nothing
            } else {
                hideProgressDialog();
                if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED)) {
                    // The pending re-enable is dropped because this broadcast's redraw sets the
                    // alarm button itself.
                    mHandler.removeCallbacks(mEnableAlarmButtonRunnable);

                    // Protection has resumed, so a still-open mute prompt is closed.
                    if (mMuteAlertDialog.isShowing()) {
                        mMuteAlertDialog.cancel();
                    }
                    mStatus = CONNECT_STATUS.PROTECTED;

                } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_NBALERT)) {
                    mHandler.removeCallbacks(mEnableAlarmButtonRunnable);
                    mStatus = CONNECT_STATUS.NB_ALARM;
                } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE)) {
                    mStatus = CONNECT_STATUS.LINK;
                } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_SIGNAL_WEAK)) {
                    // A weak-signal report changes only PROTECTED. In other statuses it just
                    // shares the common dialog close, flag reset and redraw.
                    if (mStatus.equals(CONNECT_STATUS.PROTECTED)) {
                        mStatus = CONNECT_STATUS.WIFI_WEAK;
                    }
                } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_LOSE_CONN_ALERT)) {
                    mStatus = CONNECT_STATUS.ALARM;
                } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_NB_NORMAL)) {
                    if (mIsLinked) {
                        mStatus = CONNECT_STATUS.NORMAL;
                    } else {
                        mStatus = CONNECT_STATUS.LINK;
                    }
                } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_QUASIALERT)) {
                    mStatus = CONNECT_STATUS.QUASIALERT;
                } else {
                    // Every action left here is a link failure. The dialog is cancelled, given new
                    // content and shown again so the latest failure replaces an earlier one.
                    if (mLinkFailAlertDialog.isShowing()) {
                        mLinkFailAlertDialog.cancel();
                    }

                    // The remaining broadcasts report a failed link.
                    if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN)) {
                        mLinkFailAlertDialog.setView(R.string.main_page_message_link_failed, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_FAILED)) {
                        mLinkFailAlertDialog.setView(R.string.main_page_message_wifi_fial, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_INVALID_MAC)) {
                        mLinkFailAlertDialog.setView(R.string.main_page_message_not_target_ap, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED)) {
                        mLinkFailAlertDialog.setView(R.string.main_page_message_link_failed, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_FAILED)) {
                        mLinkFailAlertDialog.setView(R.string.main_page_message_link_failed, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_NO_RESPONSE)) {
                        mLinkFailAlertDialog.setView(R.string.main_page_message_socket_timeout, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_DISCONN)) {
                        mLinkFailAlertDialog.setView(R.string.main_page_message_link_failed, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT)) {
                        String dialogMessage = mResources.getString(R.string.main_page_message_socket_timeout);
                        // The extra exception message is prepended when it is present and is not
                        // the text "null". For example, the message "timeout" gives "[ timeout ]",
                        // a line break, then the socket-timeout text.
                        if (message != null && !message.equals("null")) {
                            dialogMessage = "[ " + message + " ]" + "\n" + dialogMessage;
                        }
                        mLinkFailAlertDialog.setView(dialogMessage, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_EX_CONNECT)) {
                        String dialogMessage = mResources.getString(R.string.main_page_message_link_failed);
                        if (message != null && !message.equals("null")) {
                            dialogMessage = "[ " + message + " ]" + "\n" + dialogMessage;
                        }
                        mLinkFailAlertDialog.setView(dialogMessage, R.drawable.connection_failed);
                    } else if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET)) {
                        String dialogMessage = mResources.getString(R.string.main_page_message_link_failed);
                        if (message != null && !message.equals("null")) {
                            dialogMessage = "[ " + message + " ]" + "\n" + dialogMessage;
                        }
                        mLinkFailAlertDialog.setView(dialogMessage, R.drawable.connection_failed);
                    }

                    // QUASIALERT is kept across link failures; every other status falls back to
                    // LINK so linking can be retried.
                    if (!mStatus.equals(CONNECT_STATUS.QUASIALERT)) {
                        mStatus = CONNECT_STATUS.LINK;
                    }
                    mIsLinked = false;
                    refreshUI();
                    mLinkFailAlertDialog.show();
                }
                // Runs after every status broadcast. For failures it repeats the flag reset and
                // redraw already done above.
                mIsLinked = false;
                refreshUI();
            }
        }
    };

    /**
     * Always removes the pending timeout, even when no dialog is showing. The field is cleared so
     * the next link attempt builds a new dialog.
     */
    private void hideProgressDialog() {
        mHandler.removeCallbacks(mHideProgressDialogRunnable);
        if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
            mCustomProgressDialog.cancel();
            mCustomProgressDialog = null;
        }
    }

    /**
     * Display statuses drawn by refreshUI. Several are mapped from USecuAppState in refreshState;
     * LINKING and NORMAL are set only by clicks and broadcasts.
     */
    private enum CONNECT_STATUS {
        LINK, LINKING, NORMAL, PROTECTED, NB_ALARM, QUASIALERT, ALARM, WIFI_WEAK, OFF
    };

    /**
     * Static and starts at LINK, so the first launch draws the link screen and a recreated
     * activity resumes from the last status.
     */
    private static CONNECT_STATUS mStatus = CONNECT_STATUS.LINK;

    /**
     * Resource id of the message shown in LINK; launchAP and the alarm click reset it to
     * LINK_MESSAGE.LINK.
     */
    private static int mMessage = LINK_MESSAGE.LINK;

    private ServiceUtility mServiceUtility;

    /**
     * Holds the resource id used as the LINK status message.
     */
    private static final class LINK_MESSAGE {
        private static final int LINK = R.string.main_page_message_disconnect;
    }
}
