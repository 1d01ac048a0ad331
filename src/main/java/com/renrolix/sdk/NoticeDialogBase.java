/*
 * Base for notice dialogs that keeps a static stack in which showing a new dialog dismisses all
 * older ones. Dismiss takes effect once per show, gated by a flag, and refreshTop can re-show the
 * newest dialog. Width is set when content is set and again on each focus change. The context must
 * be an Activity.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

class NoticeDialogBase extends BaseDialog {

    /**
     * The newest dialog sits at index 0. Entries stay in the list after dismiss, which is why
     * refreshTop checks isShowing.
     */
    private static List<NoticeDialogBase> openDialogs = new ArrayList<>();

    public static void refreshTop() {
        if (openDialogs.size() > 0 && openDialogs.get(0).isShowing()) {
            openDialogs.get(0).reshow();
        }
    }

    /**
     * Set by show and cleared by the first dismiss, so repeated dismiss calls do nothing.
     * Exceptions from the platform dismiss are swallowed.
     */
    private boolean dismissAllowed = false;

    public NoticeDialogBase(Context context) {
        super(context, ResourceLookup.getResourceId(context, "style", "yx3x_sdk_2_dialog"));
    }

    @Override
    public void dismiss() {
        if (dismissAllowed) {
            dismissAllowed = false;
            try {
                super.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Calls the platform methods directly, bypassing both the stack bookkeeping and the dismiss
     * flag.
     */
    private void reshow() {
        super.dismiss();
        super.show();
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Landscape uses 60% of the display width and portrait uses 90%. For example, 1920x1080
        // gives 1152 px and 1080x1920 gives 972 px. This replaces the width set in setContentView.
        if (d.getWidth() > d.getHeight()) {
            p.width = (int) (d.getWidth() * 0.6);
        } else {
            p.width = (int) (d.getWidth() * 0.9);
        }
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.CENTER);
    }

    public void setContentView(int layout) {
        super.setContentView(layout);
        Window window = getWindow();
        window.setWindowAnimations(ResourceLookup.getResourceId(context, "style", "yx3x_sdk_2_dialog_anim"));
        Display d = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        // Width is capped at 1300 px on wide displays and is otherwise 90% of the width. A 1920 px
        // display gives 1300; a 1080 px display gives 972.
        if (d.getWidth() > 1300) {
            p.width = 1300;
        } else {
            p.width = (int) (d.getWidth() * 0.9);
        }
        window.setAttributes(p);
    }

    @Override
    public void show() {
        openDialogs.add(0, this);
        // Works from the end of the list until only this dialog remains, dismissing each older
        // dialog before removing it.
        while (openDialogs.size() > 1) {
            //关闭所有显示中的
            openDialogs.get(openDialogs.size() - 1).dismiss();
            openDialogs.remove(openDialogs.size() - 1);
        }
        dismissAllowed = true;
        super.show();
    }

}
