/*
 * Robolectric tests that drive the SDK's account dialogs through Player, which taps, types and
 * reads views by their id names. They cover finding an account from server history, resetting a
 * password by phone, binding a guest when an achievement is reported, the real-name check and its
 * six-hour reprompt, and local input checks. Helpers build per-run names and phone numbers from
 * nanoTime, poll for SMS codes, and poll the account files written by a background thread. The
 * tests share process-wide state through SdkConfig and the VSG_CACHE_FILE preferences.
 */
package com.renrolix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pridevio.jxqy.Player;
import com.talrivik.sdk.KintSDK;
import com.talrivik.sdk.model.KintAchievementModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryJobsTest {

    private static String unique(String prefix) {
        // nanoTime modulo 100000000, zero-padded to 8 digits; for example 123456789012 gives
        // "find56789012".
        return prefix + String.format("%08d", System.nanoTime() % 100000000L);
    }

    private static String phone() {
        // "139" plus 8 digits makes 11 digits starting with 1, which satisfies isValidPhone.
        return "139" + String.format("%08d", System.nanoTime() % 100000000L);
    }

    private static void registerByName(String name, String pwd) throws Exception {
        // Taps follow the form in order: both inputs, then the agreement box, then submit. The
        // 2000 ms idle lets the reply arrive.
        Player.tap("main_page_btn_register");
        Player.type("reg_u_input_user", name);
        Player.type("reg_u_input_psw", pwd);
        Player.tap("reg_check_box_agree");
        Player.tap("reg_u_btn_reg_user");
        Player.idle(2000);
    }

    private static void login(String name, String pwd) throws Exception {
        // Assumes a LoginDialog is already on top.
        Player.type("login_input_user", name);
        Player.type("login_input_psw", pwd);
        Player.tap("login_btn_login_user");
        Player.idle(2000);
    }

    /** The code the stand-in printed for phone, once its output has reached the player. */
    private static String code(String phone) throws Exception {
        // Polls up to 50 times, 100 ms apart; the result stays null if no code ever arrives.
        for (int i = 0; i < 50 && Player.smsCode(phone) == null; i++) {
            Player.idle(100);
        }
        return Player.smsCode(phone);
    }

    private static String text(String name) {
        // Assumes the named view is a TextView.
        return ((TextView) Player.find(name)).getText().toString();
    }

    /** The value the SDK's file writer (a thread that may sleep 5 s between rounds) keeps for key. */
    private static String saved(String file, String key) throws Exception {
        // Up to 60 polls, 200 ms apart. loadAccountMap may return null, and null is returned if
        // the key never appears.
        for (int i = 0; i < 60; i++) {
            Map<String, String> map = LocalDataWriter.loadAccountMap(file);
            if (map != null && map.get(key) != null) {
                return map.get(key);
            }
            Player.idle(200);
        }
        return null;
    }

    private static String local(String file) {
        // Fills the package name into the path template to get this app's real file.
        return file.replace("{{packageName}}", Yx3xApplication.packageName);
    }

    @Test
    public void findAccountListsTheDeviceHistoryWithAvatarsAndLogsInThePickedName() throws Exception {
        String name = unique("find"), pwd = "findpw77";
        Player.launch(true);
        registerByName(name, pwd);
        // The return value is dropped; the call only waits until the name is recorded, so the
        // deletes below do not race the writer.
        saved(StoragePaths.ACCOUNT_TO_URL_FILE, name);
        // a new install: no saved login and no local history, so the list comes from the server
        RuntimeEnvironment.getApplication().getSharedPreferences("VSG_CACHE_FILE", 0).edit().clear().commit();
        // Both the account-to-URL file and the URL-to-path file go, so history can only come from
        // the server.
        new File(local(StoragePaths.ACCOUNT_TO_URL_FILE)).delete();
        new File(local(StoragePaths.URL_TO_PATH_FILE)).delete();
        Player.launch(true);
        Player.tap("main_page_btn_login");
        Player.tap("login_btn_find_account");
        Player.idle(2000);
        // Find-account opens AccountHistoryDialog.
        assertEquals(AccountHistoryDialog.class, Player.top().getClass());
        // The chain runs from account to picture URL to local file path; a non-empty file means
        // the avatar was downloaded.
        String pic = saved(StoragePaths.ACCOUNT_TO_URL_FILE, name);
        String avatar = saved(StoragePaths.URL_TO_PATH_FILE, pic);
        assertTrue(pic, avatar != null && new File(avatar).length() > 0);

        Player.pick(name);
        assertEquals(LoginDialog.class, Player.top().getClass());
        assertEquals(name, text("login_input_user"));
        // Picking a name fills only the user field; the password is left blank.
        assertEquals("", text("login_input_psw"));
        Player.type("login_input_psw", pwd);
        Player.tap("login_btn_login_user");
        Player.idle(2000);
        assertEquals(name, SdkConfig.account);
    }

    @Test
    public void findPasswordByPhoneSetsANewPasswordThatLogsIn() throws Exception {
        String phone = phone();
        Player.launch(true);
        Player.tap("main_page_btn_register");
        Player.tap("reg_u_btn_reg_by_phone");
        Player.type("reg_input_phone", phone);
        Player.tap("reg_btn_code");
        Player.type("reg_input_code", code(phone));
        Player.type("reg_input_psw", "oldpass8");
        Player.tap("reg_check_box_agree");
        Player.tap("reg_btn_reg_phone");
        Player.idle(2000);
        // login(true) brings back a login page, from which find-password is reached.
        KintSDK.getInstance().login(true);
        Player.idle(500);

        Player.tap("login_btn_find_psw");
        Player.type("find_psw_p_input_phone", phone);
        // Clears the code recorded at registration for this phone, so code(phone) waits for the
        // reset code instead.
        System.clearProperty("standin.sms." + phone);
        Player.tap("find_psw_p_btn_code");
        Player.type("find_psw_p_input_code", code(phone));
        Player.tap("find_psw_p_btn_find");
        Player.idle(2000);
        // A phone reset lists the accounts tied to that phone; picking one opens
        // SetNewPasswordDialog.
        assertEquals(AccountListDialog.class, Player.top().getClass());
        Player.pick(phone);
        assertEquals(SetNewPasswordDialog.class, Player.top().getClass());
        Player.type("find_psw_set_new_psw", "newpass8");
        Player.type("find_psw_set_renew_psw", "newpass8");
        Player.tap("find_set_btn_set_psw");
        Player.idle(2000);
        assertEquals("密码设置成功", Player.toast());
        assertEquals(LoginDialog.class, Player.top().getClass());

        // The old password is refused and no token is set; only the new password logs in.
        login(phone, "oldpass8");
        assertEquals("密码错误", Player.toast());
        assertEquals("", SdkConfig.token);
        login(phone, "newpass8");
        assertEquals(phone, SdkConfig.account);
    }

    @Test
    public void achievementOfAGuestWithAQuotedRoleNameOpensBindAndTheBoundNameReportsBoundAndLogsIn() throws Exception {
        String name = unique("bind");
        Player.launch(true);
        // One-key login makes an unbound guest account.
        Player.tap("main_page_btn_one_key");
        Player.idle(3000);
        KintAchievementModel role = new KintAchievementModel();
        // The Java literal yields "Li" \ Bai, with quotes and a backslash that need escaping in
        // JSON.
        role.setRoleName("\"Li\" \\ Bai");
        KintSDK.getInstance().achievement(role);
        Player.idle(2000);
        assertEquals(BindAccountDialog.class, Player.top().getClass());
        Player.type("bind_account_u_input_user", name);
        Player.type("bind_account_u_input_psw", "bindpw99");
        Player.tap("bind_account_u_btn_bind_user");
        Player.idle(2000);
        assertEquals("账号绑定成功", Player.toast());
        assertEquals(name, SdkConfig.account);
        // A second report, now bound, must not bring the bind page back.
        KintSDK.getInstance().achievement(new KintAchievementModel());
        Player.idle(2000);
        assertFalse(Player.top() instanceof BindAccountDialog);

        KintSDK.getInstance().login(true);
        Player.idle(500);
        login(name, "bindpw99");
        assertEquals(name, SdkConfig.account);
        assertTrue(SdkConfig.token.length() > 0);
    }

    @Test
    public void unverifiedLoginAsksForRealNameAndChecksTheIdCard() throws Exception {
        Player.launch(true);
        registerByName(unique("real"), "realpw10");
        // Registering an unverified account opens RealNameDialog straight away.
        assertEquals(RealNameDialog.class, Player.top().getClass());
        Player.type("real_name_input_name", "张三");
        // 17 characters are refused locally with a toast; the 18-character form ending in X
        // passes.
        Player.type("real_name_input_id_code", "11010119900307123");
        Player.tap("real_name_btn_auth");
        assertEquals("请输入正确的身份证号码", Player.toast());
        Player.type("real_name_input_id_code", "11010119900307123X");
        Player.tap("real_name_btn_auth");
        Player.idle(2000);
        assertEquals("实名认证成功", Player.toast());
        assertFalse(Player.top() instanceof RealNameDialog);
        assertTrue(PhoneValidator.isValidIdCard("110101199003071234"));
        assertFalse(PhoneValidator.isValidIdCard("11010119900307123Y"));
        // "1101011990030712X" has only 17 characters, so it fails on length even though it ends in
        // X.
        assertFalse(PhoneValidator.isValidIdCard("1101011990030712X"));
    }

    @Test
    public void realNamePromptComesBackOnlyAfterSixHours() throws Exception {
        String name = unique("six");
        Player.launch(true);
        registerByName(name, "sixpw123");
        // Closing the prompt records its time, so an immediate second login shows no dialog.
        Player.tap("top_bar_btn_close_real_name");
        KintSDK.getInstance().login(true);
        Player.idle(500);
        login(name, "sixpw123");
        assertEquals(null, Player.top());

        PrefsStore prefs = new PrefsStore(Player.activity(), "VSG_CACHE_FILE");
        String key = "YX3X_SDK_SP_REAL_NAME_NOTICE_TIME_" + name;
        // Moves the per-account stored time back 6 h plus 1 min, that is 21600000 + 60000 =
        // 21660000 ms, so more than six hours seem to have passed.
        prefs.putLong(key, prefs.getLong(key) - 6 * 3600 * 1000L - 60000L);
        KintSDK.getInstance().login(true);
        Player.idle(500);
        login(name, "sixpw123");
        assertEquals(RealNameDialog.class, Player.top().getClass());
    }

    @Test
    public void setPasswordAndBindRefuseBadInputWithoutAsking() throws Exception {
        Player.launch(true);
        // The hash and account values are placeholders; every case below fails the local check, so
        // no request is made.
        new SetNewPasswordDialog(Player.activity(), "hash", "nobody").show();
        Player.type("find_psw_set_new_psw", "abc12");
        Player.tap("find_set_btn_set_psw");
        assertEquals("密码为6-20位的字母和数字组合", Player.toast());
        // This string is 21 characters, one over the 20 allowed; "abc12" above is one under 6.
        Player.type("find_psw_set_new_psw", "abcdefghij0123456789x");
        Player.tap("find_set_btn_set_psw");
        assertEquals("密码为6-20位的字母和数字组合", Player.toast());
        Player.type("find_psw_set_new_psw", "abcdef");
        Player.type("find_psw_set_renew_psw", "abcdeg");
        Player.tap("find_set_btn_set_psw");
        assertEquals("两次输入密码不一致", Player.toast());

        new BindAccountDialog(Player.activity()).show();
        // An 11-digit name that looks like a phone number is refused, and the dialog stays open.
        Player.type("bind_account_u_input_user", "13912345678");
        Player.type("bind_account_u_input_psw", "bindpw99");
        Player.tap("bind_account_u_btn_bind_user");
        assertEquals("抱歉不能用手机号作为账号", Player.toast());
        assertEquals(BindAccountDialog.class, Player.top().getClass());
    }
}
