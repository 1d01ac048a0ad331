/*
 * Drives the SDK's in-game layer under Robolectric: the floating menu window and its
 * drag-and-snap, the message polling that fills the unread badge and header, and the web pages
 * whose calls reach the game's callbacks. Most tests begin with loginAsGuest, which logs a guest
 * in, moves the clock past the first header and installs logout and switch callbacks. Every
 * callback the SDK delivers appends a string to the got list. Tests then compare that list with an
 * exact ordered sequence. The bar, at and edge helpers read the menu's views and window params, so
 * they need the menu to be shown.
 */
package com.renrolix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridevio.jxqy.Player;
import com.talrivik.sdk.KintSDK;
import com.talrivik.sdk.callback.KintSDKCallback;
import com.talrivik.sdk.callback.KintSDKLogoutCallback;
import com.talrivik.sdk.callback.KintSDKSwitchAccountCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 12-14: floating menu, message polling, the web pages' CallSDK bridge. */
@RunWith(RobolectricTestRunner.class)
public class InGameJobsTest {

    /**
     * Each entry is "logout", "switch", or a pay result written as "paid R" or "fail R", where R
     * is the JSON result field. JUnit makes a new instance for each test, so every test starts
     * with an empty list.
     */
    private final List<String> got = new ArrayList<>();

    /** A new guest logs in; the first message header has come and gone; the game's callbacks record. */
    private void loginAsGuest() throws Exception {
        Player.launch(true);
        Player.tap("main_page_btn_one_key");
        // The 3000 ms idle gives the one-key login request time to answer and the floating menu
        // time to appear before the clock is moved.
        Player.idle(3000);
        later(16);
        // Both callbacks are installed after login, so only logout and switch events that the
        // tests cause later are recorded.
        KintSDK.getInstance().setLogoutCallBack(new KintSDKLogoutCallback() {
            public void logout() { got.add("logout"); }
        });
        KintSDK.getInstance().setSwitchAccountCallback(new KintSDKSwitchAccountCallback() {
            public void switchAccount() { got.add("switch"); }
        });
    }

    /** Moves the clock on by s seconds, then lets requests answer. */
    private static void later(int s) throws Exception {
        // idleFor runs every main-looper task that falls due within s seconds of simulated time,
        // so poll timers and auto-hide delays fire without real waiting. The idle(1500) that
        // follows lets requests those timers started get their answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        Player.idle(1500);
    }

    private static View bar(String name) {
        // The id is resolved at run time from the name with the "yx3x_sdk_" prefix added, so
        // "pop_menu_msg" looks up yx3x_sdk_pop_menu_msg. If Player.bar() is null because the menu
        // is hidden, this call throws NullPointerException.
        return Player.bar().findViewById(ResourceLookup.getResourceId(Player.activity(), "id", "yx3x_sdk_" + name));
    }

    private static WindowManager.LayoutParams at() {
        // x and y are the menu window's position on screen, and type is its window type.
        return (WindowManager.LayoutParams) Player.bar().getLayoutParams();
    }

    private static int edge() {
        // The gravity of the main layout inside its FrameLayout is what the tests treat as the
        // screen edge the menu sits on.
        return ((FrameLayout.LayoutParams) bar("pop_menu_main_layout").getLayoutParams()).gravity;
    }

    private KintSDKCallback pay() {
        // A new callback is made for each pay call. optString gives "" when the result field is
        // absent, so a missing field would show as "paid " or "fail ".
        return new KintSDKCallback() {
            public void onStart() { }
            public void onFailure(JSONObject j) { got.add("fail " + j.optString("result")); }
            public void onSuccess(JSONObject j) { got.add("paid " + j.optString("result")); }
        };
    }

