/*
 * Notice dialog whose OK button counts down from 10 seconds and closes the dialog when the count
 * ends, or at once when pressed. Each one-second tick of timerHandler rewrites the label and
 * schedules the next tick.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.renrolix.sdk.service.Yx3xOpLog;

class CountdownNoticeDialog extends NoticeDialogBase {

    private Button okButton;
    /**
     * Seconds shown on the button, starting at 10.
     */
    private int countdown = 10;

    public CountdownNoticeDialog(Context context) {
        super(context);
    }

    Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Trace: the label starts at 10, and nine ticks bring it to 1 at 9 s. The tenth tick,
            // at 10 s, finds countdown equal to 1 and cancels.
            if (countdown > 1) {
                --countdown;
                okButton.setText("确定(" + countdown + "s后自动关闭)");
                timerHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                cancel();
            }
            return true;
        }
    });

    private void setupCountdown() {
        okButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_notice_btn_ok"));
        findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_csc")).setVisibility(View.GONE);
        okButton.setText("确定(" + countdown + "s后自动关闭)");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending tick stops it from rewriting the label or calling cancel
                // again after the dialog closes.
                timerHandler.removeMessages(0);
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_G.gbn);
                cancel();
            }
        });
        timerHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Back is ignored, so the dialog closes only through OK or the timeout.
     */
    public void onBackPressed() {
        //do nothing
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_notice_new_acc"));
        setupCountdown();
    }


}
