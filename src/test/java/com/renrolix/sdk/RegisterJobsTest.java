/*
 * Covers phone-code login, the code button's countdown, registration by name and by phone with the
 * client-side checks that run before any request, the customer-service dialog, and the
 * PhoneValidator rules. Each flow starts from a fresh launch. phone() gives a new number each run,
 * and the code typed is the one the server sent, read back through Player.smsCode. Toast texts are
 * compared exactly with the SDK's messages.
 */
package com.renrolix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.pridevio.jxqy.Player;
import com.talrivik.sdk.KintSDK;
import com.talrivik.sdk.view.KintWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    private static String phone() {
        // "139" plus the low eight digits of nanoTime, zero-padded, always makes 11 digits
        // starting with 1. For example, a remainder of 12345 gives "13900012345".
        return "139" + String.format("%08d", System.nanoTime() % 100000000L);
    }

    private static void toast(String step, String expected) throws Exception {
        // The 300 ms idle lets the request or the check finish before the latest toast is read.
        Player.tap(step);
        Player.idle(300);
        assertEquals(expected, Player.toast());
    }

    /** Main page -> login -> phone mode, a code sent to the given phone. */
    private static void sendLoginCode(String phone) throws Exception {
        Player.launch(true);
        Player.tap("main_page_btn_login");
        Player.tap("login_btn_login_by_code");
        Player.type("login_p_input_phone", phone);
        toast("login_p_btn_code", "验证码发送成功");
    }

    @Test
    public void phoneCodeLogsIn() throws Exception {
        String phone = phone();
        sendLoginCode(phone);
        Player.type("login_p_input_code", Player.smsCode(phone));
        Player.tap("login_p_btn_login_phone");
        Player.idle(1000);
        assertEquals(phone, SdkConfig.account);
        assertTrue(SdkConfig.token.length() > 0);
    }

    @Test
    public void codeButtonCountsDownThenSendsAgain() throws Exception {
        sendLoginCode(phone());
        Button code = (Button) Player.find("login_p_btn_code");
        assertFalse(code.isEnabled());
        // Right after a send the button is disabled and shows a three-digit countdown.
        assertTrue(code.getText().toString().startsWith("重新获取 1"));
        // The clock moves in 182 one-second steps, so each tick the countdown posts falls due in
        // its own step. Afterwards the button is enabled again with the resend text.
        for (int s = 0; s < 182; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(code.isEnabled());
        assertEquals("重新发送", code.getText().toString());
    }

    @Test
    public void wrongCodeIsRefusedWithTheServersMsg() throws Exception {
        sendLoginCode(phone());
        Player.type("login_p_input_code", "12345");
        toast("login_p_btn_login_phone", "验证码错误");
        assertEquals(LoginDialog.class, Player.top().getClass());
        assertEquals("", SdkConfig.token);
    }

    @Test
    public void registeredNameLogsInLater() throws Exception {
        String name = "reg" + System.nanoTime() % 1000000000L;
        Player.launch(true);
        Player.tap("main_page_btn_register");
        Player.type("reg_u_input_user", name);
        Player.type("reg_u_input_psw", "secret66");
        Player.tap("reg_check_box_agree");
        Player.tap("reg_u_btn_reg_user");
        Player.idle(1000);
        assertEquals(name, SdkConfig.account);
        String registered = SdkConfig.token;
        KintSDK.getInstance().login(true);
        Player.idle(300);
        Player.type("login_input_user", name);
        Player.type("login_input_psw", "secret66");
        Player.tap("login_btn_login_user");
        Player.idle(1000);
        assertEquals(name, SdkConfig.account);
        assertTrue(SdkConfig.token.length() > 0);
        // A password login after registration gets a token different from the registration's.
        assertNotEquals(registered, SdkConfig.token);
    }

    @Test
    public void registerChecksAgreementPageAndPhoneRegister() throws Exception {
        Player.launch(true);
        Player.tap("main_page_btn_register");
        // "abc12" has only five characters, below the 6–20 range.
        Player.type("reg_u_input_user", "abc12");
        toast("reg_u_btn_reg_user", "帐号为6-20位的字母或数字组合");
        // An 11-digit phone number is refused as an account name.
        Player.type("reg_u_input_user", "13800001111");
        toast("reg_u_btn_reg_user", "抱歉不能用手机号注册");
        Player.type("reg_u_input_user", "name123456");
        // Passwords of 5 and 21 characters fall outside 6–20 and get the same message. Only after
        // a valid password does the unchecked agreement box stop registration.
        Player.type("reg_u_input_psw", "12345");
        toast("reg_u_btn_reg_user", "密码为6-20位的字母和数字组合");
        Player.type("reg_u_input_psw", "123456789012345678901");
        toast("reg_u_btn_reg_user", "密码为6-20位的字母和数字组合");
        Player.type("reg_u_input_psw", "123456");
        toast("reg_u_btn_reg_user", "请先阅读《云帆互娱用户服务协议》");

        // The agreement text starts KintWebViewActivity for a result, with a URL containing
        // "agreement".
        Player.tap("reg_agreement_txt");
        ShadowActivity.IntentForResult page = shadowOf(Player.activity()).getNextStartedActivityForResult();
        assertEquals(KintWebViewActivity.class.getName(), page.intent.getComponent().getClassName());
        assertTrue(page.intent.getStringExtra("url").contains("agreement"));

        String phone = phone();
        Player.tap("reg_u_btn_reg_by_phone");
        // Replacing the leading 1 with 2 fails the phone format check before any code is sent.
        Player.type("reg_input_phone", "2" + phone.substring(1));
        toast("reg_btn_code", "请输入正确格式手机号");
        Player.type("reg_input_phone", phone);
        toast("reg_btn_code", "验证码发送成功");
        Player.type("reg_input_psw", "123456");
        Player.tap("reg_check_box_agree");
        // With phone, password and agreement set, a missing code is the last check.
        toast("reg_btn_reg_phone", "请输入短信验证码");
        Player.type("reg_input_code", Player.smsCode(phone));
        Player.tap("reg_btn_reg_phone");
        Player.idle(1000);
        assertEquals(phone, SdkConfig.account);
    }

    @Test
    public void serviceDialsOrTellsTheNumber() throws Exception {
        Player.launch(true);
        Player.tap("main_page_btn_login");
        Player.tap("top_bar_csc");
        Player.tap("txt_dialog_btn_ok");
        // The first OK starts an ACTION_DIAL intent for the service number.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // handles the dial. The dialog then shows the number with a Close button instead, and
        // cancelling returns to the login dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Player.tap("txt_dialog_btn_ok");
        assertTrue(((TextView) Player.find("txt_dialog_info")).getText().toString().contains("4000000000"));
        assertEquals("关闭", ((TextView) Player.find("txt_dialog_btn_cancel")).getText().toString());
        Player.tap("txt_dialog_btn_cancel");
        assertEquals(LoginDialog.class, Player.top().getClass());
    }

    @Test
    public void phoneAndIdCardShapes() {
        // A valid phone is 11 digits starting with 1. A leading 2, 10 or 12 digits, and null are
        // all refused.
        assertTrue(PhoneValidator.isValidPhone("13800001111"));
        assertFalse(PhoneValidator.isValidPhone("23800001111"));
        assertFalse(PhoneValidator.isValidPhone("1380000111"));
        assertFalse(PhoneValidator.isValidPhone("138000011112"));
        assertFalse(PhoneValidator.isValidPhone(null));
        // An ID card is 18 characters, whose last may be X. Seventeen characters, or a Y before
        // the X, are refused.
        assertTrue(PhoneValidator.isValidIdCard("11010519491231002X"));
        assertTrue(PhoneValidator.isValidIdCard("110105194912310021"));
        assertFalse(PhoneValidator.isValidIdCard("11010519491231002"));
        assertFalse(PhoneValidator.isValidIdCard("1101051949123100YX"));
    }
}
