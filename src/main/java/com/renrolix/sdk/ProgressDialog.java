/*
 * Dialog that shows a single progress message and cannot be closed by back or an outside touch.
 * Its text is set through showMessage.
 */
package com.renrolix.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class ProgressDialog extends Dialog {
    protected Context context;
    private TextView messageView;


    public ProgressDialog(Context context) {
        super(context, ResourceLookup.getResourceId( context, "style", "yx3x_sdk_2_dialog"));
        this.context = context;
    }

    public void showMessage(String msg) {
        try {
            // show must come first, because the first show runs onCreate, which finds messageView;
            // setting the text earlier would fail. Errors are printed, not thrown.
            show();
            messageView.setText(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBackPressed() {
        //do nothing
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        this.setContentView(ResourceLookup.getResourceId( context, "layout", "yx3x_sdk_2_progress_dialog"));
        messageView = findViewById(ResourceLookup.getResourceId( context, "id", "yx3x_sdk_progress_msg"));
    }
}
