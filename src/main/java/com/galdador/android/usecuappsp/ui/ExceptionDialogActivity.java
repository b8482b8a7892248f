/*
 * Displays an error message taken from the launching intent in a titled alert with a single OK
 * button, shown on each resume. The activity finishes when the button is pressed, when the dialog
 * is cancelled, or when an ACTION_NOTIFY_CLOSE_EXCEPTION_DIALOG broadcast arrives. The receiver
 * for that broadcast is registered in onCreate and removed in onDestroy, which also cancels a
 * dialog that is still showing.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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

public class ExceptionDialogActivity extends Activity {
    private static final String TAG = "= ExceptionDialogActivity =";
    private AlertDialog mAlertDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // This is null when the intent lacks the extra; the dialog then shows its title with no
        // message text.
        String exceptionMsg = getIntent().getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE);
        LOG.d(TAG, "Exception message: " + exceptionMsg);
        
        Builder builder = new AlertDialog.Builder(ExceptionDialogActivity.this);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setMessage(exceptionMsg);
        // The OK label sits in the negative button slot, and its listener only finishes the
        // activity.
        builder.setNegativeButton(R.string.dialog_btn_ok, mOnClickListener);
        mAlertDialog = builder.create();
        // Set on the built dialog, it handles the back key and also the cancel() call in
        // onDestroy.
        mAlertDialog.setOnCancelListener(mOnCancelListener);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Defs.ACTION_NOTIFY_CLOSE_EXCEPTION_DIALOG);
        registerReceiver(mBroadcastReceiver, filter);
    }
    
    @Override
    protected void onDestroy() {
        if (mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
        }
        
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    
    /*
     * show exception alert dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAlertDialog.show();
    }
    
    /*
     * Exception dialog OnClickListener.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };
    
    /*
     * finish activity if dialog is canceled.
     */
    private OnCancelListener mOnCancelListener = new OnCancelListener() {        
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };
    
    /*
     * finish activity if receive close exception dialog action.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LOG.d(TAG, "BroadcastReceiver: action is [ " + action + " ]");
            // Only this action is in the filter, so the test passes for every delivered intent.
            if (action.equals(Defs.ACTION_NOTIFY_CLOSE_EXCEPTION_DIALOG)) {
                finish();
            }
        }
    };
}