    @Test
    public void floatingMenuOpensTheUserCentreAndComesBack() throws Exception {
        loginAsGuest();
        // After login the menu starts at the left edge (x 0) and is an application overlay window.
        assertEquals(0, at().x);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, at().type);
        assertEquals(View.VISIBLE, bar("pop_menu_main_layout").getVisibility());
        KintSDK.getInstance().hideBar();
        // hideBar removes the window itself, so Player.bar() is null rather than returning a view
        // that is merely invisible.
        assertNull(Player.bar());
        // With overlay permission withdrawn, showBar must add no window. The 300 ms idle lets any
        // posted add run before the null check.
        ShadowSettings.setCanDrawOverlays(false);
        KintSDK.getInstance().showBar();
        Player.idle(300);
        assertNull(Player.bar());
        ShadowSettings.setCanDrawOverlays(true);
        KintSDK.getInstance().showBar();
        Player.idle(300);
        assertEquals(View.VISIBLE, bar("pop_menu_btn_big").getVisibility());
        // Tapping the big button swaps the menu for the user-centre web popup. The popup loads a
        // member jump URL and is also an overlay window, and closing it brings the menu back.
        Player.barTap("pop_menu_btn_big");
        assertNull(Player.bar());
        assertTrue(shadowOf(Player.popup()).getLastLoadedUrl().contains("/sdkv2/member/jump?"));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) ((View) Player.popup().getParent()).getLayoutParams()).type);
        Player.closePopup();
        assertEquals(View.VISIBLE, bar("pop_menu_btn_big").getVisibility());
    }

    @Test
    public void setPopPositionPutsTheMenuOnThatEdge() throws Exception {
        // The pop position lives on the KintSDK singleton, so the finally block puts back
        // Gravity.LEFT, which other tests assume (x 0 after login).
        try {
            for (int g : new int[] {Gravity.RIGHT, Gravity.TOP, Gravity.BOTTOM}) {
                // The position is set before launch because it applies when the menu is created.
                KintSDK.getInstance().setPopPosition(g);
                Player.launch(true);
                // After the first pass a saved login exists, so launch goes to auto-login instead
                // of the main page. The one-key button is tapped only when the main page is on
                // top. The 3500 ms idle covers auto-login's delay of about two seconds plus the
                // request.
                if (Player.top() instanceof MainPageDialog) {
                    Player.tap("main_page_btn_one_key");
                }
                Player.idle(3500);
                assertEquals(g, edge());
                KintSDK.getInstance().hideBar();
            }
        } finally {
            KintSDK.getInstance().setPopPosition(Gravity.LEFT);
        }
    }

    @Test
    public void dragSnapsToTheNearestEdgeThenCollapses() throws Exception {
        loginAsGuest();
        Player.barTap("pop_menu_main_layout");
        int w = Player.activity().getWindowManager().getDefaultDisplay().getWidth();
        int h = Player.activity().getWindowManager().getDefaultDisplay().getHeight();
        // A 900 px drag to the right snaps the menu to the right edge with its button flush. For
        // example, a 480 px screen and a 60 px button give x = 420.
        Player.drag(900, 0);
        assertEquals(Gravity.RIGHT, edge());
        assertEquals(w - bar("pop_menu_btn_big").getMeasuredWidth(), at().x);
        // Dragging far above the screen clamps y to 0 and puts the menu on the top edge.
        Player.drag(0, -2000);
        assertEquals(Gravity.TOP, edge());
        assertEquals(0, at().y);
        Player.drag(-900, 200);
        assertEquals(Gravity.LEFT, edge());
        assertEquals(0, at().x);
        // Dragging down past the screen puts the menu on the bottom edge. The test only requires
        // the button to be at least one button-height from the bottom of the screen.
        Player.drag(0, 2000);
        assertEquals(Gravity.BOTTOM, edge());
        assertTrue(at().y >= h - bar("pop_menu_btn_big").getMeasuredHeight());
        // About three seconds without a touch collapse the menu: the big button goes to GONE while
        // the main layout stays visible.
        Player.idle(3200);
        assertEquals(View.GONE, bar("pop_menu_btn_big").getVisibility());
        assertEquals(View.VISIBLE, bar("pop_menu_main_layout").getVisibility());
    }

    @Test
    public void pollingShowsTheUnreadBadgeAndMessageHeader() throws Exception {
        loginAsGuest();
        // The first poll after login reports two unread messages, and the badge shows them.
        assertEquals("2", ((TextView) bar("pop_menu_msg")).getText().toString());
        // Deleting the cached icon for message "2" makes the next header fetch it again. After 45
        // more seconds the header is visible with a right-hand drawable (index 2 of the compound
        // drawables), and the file exists again.
        String icon = AccountStore.getInstance().getMsgIconPath("2");
        assertTrue(new File(icon).delete());
        later(45);
        TextView header = (TextView) bar("pop_menu_msg_txt");
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(header.getText().toString().contains("游客账号"));
        assertNotNull(header.getCompoundDrawables()[2]);
        assertTrue(new File(AccountStore.getInstance().getMsgIconPath("2")).exists());
        // Tapping the menu while the header is shown opens the web popup in place of the menu.
        Player.barTap("pop_menu_main_layout");
        assertNull(Player.bar());
        assertNotNull(Player.popup());
        // The page's unReadMsgNum call sets the count to 0, so after the popup closes the badge is
        // hidden.
        Player.page("unReadMsgNum", "0");
        Player.closePopup();
        assertEquals(View.GONE, bar("pop_menu_msg").getVisibility());
    }

    @Test
    public void userCentrePageActsThroughCallSdk() throws Exception {
        loginAsGuest();
        Player.barTap("pop_menu_main_layout");
        Player.barTap("pop_menu_btn_big");
        // The count the page passes is what the badge shows once the menu returns, as the "7"
        // check after closePopup confirms.
        Player.page("unReadMsgNum", "7");
        Player.page("clickOnCopy", "CARD-9");
        ClipboardManager cm = (ClipboardManager) Player.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CARD-9", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // nanoTime modulo 100000000 gives up to eight digits, so the account name differs from run
        // to run.
        String name = "up" + System.nanoTime() % 100000000;
        // upgradeAccount renames the guest account and puts the new name first in the saved
        // account list.
        Player.page("upgradeAccount", name, "pw123456");
        assertEquals(name, AccountStore.getInstance().loadAccountList().get(0).getAccount());
        Player.closePopup();
        assertEquals("7", ((TextView) bar("pop_menu_msg")).getText().toString());
        Player.barTap("pop_menu_btn_big");
        // showInWebViewActivity opens the web activity with the page's URL as its "url" extra.
        Player.page("showInWebViewActivity", "https://www.sdk.example/page", "false");
        assertEquals("https://www.sdk.example/page", Player.web().getIntent().getStringExtra("url"));
        // Logout from the page closes the web activity and empties SdkConfig.token. Together with
        // the switchAccount call that follows, it produces exactly "[logout, switch]".
        Player.page("logout");
        assertNull(Player.web());
        assertEquals("", SdkConfig.token);
        Player.page("switchAccount");
        assertEquals("[logout, switch]", got.toString());
    }

    @Test
    public void payPageResultsReachThePayCallback() throws Exception {
        loginAsGuest();
        // The trade number includes nanoTime, so each run sends an order with a new number.
        String order = "{\"openUID\":\"u1\",\"game_trade_no\":\"t" + System.nanoTime() + "\"}";
        // There are four passes: page success, page failure, chargeDone true, and no page call at
        // all. The first four entries of got show that chargeDone true reports "paid 0" and that
        // closing the page with no call reports "fail -1".
        for (String[] step : new String[][] {{"clickOnSuccess"}, {"clickOnFailure"}, {"chargeDone", "true"}, {}}) {
            KintSDK.getInstance().pay(order, pay());
            assertEquals("pay", Player.web().getIntent().getStringExtra("tag"));
            if (step.length > 0) {
                Player.page(step[0], java.util.Arrays.copyOfRange(step, 1, step.length));
            }
            // The page may already have closed the web activity after its call. Otherwise back
            // closes it, and the 300 ms idle lets that finish.
            if (Player.web() != null) {
                Player.web().onBackPressed();
                Player.idle(300);
            }
            assertNull(Player.web());
        }
        // nor one that the pay page goes on to
        KintSDK.getInstance().pay(order, pay());
        assertNotNull(Player.web());
        // Simulates the pay page moving on to another site's URL. The clickOnSuccess that follows
        // is not heard, and the back press reports the fifth entry, "fail -1".
        shadowOf(Player.webView()).getWebViewClient().onPageStarted(Player.webView(), "https://pay.elsewhere.example/", null);
        Player.page("clickOnSuccess");
        Player.web().onBackPressed();
        Player.idle(300);
        assertNull(Player.web());
        Player.barTap("pop_menu_main_layout");
        Player.barTap("pop_menu_btn_big");
        // The user-centre page's clickOnSuccess and, after the menu is shown again, its
        // clickOnFailure reach the last pay callback. They account for the entries "paid 0" and
        // "fail -1" at the end of got.
        Player.page("clickOnSuccess");
        KintSDK.getInstance().showBar();
        Player.idle(300);
        Player.barTap("pop_menu_btn_big");
        Player.page("clickOnFailure");
        // a page of another site that the user centre goes on to is not heard
        KintSDK.getInstance().showBar();
        Player.idle(300);
        Player.barTap("pop_menu_btn_big");
        // Once the popup has moved to another site, the page's logout is ignored: the popup stays
        // open and no "logout" entry is recorded.
        shadowOf(Player.popup()).getWebViewClient().onPageStarted(Player.popup(), "https://elsewhere.example/", null);
        Player.page("logout");
        assertNotNull(Player.popup());
        assertEquals("[paid 0, fail -1, paid 0, fail -1, fail -1, paid 0, fail -1]", got.toString());
    }
}
