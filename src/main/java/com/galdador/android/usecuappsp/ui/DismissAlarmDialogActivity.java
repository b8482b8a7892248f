/*
 * A titleless activity that hosts one mute-alarm dialog and shows it on every resume. Pressing the
 * dialog's button broadcasts CLICK_MUTE_ALARM in an ACTION_UPDATE_STATE intent limited to this
 * package, then finishes. Cancelling the dialog, such as with the back key, only finishes and
 * sends no broadcast. A receiver registered in onCreate and removed in onDestroy finishes the
 * activity when ACTION_NOTIFY_PROTECTED arrives.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.galdador.android.usecuappsp.R;
import com.galdador.android.usecuappsp.utilities.Defs;
import com.galdador.android.usecuappsp.utilities.LOG;

public class DismissAlarmDialogActivity extends Activity {
    private static final String TAG = "= DismissAlarmDialogActivity =";
    private CustomAlertDialog mMuteAlertDialog;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LOG.d(TAG, "onCreate");
        
        // register broadcast receiver to finish self.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);
        // Paired with unregisterReceiver in onDestroy, so each instance registers and unregisters
        // exactly once.
        registerReceiver(mBroadcastReceiver, filter);              
        
        // create mute-alarm dialog.
        mMuteAlertDialog = new CustomAlertDialog(this, R.string.main_page_mute_alarm_dialog_title, 
                                                 R.string.main_page_mute_alarm_dialog_message, 0, 
                                                 R.string.main_page_mute_alarm_dialog_yes, null, 
                                                 mMuteOnClickListener);
        // The constructor above gets a null positive listener, so the dialog has only a negative
        // button, labelled with the yes string and running mMuteOnClickListener.
        mMuteAlertDialog.setOnCancelListener(mOnCancelListener);
    }
    
    /*
     * Alarm dialog OnClickListener.
     */
    private OnClickListener mMuteOnClickListener = new OnClickListener() {        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // notify service that mute alarm was clicked.
            Intent intent = new Intent();
            intent.setAction(Defs.ACTION_UPDATE_STATE);
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, 
                            Defs.UIAction.CLICK_MUTE_ALARM);
            sendBroadcast(intent);
            finish();
        }
    };
    
    /*
     * finish activity if click back button.
     */
    private OnCancelListener mOnCancelListener = new OnCancelListener() {        
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        // Showing on each resume makes the dialog reappear whenever the activity returns to the
        // foreground before it has finished.
        mMuteAlertDialog.show();
    }
    
    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // cancelled first.
        if (mMuteAlertDialog.isShowing()) {
            mMuteAlertDialog.cancel();
        }
        
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    
    /*
     * Broadcast receiver to finish activity when UI enters protected state.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LOG.d(TAG, "BroadcastReceiver: action is [ " + action + " ]");
            // The filter registers only this action, so this test passes for every intent the
            // receiver gets.
            if (action.equals(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED)) {
                finish();
            }
        }
    };
    
}
