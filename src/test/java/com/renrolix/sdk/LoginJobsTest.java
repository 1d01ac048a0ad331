/*
 * Exercises login from the game's side. The cases are the main page, auto-login from a saved
 * token, one-key guest login, login by name and password, login with a saved account picked from
 * the list, and deleting an account. start launches the app and installs a login callback that
 * keeps each success JSON. The size of logins therefore counts the logins that reached the game.
 * registered signs up a fresh account and leaves the login dialog on top. gameServerDecrypt reads
 * the login data the way the game's server would.
 */
package com.renrolix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.pridevio.jxqy.Player;
import com.talrivik.sdk.KintSDK;
import com.talrivik.sdk.callback.KintSDKCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2-4: login() with and without a saved login, one-key guest login, account and token login, saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * One JSON per successful login, in order. The result field is 0 on success, and data holds
     * the RSA-encrypted payload.
     */
    private final List<JSONObject> logins = new ArrayList<>();

    private void start() throws Exception {
        Player.launch(true);
        KintSDK.getInstance().setLoginCallback(new KintSDKCallback() {
            public void onStart() { }
            public void onFailure(JSONObject json) { }
            public void onSuccess(JSONObject json) { logins.add(json); }
        });
    }

    private static String text(String name) {
        // Reads a TextView's text by view name. Password fields give their shown text, such as the
        // eight-bullet mask.
        return ((TextView) Player.find(name)).getText().toString();
    }

    private static Class<?> top() {
        return Player.top().getClass();
    }

    /** Registers a named account through the register dialog, then switches back to the login dialog. */
    private static String registered() throws Exception {
        // "u" plus up to nine digits from nanoTime, giving a new account name on each run.
        String name = "u" + System.nanoTime() % 1000000000L;
        Player.tap("main_page_btn_register");
        Player.type("reg_u_input_user", name);
        Player.type("reg_u_input_psw", "secret1");
        Player.tap("reg_check_box_agree");
        Player.tap("reg_u_btn_reg_user");
        Player.idle(2000);
        // Registering also logs in. login(true) then opens the login dialog, which is where
        // callers expect to be.
        KintSDK.getInstance().login(true);
        Player.idle(300);
        return name;
    }

    /** What the game's server does with the login data: decrypts it with the private half of Kint_appKey. */
    private static String gameServerDecrypt(String data) throws Exception {
        // The regex strips the PEM armour lines. The MIME decoder ignores the line breaks left in
        // the body, and the result is read as a PKCS#8 RSA private key.
        String pem = new String(java.nio.file.Files.readAllBytes(new File("stubs/server/app_private_key.pem").toPath()));
        java.security.PrivateKey key = java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(
                java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.DECRYPT_MODE, key);
        byte[] in = java.util.Base64.getDecoder().decode(data);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Each 128-byte block is one RSA ciphertext, decrypted on its own, and the plain parts are
        // joined. This assumes a 1024-bit key and input whose length is a multiple of 128.
        for (int i = 0; i < in.length; i += 128) {
            out.write(rsa.doFinal(in, i, 128));
        }
        return out.toString("UTF-8");
    }

    @Test
    public void savedLoginLogsInByTokenAfterTwoSecondsAndSwitchGoesBackToLogin() throws Exception {
        start();
        assertEquals(MainPageDialog.class, top());
        Player.tap("main_page_btn_one_key");
        // The one-key login saves a login, and the test keeps its account and token to compare
        // later.
        Player.idle(3000);
        String name = SdkConfig.account, token = SdkConfig.token;
        KintSDK.getInstance().hideBar();
        // With a saved login, login() shows AutoLoginDialog. It has not logged in at 1300 ms but
        // has by 3300 ms, and it reuses the saved token unchanged.
        KintSDK.getInstance().login();
        Player.idle(300);
        assertEquals(AutoLoginDialog.class, top());
        assertEquals(name, text("auto_txt_account"));
        Player.idle(1000);
        assertEquals(1, logins.size());
        Player.idle(2000);
        assertEquals(2, logins.size());
        assertEquals(token, SdkConfig.token);
        KintSDK.getInstance().hideBar();
        KintSDK.getInstance().login();
        // Switching cancels the pending auto-login: after 2500 ms no new login has arrived. The
        // login dialog shows the saved name, and the saved token has been emptied.
        Player.tap("auto_btn_switch");
        Player.idle(2500);
        assertEquals(LoginDialog.class, top());
        assertEquals(name, text("login_input_user"));
        assertEquals(2, logins.size());
        assertEquals("", AccountStore.getInstance().loadLoginUser().getToken());
    }

    @Test
    public void switchFromAutoLoginWithNoSavedAccountsGoesToTheMainPage() throws Exception {
        start();
        // Saves a session with the false flag. The test expects no saved accounts, so switching
        // from auto-login lands on the main page with no login.
        AccountStore.getInstance().saveLoginSession("nolist" + System.nanoTime() % 100000L, "0123", false);
        KintSDK.getInstance().login();
        Player.idle(300);
        Player.tap("auto_btn_switch");
        Player.idle(2000);
        assertEquals(MainPageDialog.class, top());
        assertTrue(logins.isEmpty());
    }

    @Test
    public void oneKeyGuestLoginSavesPosterShowsCountdownAndStartsMenuAndPolling() throws Exception {
        start();
        Player.tap("main_page_btn_one_key");
        Player.idle(3000);
        assertEquals(1, logins.size());
        assertEquals(0, logins.get(0).getInt("result"));
        String name = SdkConfig.account;
        // The decrypted data is JSON whose accessToken equals the token the SDK now holds.
        assertEquals(SdkConfig.token, new JSONObject(gameServerDecrypt(logins.get(0).getString("data"))).getString("accessToken"));
        assertTrue(name.startsWith("yk"));
        assertEquals(name, AccountStore.getInstance().loadAccountList().get(0).getAccount());
        assertEquals(CountdownNoticeDialog.class, top());
        assertTrue(text("notice_btn_ok").contains("s后自动关闭"));
        File poster = new File(LocalDataWriter.getStoragePath() + "/sampleco/" + name + ".jpg");
        // The poster is written in the background, so the test polls up to 50 times at 100 ms (5
        // s) until the file passes 1000 bytes. It then checks the JPEG start marker 0xFF 0xD8.
        for (int i = 0; i < 50 && poster.length() < 1000; i++) {
            Thread.sleep(100);
        }
        byte[] jpeg = java.nio.file.Files.readAllBytes(poster.toPath());
        assertTrue(jpeg.length > 1000 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        View menu = null;
        // The menu window is found among all window views by the big button's id, and the last
        // window that has it is kept.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            View big = v.findViewById(v.getResources().getIdentifier("yx3x_sdk_pop_menu_btn_big", "id", v.getContext().getPackageName()));
            if (big != null) {
                menu = v;
            }
        }
        assertTrue(menu != null && menu.isAttachedToWindow());
        View badge = menu.findViewById(menu.getResources().getIdentifier("yx3x_sdk_pop_menu_msg", "id", menu.getContext().getPackageName()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        KintSDK.getInstance().hideBar();
        String countdown = text("notice_btn_ok");
        // The countdown text changes within 2000 ms. By 11 seconds the notice has closed itself
        // and no dialog is on top.
        Player.idle(2000);
        assertNotEquals(countdown, text("notice_btn_ok"));
        Player.idle(9000);
        assertTrue(Player.top() == null);
    }

    @Test
    public void accountLoginByNameAndPasswordAndTokenLoginOfAPickedSavedAccount() throws Exception {
        start();
        String name = registered();
        String registeredToken = AccountStore.getInstance().loadAccountList().get(0).getToken();
        assertEquals(LoginDialog.class, top());
        // A saved account's password field shows a fixed eight-bullet mask, not the password.
        assertEquals("••••••••", text("login_input_psw"));
        Player.type("login_input_user", "someone");
        Player.type("login_input_psw", "");
        // Tapping the user field's right-hand icon opens the saved list. Picking row 0 puts back
        // that account's name and the mask, overwriting the typed values.
        Player.tapIcon("login_input_user");
        Player.pick("login_list", 0, null);
        assertEquals(name, text("login_input_user"));
        assertEquals("••••••••", text("login_input_psw"));
        // Logging in with the mask uses the saved token. That makes two logins (the registration
        // and this one), and the token is the one registration gave.
        Player.tap("login_btn_login_user");
        Player.idle(1000);
        assertEquals(2, logins.size());
        assertEquals(registeredToken, SdkConfig.token);
        KintSDK.getInstance().login(true);
        Player.idle(300);
        // Typing the real password logs in by password, and the server issues a new token.
        Player.type("login_input_psw", "secret1");
        Player.tap("login_btn_login_user");
        Player.idle(1000);
        assertEquals(3, logins.size());
        assertEquals(name, SdkConfig.account);
        assertNotEquals(registeredToken, SdkConfig.token);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMsg() throws Exception {
        start();
        registered();
        Player.type("login_input_psw", "wrongpw1");
        Player.tap("login_btn_login_user");
        Player.idle(1000);
        // The toast is the server's message, compared exactly. The one login counted is the
        // registration's, and the token stays empty.
        assertEquals("密码错误", Player.toast());
        assertEquals(LoginDialog.class, top());
        assertEquals(1, logins.size());
        assertEquals("", SdkConfig.token);
    }

    @Test
    public void autoLoginWithABadTokenFallsBackToLoginAndDeletingTheAccountDropsItsSavedLogin() throws Exception {
        start();
        String name = "gone" + System.nanoTime() % 100000000L;
        // A saved login whose token the server rejects. After 2500 ms auto-login has failed with
        // the server's toast and reported no login. The login dialog then shows the name with an
        // empty password.
        AccountStore.getInstance().saveLoginSession(name, "0123456789abcdef0123456789abcdef", true);
        KintSDK.getInstance().login();
        Player.idle(2500);
        assertEquals("登录已失效，请重新登录", Player.toast());
        assertEquals(LoginDialog.class, top());
        assertEquals(name, text("login_input_user"));
        assertEquals("", text("login_input_psw"));
        assertTrue(logins.isEmpty());
        Player.tapIcon("login_input_user");
        // Tapping the close control in row 0 deletes that account. It also clears the saved
        // login's token, leaves no accounts, and returns to the main page.
        Player.pick("login_list", 0, "login_item_btn_close");
        assertEquals("", AccountStore.getInstance().loadLoginUser().getToken());
        assertFalse(AccountStore.getInstance().hasAccounts());
        assertEquals(MainPageDialog.class, top());
    }
}
