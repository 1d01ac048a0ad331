package com.pridevio.jxqy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talrivik.sdk.view.KintIntentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the player on the Android host that Robolectric plays: starts the stand-in server
 * (stubs/server) in its own process, starts the app from its launcher, lets the main looper and
 * the requests run, reads the top dialog's words and controls, and taps and types on them.
 */
public final class Player {

    public static ActivityController<UnityPlayerActivity> game;

    private Player() {
    }

    /** Starts the stand-in server once per JVM (a system property marks it) and waits for it. */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("standin.pid") != null || listening()) {
            return;
        }
        String dir = System.getProperty("standin.dir", "target/standin");
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StandInServer.java", dir).redirectErrorStream(true);
        pb.environment().put("STANDIN_IP", System.getProperty("standin.ip", "127.0.0.1"));
        final Process server = pb.start();
        System.setProperty("standin.pid", String.valueOf(server.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line;
        while ((line = out.readLine()) != null && !line.contains("READY")) {
            System.out.println("[server] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in server did not start");
        }
        Thread pump = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    System.out.println("[server] " + l);
                    int at = l.indexOf("SMS code for ");
                    if (at >= 0) {
                        String[] parts = l.substring(at + 13).split(":\\s*");
                        System.setProperty("standin.sms." + parts[0].trim(), parts[1].trim());
                    }
                }
            } catch (Exception ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    private static boolean listening() {
        try (Socket s = new Socket(System.getProperty("standin.ip", "127.0.0.1"), 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The last SMS code the stand-in server printed for a phone. */
    public static String smsCode(String phone) {
        return System.getProperty("standin.sms." + phone);
    }

    /**
     * The app's start: the launcher's splash, then the game activity it names. The player grants
     * the permissions asked for when grant is true, and refuses them otherwise.
     */
    public static UnityPlayerActivity launch(boolean grant) throws Exception {
        startServer();
        newProcess();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(KintIntentActivity.class).setup();
        idle(100);
        Intent next = shadowOf(app).getNextStartedActivity();
        game = Robolectric.buildActivity(UnityPlayerActivity.class, next).setup();
        UnityPlayerActivity activity = game.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            int[] results = new int[asked.requestedPermissions.length];
            if (grant) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
            } else {
                java.util.Arrays.fill(results, -1);
            }
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        idle(1500);
        return activity;
    }

    /**
     * Robolectric keeps static fields from one test to the next in a JVM: a start clears what a new
     * process of the app would not have (the SDK's singletons, the session, the open dialogs).
     */
    private static void newProcess() throws Exception {
        String[] singletons = {"PermissionManager", "AccountManager", "SdkController"};
        for (String name : singletons) {
            setStatic("com.renrolix.sdk." + name, "instance", null);
        }
        setStatic("com.renrolix.sdk.PermissionManager", "activity", null);
        setStatic("com.renrolix.sdk.PermissionManager", "pendingInit", false);
        setStatic("com.renrolix.sdk.SdkController", "isLaunching", false);
        for (String field : new String[] {"account", "token", "currentUser", "currentUserId"}) {
            setStatic("com.renrolix.sdk.SdkConfig", field, "");
        }
        ((java.util.List<?>) getStatic("com.renrolix.sdk.NoticeDialogBase", "openDialogs")).clear();
    }

    private static java.lang.reflect.Field field(String type, String name) throws Exception {
        java.lang.reflect.Field f = Class.forName(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void setStatic(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Object getStatic(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    /** Lets background requests finish and the main looper run, with the clock moving by ms. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, or null when none shows. */
    public static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The view of the top dialog with the SDK id yx3x_sdk_NAME. */
    public static View find(String name) {
        Dialog dialog = top();
        int id = dialog.getContext().getResources().getIdentifier("yx3x_sdk_" + name, "id",
                dialog.getContext().getPackageName());
        View view = dialog.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no " + name + " on " + dialog.getClass().getSimpleName());
        }
        return view;
    }

    public static void tap(String name) throws InterruptedException {
        View view = find(name);
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(!((CheckBox) view).isChecked());
        } else {
            view.performClick();
        }
        idle(300);
    }

    /** Taps the row of the top dialog's list that shows TEXT (rows built by code have no id). */
    public static void pick(String text) throws InterruptedException {
        View row = withText(top().getWindow().getDecorView(), text);
        while (row != null && !row.hasOnClickListeners()) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null) {
            throw new IllegalArgumentException("no row " + text + " on " + top().getClass().getSimpleName());
        }
        row.performClick();
        idle(300);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void type(String name, String text) {
        ((TextView) find(name)).setText(text);
    }

    /** The top dialog's class, then each shown control's id and words, one a line. */
    public static String screen() {
        Dialog dialog = top();
        if (dialog == null) {
            return "(no dialog)";
        }
        StringBuilder sb = new StringBuilder(dialog.getClass().getSimpleName()).append('\n');
        describe(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId()).replace("yx3x_sdk_", "");
            sb.append("  ").append(view.getClass().getSimpleName()).append(' ').append(name);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                sb.append(" \"").append(text.getText()).append('"');
                if (text.getText().length() == 0 && text.getHint() != null) {
                    sb.append(" hint \"").append(text.getHint()).append('"');
                }
            }
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Activity activity() {
        return game.get();
    }
}
