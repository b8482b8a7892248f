/*
 * Shows a plain Dialog with a transparent style and an image progress layout whose message comes
 * from a string resource; the other methods forward to that dialog or replace the text.
 */
package com.galdador.android.usecuappsp.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.galdador.android.usecuappsp.R;

public class CustomProgressDialog {
    private Context mContext;
    private Dialog mDialog;  
    private TextView mTextView;
    
    public CustomProgressDialog(Context context, int messageResId) {
        mContext = context;
        mDialog = new Dialog(mContext, R.style.transparentdialog);
        mDialog.setContentView(R.layout.image_progress_dialog);
        // Looked up once after setContentView and kept, so setMessage can change the text later,
        // even while the dialog is showing.
        mTextView = (TextView)mDialog.findViewById(R.id.image_progress_dialog_message);
        mTextView.setText(messageResId);
    }
    
    public void show() {
        mDialog.show();
    }
    
    public void cancel() {
        mDialog.cancel();
    }
    
    public boolean isShowing() {
        return mDialog.isShowing();
    }
    
    public void setMessage(int messageResId) {
        mTextView.setText(messageResId);
    }
    
    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }
}
