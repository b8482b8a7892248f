/*
 * Fills the about page with the installed version name and a release date, each appended to its
 * localized label string.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.galdador.android.usecuappsp.R;
import com.galdador.android.usecuappsp.utilities.Defs;

public class AboutActivity extends Activity {
    
    protected void onCreate(Bundle savedInstanceState) {     
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_page);
        
        Resources res = getResources();
        TextView version = (TextView)findViewById(R.id.about_page_version);
        TextView date = (TextView)findViewById(R.id.about_page_date);
        
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            // Flags 0 asks for no extra package data. On NameNotFoundException the version view
            // keeps its layout text, and the date below is still set.
            pi = pm.getPackageInfo(getPackageName(), 0);
            String versionStr = res.getString(R.string.about_page_version_number) + pi.versionName;
            version.setText(versionStr);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String dateStr = res.getString(R.string.about_page_release_date) + Defs.RELEASE_DATE;
        date.setText(dateStr);
    }
}
