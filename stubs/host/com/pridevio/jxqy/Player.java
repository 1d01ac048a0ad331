package com.pridevio.jxqy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrivik.sdk.view.KintIntentActivity;
import com.talrivik.sdk.view.KintWebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the player on the Android host that Robolectric plays: starts the stand-in server
 * (stubs/server) in its own process, starts the app from its launcher, lets the main looper and
 * the requests run, reads the top dialog's words and controls, and taps and types on them.
 */
public final class Player {

    public static ActivityController<UnityPlayerActivity> game;
    /** The web activity the SDK started for a result over the game, while it is open. */
    public static ActivityController<KintWebViewActivity> web;
    private static Intent webIntent;
    private static Object noticeLoaded;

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
     * the permissions asked for, and lets the app draw over other apps, when grant is true, and
     * refuses them otherwise.
     */
    public static UnityPlayerActivity launch(boolean grant) throws Exception {
        startServer();
        newProcess();
        // a phone's shared storage is mounted (Robolectric starts with it removed)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(grant);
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
        // Only the statics named here are reset. Any other static state of the SDK or the app
        // carries over from the test before, unlike a new process.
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
        web = null;
        noticeLoaded = null;
    }

    /** Tells the stand-in whether its close check answers "closed" (the run's --closed, for one test). */
    public static void serverClosed(boolean closed) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.noticeportal.example/standin/closed?on="
                + (closed ? 1 : 0)).openConnection();
        c.getResponseCode();
        c.disconnect();
    }

    /**
     * The web activity the SDK started for a result (pay, agreement) opens over the game, which
     * pauses and stops under it; null when none was started.
     */
    public static Activity openWeb() {
        Intent next;
        do {
            next = shadowOf(game.get()).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !KintWebViewActivity.class.getName().equals(next.getComponent().getClassName())));
        if (next == null) {
            return null;
        }
        webIntent = next;
        game.pause().stop();
        web = Robolectric.buildActivity(KintWebViewActivity.class, next).setup();
        return web.get();
    }

    /** What the stand-in answers to the page the top WebView loads, fetched as the WebView would. */
    public static String load() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView()).getLastLoadedUrl()).openConnection();
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The WebView on top: the open web activity's page, else the notice popup's while it shows. */
    public static WebView webView() throws Exception {
        if (web != null) {
            return web.get().findViewById(web.get().getResources().getIdentifier("yx3x_sdk_main_webview", "id",
                    web.get().getPackageName()));
        }
        Object notice = notice();
        return notice != null && ((PopupWindow) get(notice, "popup")).isShowing() ? (WebView) get(notice, "webView") : null;
    }

    /**
     * Acts as the page in the top WebView: calls METHOD of the JavaScript interface the SDK gave it
     * (CallSDK or FromSDK) with the words as arguments. When the web activity finishes, Android
     * hands its result to the game, which comes back to the front.
     */
    public static void page(String method, String... args) throws Exception {
        WebView view = web() != null ? webView() : popup() != null ? popup() : webView();
        if (view == null) {
            throw new IllegalStateException("no page shows");
        }
        boolean called = false;
        for (String name : new String[] {"CallSDK", "FromSDK"}) {
            Object bridge = shadowOf(view).getJavascriptInterface(name);
            for (Method m : bridge == null ? new Method[0] : bridge.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = m.getParameterTypes()[i];
                        values[i] = type == int.class ? (Object) Integer.parseInt(args[i])
                                : type == boolean.class ? (Object) Boolean.valueOf(args[i]) : args[i];
                    }
                    m.setAccessible(true);
                    m.invoke(bridge, values);
                    called = true;
                }
            }
        }
        if (!called) {
            throw new IllegalArgumentException("no " + method + " with " + args.length + " arguments on the page");
        }
        idle(500);
        web();
    }

    /** The player's back key: on the open web activity, else on the game. */
    public static void back() throws Exception {
        if (web == null) {
            // This calls onBackPressed on the activity directly, even while a dialog shows; on a
            // device the dialog on top takes the back key first.
            game.get().onBackPressed();
            return;
        }
        web.get().onBackPressed();
        backToGame();
    }

    private static void backToGame() throws Exception {
        if (web == null || !web.get().isFinishing()) {
            return;
        }
        org.robolectric.shadows.ShadowActivity closed = shadowOf(web.get());
        web.pause();
        game.restart();
        shadowOf(game.get()).receiveResult(webIntent, closed.getResultCode(), closed.getResultIntent());
        game.resume();
        web.stop().destroy();
        web = null;
        idle(300);
    }

    private static Object notice() throws Exception {
        Object controller = getStatic("com.renrolix.sdk.SdkController", "instance");
        return controller == null ? null : get(controller, "noticePopup");
    }

    private static Object get(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * A WebView here loads nothing: the notice page the SDK loaded finishes as on a device, which
     * tells the WebChromeClient progress 100.
     */
    private static void noticeLoads() {
        try {
            Object notice = notice();
            WebView view = notice == null ? null : (WebView) get(notice, "webView");
            Object data = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
            if (data != null && data != noticeLoaded) {
                noticeLoaded = data;
                shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
            noticeLoads();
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
        // A CheckBox is toggled with setChecked rather than performClick, so its OnClickListener
        // never runs; a real tap on a CheckBox toggles it and runs the listener.
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(!((CheckBox) view).isChecked());
        } else {
            view.performClick();
        }
        idle(300);
    }

    /** Touches the right-hand icon of a field (e.g. the arrow that opens the saved-account list). */
    public static void tapIcon(String name) throws InterruptedException {
        View view = find(name);
        // Down and up carry the same time, so the press lasts no time at all, unlike a real touch.
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, view.getWidth() - 1, 1, 0));
        }
        idle(300);
    }

    /** Taps row n of a list; with a control's name, taps that control in the row instead. */
    public static void pick(String list, int n, String control) throws InterruptedException {
        android.widget.ListView lv = (android.widget.ListView) find(list);
        // getView is given no view to reuse, so the row tapped is a fresh copy that is not
        // attached to the list, not the row shown on screen.
        View row = lv.getAdapter().getView(n, null, lv);
        if (control == null) {
            lv.performItemClick(row, n, lv.getAdapter().getItemId(n));
        } else {
            row.findViewById(lv.getResources().getIdentifier("yx3x_sdk_" + control, "id",
                    lv.getContext().getPackageName())).performClick();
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

    /**
     * setText puts the words in at once. No key events or IME actions are sent, unlike typing on a
     * device.
     */
    public static void type(String name, String text) {
        ((TextView) find(name)).setText(text);
    }

    /** The top dialog's class, then each shown control's id and words, one a line. */
    public static String screen() {
        Dialog dialog = top();
        StringBuilder sb = new StringBuilder(dialog == null ? "(no dialog)" : dialog.getClass().getSimpleName()).append('\n');
        if (dialog != null) {
            describe(dialog.getWindow().getDecorView(), sb);
        }
        try {
            Object notice = notice();
            if (notice != null && ((PopupWindow) get(notice, "popup")).isShowing()) {
                sb.append("  NoticePopup ").append(get(notice, "action")).append(' ').append(noticeHtml()).append('\n');
            }
            if (web != null) {
                sb.append("  KintWebViewActivity ").append(shadowOf(webView()).getLastLoadedUrl()).append('\n');
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** The html the SDK last loaded into the notice popup. */
    public static String noticeHtml() throws Exception {
        return shadowOf((WebView) get(notice(), "webView")).getLastLoadDataWithBaseURL().data;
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

    /** The game activity's lifecycle as the host drives it: stop, restart, rotate, newIntent, destroy. */
    public static void life(String step) {
        switch (step) {
            case "stop": game.pause().stop(); break;
            case "restart": game.restart().resume(); break;
            case "rotate":
                android.content.res.Configuration c = new android.content.res.Configuration(activity().getResources().getConfiguration());
                // Only the orientation is flipped (1 portrait, 2 landscape, and 0 also becomes 2).
                // The configuration's screen width and height stay as they were, unlike a real
                // rotation, which swaps them.
                c.orientation = c.orientation == 2 ? 1 : 2;
                game.configurationChange(c);
                break;
            case "newIntent": game.newIntent(new Intent(activity(), UnityPlayerActivity.class)); break;
            case "destroy": game.pause().stop().destroy(); break;
            default: throw new IllegalArgumentException("unknown life step " + step);
        }
    }

    /** Whether the floating menu's window is on screen. */
    public static boolean menuShown() {
        Activity a = activity();
        Object wm = a.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (v.findViewById(a.getResources().getIdentifier("yx3x_sdk_pop_menu_btn_big", "id", a.getPackageName())) != null) {
                return true;
            }
        }
        return false;
    }

    /** The floating menu's window over the game (the view the SDK added to the WindowManager), or null. */
    public static View bar() {
        for (View v : windows()) {
            if (v.findViewById(id("pop_menu_btn_big")) != null) {
                return v;
            }
        }
        return null;
    }

    /** The views the SDK added to the WindowManager over the game. */
    private static List<View> windows() {
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier("yx3x_sdk_" + name, "id", app.getPackageName());
    }

    /** The floating menu's place on the screen, the edge its menu hangs from, then its shown views. */
    public static String barScreen() {
        View bar = bar();
        if (bar == null) {
            return "(no floating menu)";
        }
        android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) bar.getLayoutParams();
        int edge = ((android.widget.FrameLayout.LayoutParams) bar.findViewById(id("pop_menu_main_layout")).getLayoutParams()).gravity;
        StringBuilder sb = new StringBuilder("FloatingMenu at ").append(at.x).append(',').append(at.y)
                .append(" edge ").append(edge == 3 ? "LEFT" : edge == 5 ? "RIGHT" : edge == 48 ? "TOP" : edge == 80 ? "BOTTOM" : "" + edge).append('\n');
        describe(bar, sb);
        return sb.toString();
    }

    /** Presses the floating button, moves it by dx, dy and lets go (0, 0 is a tap). */
    public static void drag(int dx, int dy) throws InterruptedException {
        View big = bar().findViewById(id("pop_menu_btn_big"));
        // Down, move and up share one timestamp, so code that times the press or measures speed
        // sees zero elapsed time, unlike a finger.
        long t = android.os.SystemClock.uptimeMillis();
        big.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        big.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        big.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        idle(300);
    }

    /** Taps a view of the floating menu by its id without the yx3x_sdk_ prefix (the button by a touch). */
    public static void barTap(String name) throws InterruptedException {
        if (name.equals("pop_menu_btn_big")) {
            drag(0, 0);
        } else {
            bar().findViewById(id(name)).performClick();
            idle(300);
        }
    }

    /** The web popup's WebView while the popup is over the game, or null. */
    public static android.webkit.WebView popup() {
        for (View v : windows()) {
            if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    if (((ViewGroup) v).getChildAt(i) instanceof android.webkit.WebView) {
                        return (android.webkit.WebView) ((ViewGroup) v).getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    /** Taps the web popup's own close button (the one button beside its WebView). */
    public static void closePopup() throws InterruptedException {
        ViewGroup frame = (ViewGroup) popup().getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof android.widget.ImageButton) {
                frame.getChildAt(i).performClick();
            }
        }
        idle(500);
    }

    /**
     * The web activity the game started, opened over the game; once the page has finished it, the
     * game comes back with its result. Null when no web activity is open.
     */
    public static Activity web() throws Exception {
        backToGame();
        if (web == null) {
            openWeb();
        }
        return web == null ? null : web.get();
    }

}
