/*
 * Registration dialog with two forms, phone plus SMS code and plain account name, only one of
 * which is visible at a time. Each click is matched by resource id in onClick, logged through
 * Yx3xOpLog under the phone set (OPPosition_RP) or the name set (OPPosition_RU) according to which
 * form is visible, then validated and sent with requestWithChannel from BaseAccountDialog.
 * onCreate must load the layout and run initViews before building the SmsCodeSender, because the
 * sender is bound to codeButton and onClick uses it to send codes and stop the countdown when
 * forms switch. Other buttons replace this dialog with login, one-key login or customer-service
 * dialogs.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import com.renrolix.sdk.service.Yx3xOpLog;
import com.renrolix.sdk.view.Yx3xDrawableEditText;

/**
 * Acts as its own click, focus and right-drawable listener; initViews registers it on each view.
 */
class RegisterDialog extends BaseAccountDialog implements View.OnClickListener,
        View.OnFocusChangeListener, Yx3xDrawableEditText.OnDrawableRightListener {
	// region 控件对象声明
	private ImageButton serviceButton;
	// 表单输入
	private View phoneLayout, userLayout;
	// 手机注册
	private Yx3xDrawableEditText phoneInput, codeInput, phonePasswordInput;
	private Button codeButton, phoneRegisterButton;
	private TextView switchToNameRegisterButton;
	private ImageButton guestLoginButton, userLoginButton;
	// 用户注册
	private Yx3xDrawableEditText userNameInput, userPasswordInput;
	private Button userRegisterButton;
	private TextView switchToPhoneRegisterButton;
	// 用户协议
	private CheckBox agreeCheckBox;
	private TextView agreementText;
	// 发送短信功能
	private SmsCodeSender smsSender;

	// endregion

	public RegisterDialog(Context context) {
		// REGISTER mode makes the base class show a register loading text and leave this dialog
		// open after a failed request.
		super(context, DialogType.REGISTER);
	}

	/**
	 * 提交前的校验
	 */
	private boolean validateUserInput(String name, String pwd) {
		// Checks run in order and only the first failure shows a toast. A valid phone number is
		// refused as an account name before the length rule, which steers it to the phone form.
		// Lengths must be 6 to 20 characters inclusive on trimmed text, so a 5-character name
		// fails. An empty password gets its own message before the length check. The agreement box
		// is checked last.
		if (PhoneValidator.isValidPhone(name)) {
			showToast("抱歉不能用手机号注册");
		} else if (name.length() < 6 || name.length() > 20) {
			showToast("帐号为6-20位的字母或数字组合");
		} else if (pwd.equalsIgnoreCase("")) {
			showToast("请输入密码");
		} else if (pwd.length() < 6 || pwd.length() > 20) {
			showToast("密码为6-20位的字母和数字组合");
		} else if (!agreeCheckBox.isChecked()) {
			showToast("请先阅读《云帆互娱用户服务协议》");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 提交前的校验
	 */
	private boolean validatePhoneInput(String phone, String pwd, String smsCode) {
		// Same chain for the phone form; the SMS code only has to be non-empty, with no length or
		// format rule here.
		if (!PhoneValidator.isValidPhone(phone)) {
			showToast("请输入正确的手机号");
		} else if (smsCode.equalsIgnoreCase("")) {
			showToast("请输入短信验证码");
		} else if (pwd.equalsIgnoreCase("")) {
			showToast("请输入密码");
		} else if (pwd.length() < 6 || pwd.length() > 20) {
			showToast("密码为6-20位的字母和数字组合");
		} else if (!agreeCheckBox.isChecked()) {
			showToast("请先阅读《云帆互娱用户服务协议》");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 提交请求
	 */
	private void register(String userName, String userPsw, String smsCode) {
		// The name form passes an empty code, so emptiness selects registration parameters and a
		// non-empty code selects phone login parameters. Both go to the same endpoint. The phone
		// number or account name doubles as the channel that the base class forwards to
		// AccountManager on success.
		List params = TextUtils.isEmpty(smsCode)
				? RequestBuilder.getRegisterParams(userName, userPsw, "")
				: RequestBuilder.getPhoneLoginParams(userName, smsCode, userPsw);
		requestWithChannel(
				"https://passport.yunfan.example/sdkv2/member/reg", params, userName);
	}

	/**
	 * 校验手机号输入是否正确
	 */
	private boolean validatePhoneNumber(String phone) {
		// Runs only before sending a code; an empty number gets a different message from a
		// malformed one.
		if (phone.equalsIgnoreCase("")) {
			showToast("请输入手机号");
		} else if (!PhoneValidator.isValidPhone(phone)) {
			showToast("请输入正确格式手机号");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// 客服按钮
		serviceButton = findViewById(ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_top_bar_csc"));
		// 图层显示控制
		phoneLayout = findViewById(ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_layout_phone"));
		userLayout = findViewById(ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_layout_user"));
		// 手机注册
		phoneLayout.setVisibility(View.GONE);
		// The name form starts visible, so until the user switches, visibility-based logging uses
		// the name set.
		userLayout.setVisibility(View.VISIBLE);
		phoneInput = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_input_phone"));
		codeInput = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_input_code"));
		codeButton = findViewById(ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_btn_code"));
		phonePasswordInput = findViewById(ResourceLookup
				.getResourceId(context, "id", "yx3x_sdk_reg_input_psw"));
		phoneRegisterButton = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_btn_reg_phone"));
		switchToNameRegisterButton = findViewById(ResourceLookup.getResourceId(
				context, "id", "yx3x_sdk_reg_btn_reg_by_name"));
		// 底部
		guestLoginButton = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_btn_login_guest"));
		userLoginButton = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_btn_login_user"));
		// 用户注册
		userNameInput = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_u_input_user"));
		userPasswordInput = findViewById(ResourceLookup
				.getResourceId(context, "id",
						"yx3x_sdk_reg_u_input_psw"));
		userRegisterButton = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_u_btn_reg_user"));
		switchToPhoneRegisterButton = findViewById(ResourceLookup
				.getResourceId(context, "id", "yx3x_sdk_reg_u_btn_reg_by_phone"));
		// 用户协议
		agreeCheckBox = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_check_box_agree"));
		agreementText = findViewById(ResourceLookup.getResourceId(context,
				"id", "yx3x_sdk_reg_agreement_txt"));

		// Every clickable view routes to onClick, which tells them apart by id.
		serviceButton.setOnClickListener(this);
		codeButton.setOnClickListener(this);
		phoneRegisterButton.setOnClickListener(this);
		switchToNameRegisterButton.setOnClickListener(this);
		guestLoginButton.setOnClickListener(this);
		userLoginButton.setOnClickListener(this);
		userRegisterButton.setOnClickListener(this);
		switchToPhoneRegisterButton.setOnClickListener(this);
		agreeCheckBox.setOnClickListener(this);
		agreementText.setOnClickListener(this);

		// Focus changes are only logged, never validated.
		phoneInput.setOnFocusChangeListener(this);
		codeInput.setOnFocusChangeListener(this);
		phonePasswordInput.setOnFocusChangeListener(this);
		userNameInput.setOnFocusChangeListener(this);
		userPasswordInput.setOnFocusChangeListener(this);

		// Only the two password fields react to the right drawable, through onRightClick.
		phonePasswordInput.setOnDrawableRightListener(this);
		userPasswordInput.setOnDrawableRightListener(this);
	}

	/**
	 * 切换密码明文显示并打点
	 */
	@Override
	public void onRightClick(View view) {

		// Any input type other than the exact visible-password type, including the starting state,
		// switches to visible text. The transformation method is swapped along with the input type
		// so the characters really show or hide. The toggle is logged afterwards under whichever
		// form is visible.
		if (((EditText) view).getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
			((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			((EditText) view).setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			((EditText) view).setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		if (phoneLayout.getVisibility() == View.VISIBLE) {
			Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbe);
		} else {
			Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.obe);
		}
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View view) {
		// Each branch looks the id up again by name and compares it; the first match wins, so the
		// ids must be distinct.
		if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_top_bar_csc")) {// 客服按钮
			if (phoneLayout.getVisibility() == View.VISIBLE) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbs);
			} else {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.obs);
			}
			new ContactServiceDialog(context, "4000000000", ContactServiceDialog.DialogTarget.RegisterView).show();
			// The service dialog is shown, then this one is cancelled, so the two swap.
			cancel();
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_btn_code")) {// 获取验证码
			Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbc);
			String phone = phoneInput.getText().toString().trim();
			// No code is sent unless the number passes validatePhoneNumber; smsSender exists
			// because onCreate built it.
			if (validatePhoneNumber(phone)) {
				smsSender.sendCode(phone, SmsCodeSender.SmsCodeType.RegCode);
			}
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_btn_reg_phone")) {// 手机注册按钮
			Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbr);
			String phone = phoneInput.getText().toString().trim();
			// Inputs are trimmed, so leading or trailing spaces in a password never reach
			// validation or the request.
			String pwd = phonePasswordInput.getText().toString().trim();
			String code = codeInput.getText().toString().trim();
			if (validatePhoneInput(phone, pwd, code)) {
				register(phone, pwd, code);
			}
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_u_btn_reg_user")) {// 用户注册按钮
			Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.obr);
			String name = userNameInput.getText().toString().trim();
			String pwd = userPasswordInput.getText().toString().trim();
			if (validateUserInput(name, pwd)) {
				register(name, pwd, "");
			}
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_btn_reg_by_name")) {// 切换到用户注册
			Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbsu);
			// Leaving the phone form clears its fields and stops any running SMS countdown.
			phoneInput.setText("");
			codeInput.setText("");
			phonePasswordInput.setText("");
			phoneLayout.setVisibility(View.GONE);
			userLayout.setVisibility(View.VISIBLE);
			smsSender.cancelCountdown();
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_u_btn_reg_by_phone")) {// 切换到手机注册
			Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.obsp);
			userNameInput.setText("");
			userPasswordInput.setText("");
			// The code button's text and enabled state are reset and the countdown is cancelled,
			// so a fresh send is possible on the phone form.
			codeButton.setText(ResourceLookup.getResourceId(context, "string",
					"yx3x_sdk_string_btn_code"));
			codeButton.setEnabled(true);
			phoneLayout.setVisibility(View.VISIBLE);
			userLayout.setVisibility(View.GONE);
			smsSender.cancelCountdown();
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_btn_login_guest")) {// 游客登录
			if (phoneLayout.getVisibility() == View.VISIBLE) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbsg);
			} else {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.obsg);
			}
			// The one-key login dialog replaces this one.
			new AutoLoginDialog(context, DialogType.LOGIN_ONE_KEY)
					.show();
			cancel();
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_btn_login_user")) {// 帐号登录
			if (phoneLayout.getVisibility() == View.VISIBLE) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbsl);
			} else {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.obsl);
			}
			new LoginDialog(context).show();
			cancel();
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_check_box_agree")) {// 阅读协议checkbox
			// Tapping the box only logs; the validators read its checked state at submit time.
			if (phoneLayout.getVisibility() == View.VISIBLE) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rcua);
			} else {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.ocua);
			}
		} else if (view.getId() == ResourceLookup.getResourceId(context, "id",
				"yx3x_sdk_reg_agreement_txt")) {// 阅读协议
			if (phoneLayout.getVisibility() == View.VISIBLE) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rbua);
			} else {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.obua);
			}
			// The agreement opens through SdkController while this dialog stays open.
			SdkController.getInstance().showAgreement();
		}
	}

	/**
	 * 加载布局并初始化控件
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the layout must be set before initViews finds its views, and codeButton
		// must exist before SmsCodeSender is bound to it.
		setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_reg"));
		initViews();

		// 短信验证码发送，绑定获取验证码按钮
		smsSender = new SmsCodeSender(context, codeButton);
	}

	/**
	 * EditText输入框获得焦点时打点
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus is logged; phone-form fields use the RP set and name-form fields the
		// RU set.
		if (hasFocus) {
			if (v.getId() == ResourceLookup.getResourceId(context, "id",
					"yx3x_sdk_reg_input_phone")) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rtp);
			} else if (v.getId() == ResourceLookup.getResourceId(context, "id",
					"yx3x_sdk_reg_input_code")) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rtc);
			} else if (v.getId() == ResourceLookup.getResourceId(context, "id",
					"yx3x_sdk_reg_input_psw")) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RP.rtpw);
			} else if (v.getId() == ResourceLookup.getResourceId(context, "id",
					"yx3x_sdk_reg_u_input_user")) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.ota);
			} else if (v.getId() == ResourceLookup.getResourceId(context, "id",
					"yx3x_sdk_reg_u_input_psw")) {
				Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_RU.otpw);
			}
		}
	}
}
