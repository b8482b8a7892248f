/*
 * Shows the welcome page, whose start button broadcasts GOTO_START in an ACTION_UPDATE_STATE
 * intent limited to this package, then asks mWifiSetting to show its Wi-Fi alert dialog. The
 * manager is created in onCreate. It is told to hide its progress dialog on pause, to unregister
 * its receiver on destroy, and that the Wi-Fi settings request has returned.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galdador.android.usecuappsp.R;
import com.galdador.android.usecuappsp.utilities.Defs;
import com.galdador.android.usecuappsp.utilities.LOG;

public class WelcomeActivity extends Activity {
    private static final String TAG = "= WelcomeActivity =";
    
    private Button mStartButton;
    
    private WifiSettingMgr mWifiSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome_page);
        
        mWifiSetting = new WifiSettingMgr(this, true); 
        
        mStartButton = (Button)findViewById(R.id.btn_welcome_page_start);
        mStartButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                Intent service = new Intent();
                service.setAction(Defs.ACTION_UPDATE_STATE);
                service.setPackage(getPackageName());
                service.putExtra(Defs.BUNDLE_NOTIFY_ACTION, 
                                 Defs.UIAction.GOTO_START);
                sendBroadcast(service);
                
                mWifiSetting.showWifiAlertDialog();
            }
        });
        
        // Set at creation, so an activity that started this one for a result gets
        // ACTIVITY_RESULT_NEED_TO_FINISH unless a later setResult replaces it.
        setResult(Defs.ACTIVITY_RESULT_NEED_TO_FINISH);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        mWifiSetting.unregisterReceiver();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        mWifiSetting.hideProgressDialog();
        super.onPause();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.d(TAG, "onActivityResult: requestCode is [ " + requestCode + 
              " ], resultCode is [ " + resultCode + " ]");
        switch (requestCode) {
        // Only returns from the Wi-Fi settings request reach the manager; resultCode is logged but
        // not used, and other request codes are ignored.
        case Defs.ACTIVITY_REQUEST_TO_WIFI_SETTING:
            mWifiSetting.backFromWiFiSetting();
            break;
        default:
            break;
        }
    }
}
