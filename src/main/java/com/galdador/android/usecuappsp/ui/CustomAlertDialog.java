/*
 * Wraps an AlertDialog built from string resource ids. A zero id falls back to the default OK or
 * Cancel label, and a null listener falls back to one that just cancels the dialog. The
 * seven-argument constructor builds a title-and-message dialog with an optional positive button
 * and a negative button that is always there. The four-argument constructor stores its title,
 * label and listener so that either setView overload can rebuild the dialog around an inflated
 * image-and-message layout. The other methods forward to whichever dialog was built last, so a
 * cancel listener set before setView is lost on the rebuilt dialog.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.usecuappsp.R;

public class CustomAlertDialog {
    private Context mContext;
    private Resources mResources;
    private AlertDialog mAlertDialog;      
    private int mTitleResId;
    private int mPositiveResId;
    private OnClickListener mPositiveOnClickListener;
    
    public CustomAlertDialog(Context context, int titleResId, int messageResId, int positiveResId, 
                                int negativeResId, OnClickListener positiveListener, OnClickListener negativeListener) {
        mContext = context;
        mResources = context.getResources();
        final Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mResources.getString(titleResId));
        builder.setMessage(mResources.getString(messageResId));
        // The positive button is added only when a listener is given; with a null listener the
        // dialog has just the negative button, even if positiveResId is nonzero.
        if (positiveListener != null) {
            builder.setPositiveButton(mResources.getString(positiveResId == 0 ? 
                                      R.string.dialog_btn_ok : positiveResId), positiveListener);
        }
        builder.setNegativeButton(mResources.getString(negativeResId == 0 ? 
                                  R.string.dialog_btn_cancel : negativeResId), 
                                  (negativeListener == null ? mCancelOnClickListener : negativeListener));
        mAlertDialog = builder.create();
    }
    
    public CustomAlertDialog(Context context, int titleResId, int positiveResId, OnClickListener positiveListener) {
        mContext = context;
        mResources = context.getResources();        
        // Title, label and listener are kept in fields because setView builds a fresh AlertDialog
        // from them.
        mTitleResId = titleResId;
        mPositiveResId = (positiveResId == 0 ? R.string.dialog_btn_ok : positiveResId);
        mPositiveOnClickListener = (positiveListener == null ? mCancelOnClickListener : positiveListener);
        final Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mResources.getString(mTitleResId));
        builder.setPositiveButton(mPositiveResId, mPositiveOnClickListener);
        mAlertDialog = builder.create();
    }
    
    public void setOnCancelListener(OnCancelListener onCancelListener) {
        mAlertDialog.setOnCancelListener(onCancelListener);
    }
    
    public void show() {
        mAlertDialog.show();
    }
    
    public void cancel() {
        mAlertDialog.cancel();
    }
    
    public void setView(String messageString, int imgResId) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_alert_dialog, null);
        ImageView image = (ImageView)view.findViewById(R.id.image_alert_dialog_image);
        image.setImageResource(imgResId);
        
        TextView textView = (TextView)view.findViewById(R.id.image_alert_dialog_message);
        textView.setText(messageString);
        
        final Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mResources.getString(mTitleResId));
        // The resource id is passed directly; after the four-argument constructor it is never 0,
        // because zero was mapped to the OK string there.
        builder.setPositiveButton(mPositiveResId, mPositiveOnClickListener);
        builder.setView(view);
        // Replaces the stored dialog, so setView has to be called before show, and any cancel
        // listener set after it.
        mAlertDialog = builder.create();
    }
    
    public void setView(int messageResId, int imgResId) {
        mAlertDialog.setContentView(R.layout.image_alert_dialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_alert_dialog, null);
        ImageView image = (ImageView)view.findViewById(R.id.image_alert_dialog_image);
        image.setImageResource(imgResId);
        
        TextView textView = (TextView)view.findViewById(R.id.image_alert_dialog_message);
        textView.setText(messageResId);
        
        final Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mResources.getString(mTitleResId));
        builder.setPositiveButton(mPositiveResId, mPositiveOnClickListener);      
        builder.setView(view);
        mAlertDialog = builder.create();
    }
    
    public boolean isShowing() {
        return mAlertDialog.isShowing();
    }
    
    /**
     * Field initializers run before constructor bodies, so this listener already exists when the
     * constructors choose it as a fallback.
     */
    private OnClickListener mCancelOnClickListener = new OnClickListener() {       
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };
}
