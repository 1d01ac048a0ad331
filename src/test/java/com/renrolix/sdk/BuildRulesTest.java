/*
 * Checks three build-level rules. A poster QR bitmap must decode back to its own text. A password
 * must encode to the expected MD5 hex. Each SDK dialog and layout must inflate with its key view.
 * Dialogs are built against a launched activity and shown one by one. Views and layouts are looked
 * up by name with the "yx3x_sdk_" prefix through ResourceLookup, so a renamed resource fails here.
 */
package com.renrolix.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pridevio.jxqy.Player;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildRulesTest {

    @Test
    public void posterQrCodeDecodesToItsTextAndPasswordsTravelAsMd5Hex() throws Exception {
        // The text mixes non-ASCII characters and a space, which must survive encoding and
        // decoding unchanged.
        String text = "http://www.sampleco.example/账号 yk123";
        Bitmap qr = RegisterPosterUtils.createQrBitmap(text, 290, 290);
        int[] pixels = new int[290 * 290];
        // Copies ARGB pixels row by row with a stride of 290, the form RGBLuminanceSource reads.
        qr.getPixels(pixels, 0, 290, 0, 0, 290, 290);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(290, 290, pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());

        // The expected lowercase hex digest of the UTF-8 bytes of "123456".
        assertEquals("e14fcd72fc01736928c70c08a0328de5", PasswordEncoder.encode("123456"));
    }

    /** Each layout opens in the class that uses it, with its key view found. */
    @Test
    public void everyLayoutOpensInItsClassWithItsViews() throws Exception {
        Activity a = Player.launch(true);
        // Each entry pairs a dialog, built with minimal arguments, with the suffix of a view id it
        // must contain.
        Object[][] dialogs = {
            {new MainPageDialog(a), "main_page_btn_one_key"},
            {new LoginDialog(a), "login_p_btn_code"},
            {new RegisterDialog(a), "reg_check_box_agree"},
            {new AutoLoginDialog(a, BaseAccountDialog.DialogType.LOGIN_AUTO), "auto_btn_switch"},
            {new CountdownNoticeDialog(a), "notice_btn_ok"},
            {new ContactServiceDialog(a, "10086", ContactServiceDialog.DialogTarget.LoginView), "txt_dialog_btn_ok_2"},
            {new ExitAppDialog(a), "txt_dialog_btn_cancel"},
            {new BindAccountDialog(a), "bind_phone_btn_code"},
            {new RealNameDialog(a, false), "real_name_txt_tip"},
            {new FindPasswordPhoneDialog(a), "find_psw_p_btn_find"},
            {new AccountListDialog(a, "h", Collections.singletonMap("yk1", "")), "find_acc_list_layout"},
            {new AccountHistoryDialog(a), "his_acc_layout"},
            {new SetNewPasswordDialog(a, "h", "yk1"), "find_set_btn_set_psw"},
            {new ProgressDialog(a), "progress_msg"},
        };
        for (Object[] d : dialogs) {
            Dialog dialog = (Dialog) d[0];
            dialog.show();
            assertTrue(dialog.isShowing());
            // The failure message names the missing view.
            assertNotNull(d[1].toString(), dialog.findViewById(ResourceLookup.getResourceId(a, "id", "yx3x_sdk_" + d[1])));
        }
        // These layouts belong to no dialog class, so they are inflated directly with no parent.
        String[][] layouts = {
            {"account_login_item", "login_item_btn_close"}, {"account_history_account_item", "his_acc_item_txt"},
            {"2_popup_notice", "popup_notice"}, {"pop_btn", "pop_menu_msg_right"},
            {"2_activity_web_view", "main_webview"}, {"2_activity_splash", "splash"},
        };
        for (String[] l : layouts) {
            assertNotNull(l[0], LayoutInflater.from(a).inflate(ResourceLookup.getResourceId(a, "layout", "yx3x_sdk_" + l[0]), null)
                    .findViewById(ResourceLookup.getResourceId(a, "id", "yx3x_sdk_" + l[1])));
        }
    }
}
