/*
 * Exercises the game's calls through KintSDK: pay, exitApp, login(true) and the login and
 * server-closed notices. Got records what a callback last received. Reflection reads private
 * fields of SdkController, FloatingMenu and NoticePopup to see whether the menu is attached and
 * which notice action is showing. Most tests start with Player.launch, and oneKeyLogin adds a
 * guest login whose token must be non-empty.
 */
package com.renrolix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridevio.jxqy.Player;
import com.talrivik.sdk.KintSDK;
import com.talrivik.sdk.callback.KintSDKCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 and 17-19: the game's pay, exitApp and login(true) calls, and the notices (16, achievement, is in AccountRecoveryJobsTest with bind). */
@RunWith(RobolectricTestRunner.class)
public class GameCallsJobsTest {

    /** What a game callback last received. */
    static class Got extends KintSDKCallback {
        /**
         * Empty until a callback fires; json holds the last argument.
         */
        String last = "";
        JSONObject json;

        public void onStart() {
        }

        public void onFailure(JSONObject j) {
            last = "failure";
            json = j;
        }

        public void onSuccess(JSONObject j) {
            last = "success";
            json = j;
        }
    }

    private static void oneKeyLogin() throws Exception {
        Player.launch(true);
        Player.tap("main_page_btn_one_key");
        // 2500 ms lets the one-key login reply arrive.
        Player.idle(2500);
        assertFalse(SdkConfig.token.isEmpty());
    }

    private static boolean menuShown() throws Exception {
        java.lang.reflect.Field menu = SdkController.class.getDeclaredField("floatingMenu");
        java.lang.reflect.Field attached = FloatingMenu.class.getDeclaredField("attached");
        menu.setAccessible(true);
        attached.setAccessible(true);
        // The menu must exist, since getBoolean on a null target throws.
        return attached.getBoolean(menu.get(SdkController.getInstance()));
    }

    private static NoticePopup notice() throws Exception {
        java.lang.reflect.Field f = SdkController.class.getDeclaredField("noticePopup");
        f.setAccessible(true);
        return (NoticePopup) f.get(SdkController.getInstance());
    }

    private static String noticeShown() throws Exception {
        java.lang.reflect.Field action = NoticePopup.class.getDeclaredField("action");
        action.setAccessible(true);
        // Gives "none" when no web view is open, otherwise the popup's action, such as "EXIT_APP".
        return Player.webView() == null ? "none" : String.valueOf(action.get(notice()));
    }

    @Test
    public void payOfUnreadableJsonFailsAndAPayPageClosedUnpaidFailsAndTheMenuComesBack() throws Exception {
        Player.launch(true);
        Got pay = new Got();
        // Unreadable JSON fails at once, and no page opens.
        KintSDK.getInstance().pay("not json", pay);
        assertEquals("failure", pay.last);
        assertNull(Player.openWeb());

        Player.tap("main_page_btn_one_key");
        Player.idle(2500);
        assertTrue(menuShown());
        // A valid order opens the pay page and takes the menu down.
        KintSDK.getInstance().pay("{\"openUID\":\"u1\",\"game_trade_no\":\"T1\"}", pay = new Got());
        assertNotNull(Player.openWeb());
        assertFalse(menuShown());
        // Going back without paying fails with "支付失败", clears isLaunching and brings the menu
        // back.
        Player.back();
        assertEquals("failure", pay.last);
        assertEquals("支付失败", pay.json.getString("msg"));
        assertFalse(SdkController.isLaunching);
        assertTrue(menuShown());
    }

    @Test
    public void exitWithoutANoticeAsksAndBackToGameFails() throws Exception {
        Player.launch(true);
        Got exit = new Got();
        KintSDK.getInstance().setExitAppCallback(exit);
        // Before any login no exit notice is kept, so ExitAppDialog opens directly; cancel reports
        // failure.
        KintSDK.getInstance().exitApp();
        Player.idle(300);
        assertEquals("none", noticeShown());
        assertEquals(ExitAppDialog.class, Player.top().getClass());
        Player.tap("txt_dialog_btn_cancel_2");
        assertEquals("failure", exit.last);
        assertNull(Player.top());
    }

    @Test
    public void exitAfterLoginShowsTheKeptExitNoticeThenAsksAndExitClearsTheSession() throws Exception {
        oneKeyLogin();
        KintSDK.getInstance().hideBar(); // the menu's message header is not this job's
        Got exit = new Got();
        KintSDK.getInstance().setExitAppCallback(exit);
        // Closes the login notice that one-key login opened, so the exit check sees only the exit
        // notice.
        Player.page("hideWindow");
        KintSDK.getInstance().exitApp();
        Player.idle(300);
        assertEquals("EXIT_APP", noticeShown());
        assertFalse(Player.top() instanceof ExitAppDialog);
        // Hiding the exit notice opens ExitAppDialog; OK then reports success and clears the
        // token.
        Player.page("hideWindow");
        assertEquals(ExitAppDialog.class, Player.top().getClass());
        Player.tap("txt_dialog_btn_ok_2");
        assertEquals("success", exit.last);
        assertTrue(SdkConfig.token.isEmpty());
    }

    @Test
    public void switchAccountLogsOutTakesTheMenuDownAndLoginOffersTheSavedAccount() throws Exception {
        oneKeyLogin();
        String guest = SdkConfig.account;
        assertTrue(menuShown());
        // login(true) clears the token, removes the menu and opens LoginDialog with the guest name
        // filled in.
        KintSDK.getInstance().login(true);
        Player.idle(300);
        assertTrue(SdkConfig.token.isEmpty());
        assertFalse(menuShown());
        assertEquals(LoginDialog.class, Player.top().getClass());
        assertEquals(guest, ((android.widget.TextView) Player.find("login_input_user")).getText().toString());
    }

    @Test
    public void loginNoticeShowsAfterLoginAndTheClosedServerNoticeLeadsToExit() throws Exception {
        Player.startServer();
        // The server answers with a closed-server notice at launch.
        Player.serverClosed(true);
        try {
            Player.launch(true);
            Got exit = new Got();
            KintSDK.getInstance().setExitAppCallback(exit);
            Player.idle(1000);
            assertEquals("SERVER_CLOSE", noticeShown());
            Player.page("hideWindow");
            // Hiding that notice reports exit success.
            assertEquals("success", exit.last);
        } finally {
            // Reopened even on failure, so the login below can work.
            Player.serverClosed(false);
        }
        oneKeyLogin();
        assertEquals("LOGIN_SUCCESS", noticeShown());
        assertTrue(Player.noticeHtml().length() > 0);
    }
}
