/*
 * Login dialog with two modes, account with password and phone with SMS code, switched by showing
 * one of two layouts. onCreate inflates the layout, initViews binds views and fills both history
 * lists from the saved account list, and then the SMS sender is built. Clicks, focus changes,
 * right-drawable taps and history-list picks all come back to this dialog, and branches tell the
 * modes apart by which layout is visible. Login requests go through login, which picks an endpoint
 * and passes it to requestWithChannel; other buttons open another dialog and cancel this one.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolix.sdk.model.Yx3xUser;
import com.renrolix.sdk.service.Yx3xOpLog;
import com.renrolix.sdk.view.Yx3xDrawableEditText;

import java.util.ArrayList;
import java.util.List;

class LoginDialog extends BaseAccountDialog implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, Yx3xDrawableEditText.OnDrawableRightListener {
    private ListView phoneAccountList;
    private Button codeButton;
    private Yx3xDrawableEditText codeInput;
    private ImageButton serviceButton;
    private TextView findAccountText;
    private TextView findPasswordText;
    private ImageButton guestButton;
    private TextView loginByCodeText;
    private Button phoneLoginButton;
    private TextView loginByNameText;
    private ListView userAccountList;
    private Yx3xDrawableEditText phoneInput;
    private Yx3xDrawableEditText passwordInput;
    private ImageButton registerButton;
    private View phoneLayout;
    private AccountListAdapter phoneAdapter;
    private AccountListAdapter userAdapter;
    private Button userLoginButton;
    private View userLayout;
    private Yx3xDrawableEditText usernameInput;
    private SmsCodeSender smsCodeSender;

    /**
     * Saved accounts whose account string passes PhoneValidator. loadUsers fills it with the same
     * objects held in users, so it is a subset of users, and the phone adapter wraps it directly.
     */
    List<Yx3xUser> phoneUsers = new ArrayList<>();
    /**
     * Replaced in loadUsers by the stored account list; the user adapter wraps that replacement
     * object.
     */
    List<Yx3xUser> users = new ArrayList<>();
    /**
     * Token of the account last picked from history or prefilled. It is sent together with the
     * masked placeholder password, so the account can log in without its real password.
     */
    private String token;
    /**
     * Set only by the second constructor. When present, initViews fills the username field alone
     * and skips all prefill from history.
     */
    private String presetAccount;

    public LoginDialog(Context context) {
        super(context, DialogType.LOGIN);
    }

    public LoginDialog(Context context, String account) {
        super(context, DialogType.LOGIN);
        this.presetAccount = account;
    }

    /**
     * Chooses the request from which fields are filled. An empty password means phone-code login
     * with the code. Otherwise, register-style params carry account, password and token, and a
     * non-empty token selects the token endpoint over the plain login one. Example: the
     * placeholder password with a saved token goes to the token endpoint; a typed password clears
     * the token and goes to the login endpoint.
     */
    private void login(String account, String password, String phoneCode, String token) {
        String endpoint;
        List<NameValuePair> params;
        if (TextUtils.isEmpty(password)) {
            endpoint = "https://api.sdk-host.example/sdkv2/member/vlogin";
            params = RequestBuilder.getPhoneLoginParams(account, phoneCode, "");
        } else {
            // The masked placeholder means the saved token stands in for the password
            if (!"••••••••".equals(password)) {
                // Assigns only the parameter, so the token field survives for a later attempt with
                // the placeholder.
                token = "";
            }
            params = RequestBuilder.getRegisterParams(account, password, token);
            if (!TextUtils.isEmpty(token)) {
                endpoint = "https://api.sdk-host.example/sdkv2/member/token";
            } else {
                endpoint = "https://api.sdk-host.example/sdkv2/member/login";
            }
        }
        requestWithChannel(endpoint, params, account);
    }

    /**
     * Removes the first entry whose account string equals the given user's account, so later
     * duplicates stay. Entries match by account rather than by object. A null user, or a null or
     * empty account, leaves the list untouched.
     */
    private void removeUser(List<Yx3xUser> userList, Yx3xUser userToRemove) {
        if (userToRemove == null || userToRemove.getAccount() == null || userToRemove.getAccount().equals("")) {
            return;
        }
        int i = 0;
        while (true) {
            if (i >= userList.size()) {
                return;
            }
            if (userList.get(i).getAccount().equals(userToRemove.getAccount())) {
                userList.remove(i);
                return;
            }
            i++;
        }
    }

    /**
     * Checks the phone format before the code, so a bad phone with an empty code shows only the
     * phone message. Each failed check shows one toast and returns false.
     */
    private boolean validatePhoneCode(String phone, String code) {
        if (!PhoneValidator.isValidPhone(phone)) {
            showToast("请输入正确的手机号");
        } else if (code.equalsIgnoreCase("")) {
            showToast("请输入短信验证码");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Password length must be 6 to 20 inclusive: 5 characters fails and 20 passes. The masked
     * placeholder is 8 characters long, so a prefilled saved login passes and reaches login.
     */
    private boolean validateUserLogin(String username, String password) {
        if (TextUtils.isEmpty(username)) {
            showToast("请输入用户名");
        } else if (password.equalsIgnoreCase("")) {
            showToast("请输入密码");
        } else if (password.length() < 6 || password.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Used before sending a code. Unlike validatePhoneCode, it reports an empty phone separately
     * from a malformed one.
     */
    private boolean validatePhone(String phone) {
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
     * Every view is found by resource name through ResourceLookup at runtime. The dialog starts in
     * account mode with both history lists hidden.
     */
    private void initViews() {
        serviceButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_csc"));
        phoneLayout = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_layout_phone"));
        userLayout = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_layout_user"));
        userLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
        phoneInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_p_input_phone"));
        codeInput = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_p_input_code"));
        codeButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_p_btn_code"));
        this.phoneLoginButton = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_p_btn_login_phone"));
        this.loginByNameText = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_p_btn_login_by_name"));
        this.usernameInput = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_input_user"));
        this.passwordInput = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_input_psw"));
        this.userLoginButton = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_btn_login_user"));
        this.loginByCodeText = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_btn_login_by_code"));
        registerButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_btn_reg"));
        guestButton = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_guest"));
        findAccountText = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_btn_find_account"));
        findPasswordText = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_btn_find_psw"));
        this.phoneAccountList = findViewById(ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_p_list"));
        userAccountList = findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_list"));
        phoneAccountList.setVisibility(View.GONE);
        userAccountList.setVisibility(View.GONE);
        // Must run before setAdapter, because loadUsers creates the adapters and they are null
        // until then.
        loadUsers();
        this.phoneAccountList.setAdapter(phoneAdapter);
        userAccountList.setAdapter(userAdapter);
        this.phoneAccountList.setOnItemClickListener(this);
        userAccountList.setOnItemClickListener(this);
        serviceButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        this.phoneLoginButton.setOnClickListener(this);
        this.loginByNameText.setOnClickListener(this);
        this.userLoginButton.setOnClickListener(this);
        this.loginByCodeText.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        guestButton.setOnClickListener(this);
        findAccountText.setOnClickListener(this);
        findPasswordText.setOnClickListener(this);
        this.phoneInput.setOnFocusChangeListener(this);
        this.codeInput.setOnFocusChangeListener(this);
        this.usernameInput.setOnFocusChangeListener(this);
        this.passwordInput.setOnFocusChangeListener(this);
        this.passwordInput.setOnDrawableRightListener(this);
        this.phoneInput.setOnDrawableRightListener(this);
        this.usernameInput.setOnDrawableRightListener(this);
        // A preset account takes priority. The early return skips the phone prefill and leaves
        // token and password empty, so the user must type a password.
        if (this.presetAccount != null) {
            usernameInput.setText(this.presetAccount);
            return;
        }
        // Prefills from the first saved entry of each list. For the account field it also sets the
        // token and the placeholder password, which makes login take the token path.
        if (phoneUsers.size() > 0) {
            phoneInput.setText(phoneUsers.get(0).getAccount());
        }
        if (users.size() > 0) {
            usernameInput.setText(users.get(0).getAccount());
            token = users.get(0).getToken();
            passwordInput.setText("••••••••");
        }
    }

    /**
     * Appends matching entries to phoneUsers without clearing it first; initViews calls this once.
     */
    private void loadUsers() {
        users = AccountManager.getInstance().getUserManager().loadAccountList();
        for (Yx3xUser user : users) {
            if (PhoneValidator.isValidPhone(user.getAccount())) {
                this.phoneUsers.add(user);
            }
        }
        // The adapters wrap the list objects themselves, so removals made in onClick appear after
        // notifyDataSetChanged without rebuilding the adapters. The click listener set here
        // receives the delete-button clicks handled in the last branch of onClick.
        phoneAdapter = new AccountListAdapter(context, this.phoneUsers);
        userAdapter = new AccountListAdapter(context, users);
        phoneAdapter.setClickListener(this);
        userAdapter.setClickListener(this);
    }

    // Password field toggles visibility; account fields toggle their history lists
    @Override
    public void onRightClick(View view) {
        // Ids are resolved by name on each call. A view that matches none of the three ids does
        // nothing and logs nothing.
        if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_input_psw")) {
            // Any input type other than the visible-password combination, including the starting
            // one, switches to visible first.
            if (((EditText) view).getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                ((EditText) view).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ((EditText) view).setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbe);
       } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_p_input_phone")) {
            // Refreshes the adapter when the list opens, so deletions made while it was hidden are
            // shown.
            if (this.phoneAccountList.getVisibility() == View.GONE) {
                this.phoneAccountList.setVisibility(View.VISIBLE);
                this.phoneAdapter.notifyDataSetChanged();
            } else {
                this.phoneAccountList.setVisibility(View.GONE);
            }
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbl);
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_input_user")) {
            if (userAccountList.getVisibility() == View.GONE) {
                userAccountList.setVisibility(View.VISIBLE);
                this.userAdapter.notifyDataSetChanged();
            } else {
                userAccountList.setVisibility(View.GONE);
            }
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbl);
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch compares the clicked view's id with an id resolved by name, and the first
        // match wins. The final else catches everything else, which here means the delete buttons
        // of the history lists.
        if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_top_bar_csc")) {
            // Picks the phone or account log position by which layout is visible. The same pattern
            // repeats for register, guest, find-account and find-password.
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbs);
            } else {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbs);
            }
            new ContactServiceDialog(context, "4000000000", ContactServiceDialog.DialogTarget.LoginView).show();
            cancel();
     } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_p_btn_code")) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbc);
            String phone = phoneInput.getText().toString().trim();
            if (validatePhone(phone)) {
                // smsCodeSender is created in onCreate after initViews; clicks arrive only after
                // that, so it is not null here.
                smsCodeSender.sendCode(phone, SmsCodeSender.SmsCodeType.LoginCode);
            }
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_p_btn_login_phone")) {
           Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sblg);
            // Code login passes an empty password, and that empty password is what makes login
            // build the phone-code request.
            String phone = phoneInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();
            if (validatePhoneCode(phone, code)) {
                login(phone, "", code, "");
            }
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_btn_login_user")) {
           Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lblg);
            String username = usernameInput.getText().toString().trim();
            // Passes the token field; if the password was retyped, login drops it.
            String password = passwordInput.getText().toString().trim();
            if (validateUserLogin(username, password)) {
                login(username, password, "", this.token);
            }
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_p_btn_login_by_name")) {
           Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbsu);
            // Leaving phone mode clears its inputs, stops any running code countdown and hides
            // both lists, so no dropdown stays open in the other layout.
            this.phoneInput.setText("");
            this.codeInput.setText("");
            this.phoneLayout.setVisibility(View.GONE);
            this.userLayout.setVisibility(View.VISIBLE);
            this.smsCodeSender.cancelCountdown();
            this.phoneAccountList.setVisibility(View.GONE);
            userAccountList.setVisibility(View.GONE);
      } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_btn_login_by_code")) {
         Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbsp);
            // Clearing the password also removes the placeholder, so the saved token is no longer
            // used until an entry is picked again.
            this.usernameInput.setText("");
            this.passwordInput.setText("");
            // Resets the label and enables the code button before cancelling the countdown of
            // SmsCodeSender, which was built with this button.
            this.codeButton.setText(ResourceLookup.getResourceId(this.context, "string", "yx3x_sdk_string_btn_code"));
            this.codeButton.setEnabled(true);
            this.phoneLayout.setVisibility(View.VISIBLE);
            this.userLayout.setVisibility(View.GONE);
            this.smsCodeSender.cancelCountdown();
            this.phoneAccountList.setVisibility(View.GONE);
            userAccountList.setVisibility(View.GONE);
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_btn_reg")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbsr);
            } else {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbsr);
            }
            new RegisterDialog(context).show();
            cancel();
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_guest")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbsg);
            } else {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbsg);
            }
            new AutoLoginDialog(context, DialogType.LOGIN_ONE_KEY).show();
            cancel();
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_btn_find_account")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbfa);
            } else {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbfa);
            }
            new AccountHistoryDialog(context).show();
            cancel();
        } else if (view.getId() == ResourceLookup.getResourceId(this.context, "id", "yx3x_sdk_login_btn_find_psw")) {
           if (this.phoneLayout.getVisibility() == View.VISIBLE) {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sbfw);
           } else {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lbfw);
           }
           new FindPasswordPhoneDialog(context).show();
            cancel();
     } else {
            // Delete button of an entry in the account history lists
            Yx3xUser yx3xUser = (Yx3xUser) view.getTag();
            // The user is removed from both lists because phone entries are the same accounts as
            // in users. Only users is saved, since it holds every entry.
            removeUser(phoneUsers, yx3xUser);
            removeUser(users, yx3xUser);
            AccountManager.getInstance().getUserManager().saveAccountList(users);
            // Drops the saved login if it was the deleted account.
            AccountManager.getInstance().getUserManager().removeLoginAccount(yx3xUser.getAccount());
            // Only the adapter of the visible mode is refreshed; the other list refreshes when
            // onRightClick next opens it.
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.sld);
                phoneAdapter.notifyDataSetChanged();
            } else {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lld);
                userAdapter.notifyDataSetChanged();
            }
            // Once no saved accounts remain, this dialog is replaced by MainPageDialog.
            if (users.size() <= 0) {
                new MainPageDialog(context).show();
                cancel();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The content must be set before initViews, whose lookups need the inflated layout.
        setContentView(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_login"));
        initViews();
        // Built after initViews because it needs codeButton to exist.
        smsCodeSender = new SmsCodeSender(context, codeButton);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Logs only when a field gains focus; losing focus is ignored.
        if (hasFocus) {
            if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_p_input_phone")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.stp);
            } else if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_p_input_code")) {
                Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.stc);
            } else if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_input_user")) {
               Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.lta);
          } else if (view.getId() == ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_input_psw")) {
                 Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.ltpw);
           }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list is chosen by the visible layout, and position indexes the same list that the
        // matching adapter wraps, so the tapped row maps to the right user.
        if (this.phoneLayout.getVisibility() == View.VISIBLE) {
            this.phoneInput.setText(phoneUsers.get(position).getAccount());
            this.phoneAccountList.setVisibility(View.GONE);
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LP.slp);
        } else {
            usernameInput.setText(users.get(position).getAccount());
            // Picking a saved account restores its token and the placeholder password, so the next
            // login uses the token endpoint without retyping.
            this.token = users.get(position).getToken();
            this.passwordInput.setText("••••••••");
            userAccountList.setVisibility(View.GONE);
            Yx3xOpLog.getInstance().recordPosition(Yx3xOpLog.OPPosition_LU.llu);
        }
    }
}
