/*
 * Shows long toasts, remembering the last message and the last call time in static fields shared
 * by all callers.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private  static String lastMessage;
    private  static long lastShownTime = 0;
    private  static long now = 0;

    public static void show(Context context, String message) {
        now = System.currentTimeMillis();
        // A new message always shows and becomes lastMessage. A repeat shows only when the clock
        // has moved since the previous call, and lastShownTime is updated on every call, shown or
        // not.
        if (!message.equals(lastMessage)) {
            lastMessage = message;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            if (now - lastShownTime > 0) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
        lastShownTime = now;
    }

}
