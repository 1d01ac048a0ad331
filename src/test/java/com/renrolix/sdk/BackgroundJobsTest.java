/*
 * Robolectric tests of the SDK's background work. They cover the tap log file and its throttled
 * upload, stay and login reports, retrying a failed login report, the permission prompt at start,
 * counting permission results, and how the floating menu and top dialog follow the game's
 * lifecycle. Before each test, stdout is wrapped so that lines starting with "[server]" are also
 * kept in a buffer, and tests assert on requests and replies by regex against it. After each test
 * the original stdout is put back.
 */
package com.renrolix.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pridevio.jxqy.Player;
import com.renrolix.sdk.service.Yx3xOpLog;
import com.talrivik.sdk.KintSDK;

import java.io.IOException;
import java.io.PrintStream;
import java.net.*;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * StringBuffer is synchronized, so lines printed from other threads are appended one at a
     * time.
     */
    private final StringBuffer server = new StringBuffer();
    private PrintStream out;

    /** Keeps the stand-in's log lines of this test. */
    @Before
    public void listen() {
        out = System.out;
        // The stream autoflushes. Only println(String) is overridden, so text printed through
        // other overloads is not captured.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[server]")) {
                    server.append(line).append('\n');
                }
                // Every line still reaches the real stdout.
                super.println(line);
            }
        });
    }

    @After
    public void restore() {
        System.setOut(out);
    }

    private boolean served(String regex) {
        // find searches the whole buffer, so an earlier line can satisfy the regex. Without
        // DOTALL, "." does not cross a newline, so each match stays on one line.
        return Pattern.compile(regex).matcher(server).find();
    }

    /** A new process: no operation queue and no saved log. */
    private static Yx3xOpLog freshOpLog() throws Exception {
        // Nulling the static field makes getInstance build a new log. The file is deleted before
        // that, so the new log starts empty.
        java.lang.reflect.Field f = Yx3xOpLog.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        LocalFileOperate.deleteFile(StoragePaths.OPERATE_LOG_FILE);
        return Yx3xOpLog.getInstance();
    }

    private static String opLogFile() {
        List<String> lines = LocalFileOperate.readLines(StoragePaths.OPERATE_LOG_FILE);
        // A missing file reads as null and is turned into "".
        return lines == null ? "" : lines.toString();
    }

    /** The file writer may sleep up to 5 s between rounds; the main looper's clock stays. */
    private static boolean soon(BooleanSupplier condition) throws InterruptedException {
        // Sleeps in real time, up to about 6 s over 60 rounds, to outlast the writer's pause.
        // Idling the main looper each round runs work posted to it.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void tappedPositionsAreLoggedToTheFileThenUploaded() throws Exception {
        Player.launch(true);
        freshOpLog();
        Player.tap("main_page_btn_login");
        // The tap must reach the file first, then be uploaded with result=0, then be removed from
        // the file.
        assertTrue(soon(() -> opLogFile().contains("mblg,")));
        Player.idle(3500);
        assertTrue(served("record/index .*\"N\":\"mblg\".*result=0"));
        assertTrue(soon(() -> !opLogFile().contains("mblg,")));
    }

    @Test
    public void uploadsComeAtMostOncePerFifteenSeconds() throws Exception {
        Player.launch(true);
        Yx3xOpLog log = freshOpLog();
        log.recordOp("t1");
        Player.idle(3500);
        // t1 goes out within 3.5 s.
        assertTrue(served("record/index .*\"N\":\"t1\".*result=0"));
        log.recordOp("t2");
        Player.idle(6000);
        // t2 is still held 9.5 s after the first upload.
        assertFalse(served("\"N\":\"t2\""));
        Player.idle(11000);
        // By 20.5 s, past the 15 s gap, t2 has gone out.
        assertTrue(served("record/index .*\"N\":\"t2\".*result=0"));
    }

    @Test
    public void stayAndLoginReportsReachTheStandIn() throws Exception {
        Player.launch(true);
        // Captures the id the boot stay report returned, so the quit report can be matched to it.
        Matcher boot = Pattern.compile("member_stay/boot .*-> 200 result=0.*\"id\":\"(\\d+)\"").matcher(server);
        assertTrue(boot.find());
        Player.tap("main_page_btn_one_key");
        Player.idle(3000);
        String token = "\"token\":\"" + SdkConfig.token + "\"";
        assertTrue(served("login_success/boot .*" + token + ".*\"gameid\":\"2001\".*result=0"));
        assertTrue(served("login_success/quit .*\"az_time\":\"\\d+\".*" + token + ".*result=0"));
        // Pausing and resuming the game sends the quit stay report.
        Player.game.pause().resume();
        Player.idle(1000);
        assertTrue(served("member_stay/quit .*\"id\":\"" + boot.group(1) + "\".*result=0"));
    }

    @Test
    public void onlyAFailedLoginReportIsRetriedTwice() throws Exception {
        Player.launch(true);
        final AtomicInteger sends = new AtomicInteger();
        final boolean[] down = {true};
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only login-report URLs are counted. Other requests go direct.
                if (!uri.getPath().contains("member_login_success")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                sends.incrementAndGet();
                // While down, the request goes through an HTTP proxy at port 1 of the server's
                // host, so the connection fails. Three sends are the first try plus two retries.
                return Collections.singletonList(down[0] ? new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(System.getProperty("standin.ip"), 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            GameEventReporter.reportLogin(1, System.currentTimeMillis(), 0);
            Player.idle(1500);
            assertEquals(3, sends.get());
            down[0] = false;
            sends.set(0);
            // no login yet: the stand-in answers that the token is invalid, which is not retried
            GameEventReporter.reportLogin(1, System.currentTimeMillis(), 0);
            Player.idle(1500);
            assertEquals(1, sends.get());
        } finally {
            // Restores the process-wide selector even if an assertion fails.
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void permissionsAskedAtStart() throws Exception {
        Activity game = Player.launch(false);
        // Without permissions, neither the boot report nor the close-notice request is sent.
        assertFalse(served("member_stay/boot|notice/close"));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        // The empty loop drains already-started intents, so the next read returns the one from the
        // positive button.
        while (shadowOf(game).getNextStartedActivity() != null) {
        }
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Player.idle(0);
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.pridevio.jxqy", settings.getDataString());
        // -1 is PERMISSION_DENIED for all four permissions; the negative button then finishes the
        // game.
        game.onRequestPermissionsResult(100901, PermissionManager.REQUIRED_PERMISSIONS, new int[] {-1, -1, -1, -1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Player.idle(0);
        assertTrue(game.isFinishing());

        Player.launch(true);
        // Once permissions are granted, start-up sends the boot report with a uuid and fetches the
        // close notice.
        assertTrue(served("member_stay/boot .*\"uuid\":\"[-0-9a-f]+\".*result=0"));
        assertTrue(served("notice/close"));
    }

    @Test
    public void permissionsCountAsGrantedOnlyWhenAllAreAndCountsMatch() throws Exception {
        PermissionManager permissions = PermissionManager.getInstance(Player.launch(true));
        String[] four = PermissionManager.REQUIRED_PERMISSIONS;
        // new int[4] is all zeros, which is PERMISSION_GRANTED, so the result is true and no
        // dialog appears.
        assertTrue(permissions.onRequestPermissionsResult(100901, four, new int[4]));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Three results for four permissions is a count mismatch and brings up the tip.
        permissions.onRequestPermissionsResult(100901, four, new int[3]);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        // One denial among four brings up a new tip dialog.
        permissions.onRequestPermissionsResult(100901, four, new int[] {0, 0, -1, 0});
        assertNotSame(tip, ShadowAlertDialog.getLatestAlertDialog());
        // An empty result array or a different request code returns false.
        assertFalse(permissions.onRequestPermissionsResult(100901, four, new int[0]));
        assertFalse(permissions.onRequestPermissionsResult(1, four, new int[4]));
    }

    @Test
    public void gameLifecycleMovesTheMenuAndRefreshesTheTopDialog() throws Exception {
        Player.launch(true);
        // The menu appears only after login.
        assertFalse(Player.menuShown());
        Player.tap("main_page_btn_one_key");
        Player.idle(3000);
        assertTrue(Player.menuShown());
        Player.life("stop");
        assertFalse(Player.menuShown());
        Player.life("restart");
        assertTrue(Player.menuShown());
        KintSDK.getInstance().hideBar();
        Player.life("rotate");
        assertTrue(Player.menuShown());
        Dialog top = Player.top();
        // Counts how often the top dialog has been shown, so a re-show after back can be seen.
        int shown = Collections.frequency(ShadowDialog.getShownDialogs(), top);
        Player.activity().onBackPressed();
        assertTrue(top.isShowing());
        assertEquals(shown + 1, Collections.frequency(ShadowDialog.getShownDialogs(), top));
        Player.life("newIntent");
        Player.life("destroy");
        assertFalse(Player.menuShown());
    }
}
