/*
 * Shows a login form, validates the username and password as they are typed, and sends either a
 * login request or a password-reset request through Network. Two text watchers recompute
 * mValidUsername and mValidPassword on every edit and then call updateLoginButton, which only
 * swaps the button background. Because the button still takes clicks, performLogin checks both
 * flags again and shows a toast for the first one that fails. onCreate must run first, since it
 * binds the views that the watchers and click handlers read and fills the username dropdown with
 * account names. A successful login sets RESULT_OK and finishes the activity.
 */
package com.brilemex.pictoreo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.proto.Network.ForgotPasswordResponse;
import com.brilemex.pictoreo.proto.Network.LoginUserRequest;
import com.brilemex.pictoreo.proto.Network.Response;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Activity which displays login screen to the user.
 */
public class LoginActivity extends ImpressionsActivity {
    
    /**
     * Tag passed to Logger.d when a login succeeds.
     */
    private static final String TAG = "LoginActivity";
    
    // UI references.
    private AutoCompleteTextView mUsernameView;
    
    private TextView mPasswordView;
    /**
     * updateLoginButton switches its background, but the click handler does not depend on it;
     * performLogin makes its own checks.
     */
    private View mLoginButton;
    private View mForgotPasswordView;
    
    /**
     * Only the watchers set these flags. They start false, so an untouched form counts as invalid
     * until the text in a field changes.
     */
    private boolean mValidUsername = false;
    private boolean mValidPassword = false;
    
    /**
     * Each click handler asks this with its own key ("login", "forgotPassword") and does nothing
     * when the answer is false.
     */
    private ClickManager mClickManager = new ClickManager();
    
    /**
     * Matches any single character that is not an ASCII letter or digit, so find() returning false
     * means the whole string is alphanumeric; for example, "user_1" finds "_" and fails the first
     * format.
     */
    private Pattern mAlphanumericPattern = Pattern.compile("[^a-zA-Z0-9]");

    /**
     * Re-validates the username after every edit, whatever part of the text changed, by reading
     * the full field rather than the changed range.
     */
    private TextWatcher mUsernameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
            // Reset first so each edit derives the flag afresh; without this, a name that was
            // valid once would stay valid after being shortened.
            mValidUsername = false;

            /* It's valid username if account name is in one of 2 accepted formats:
             * 1) Alphanumeric non-spaced string 4-16 characters long. Case sensitive.
             * 2) Email address: <name>@<domain>
             */
            String username = mUsernameView.getText().toString();
            // Example: "abc" (3 characters) fails the 4 to 16 range and also the 6-character email
            // minimum, so it stays invalid, while "abcd" passes the first branch.
            int len = username.length();
            if (len >= 4 && len <= 16 && !mAlphanumericPattern.matcher(username).find()) {

                mValidUsername = true;
            }
            // Else check if it is an email, which is at least 6 characters long: _@_._
            else if (len >= 6 && Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                
                mValidUsername = true;
            }
            // Runs on every edit, even when the flag did not change, so the background always
            // matches both flags.
            updateLoginButton();
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * A password is valid at 6 or more characters of any kind; "abc12" (5) is invalid and "abc123"
     * is valid.
     */
    private TextWatcher mPasswordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
            String password = mPasswordView.getText().toString();
            int len = password.length();
            mValidPassword = len >= 6;
            updateLoginButton();
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, or the lookups below find no views.
        setContentView(R.layout.login_activity);

        // Set up the login form.
        mUsernameView = (AutoCompleteTextView) findViewById(R.id.username);

        mPasswordView = (TextView) findViewById(R.id.password);
        
        mLoginButton = findViewById(R.id.login_button);
        mForgotPasswordView = findViewById(R.id.forgot_password_button);
        
        // The watchers are attached only after all four views are found, because they read
        // mUsernameView and mPasswordView and update mLoginButton.
        mUsernameView.addTextChangedListener(mUsernameWatcher);
        mPasswordView.addTextChangedListener(mPasswordWatcher);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line);

        // The TreeSet remembers names already added, so a name shared by several accounts appears
        // once in the dropdown, in the order it first appears.
        Set<String> addedEmails = new TreeSet<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        
        // Only account names that match the email pattern become suggestions.
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches() &&
                    !addedEmails.contains(account.name)) {
                addedEmails.add(account.name);
                adapter.add(account.name);
            }
        }
        
        mUsernameView.setAdapter(adapter);

        // Set up the submit button click handler
        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The impression counter is recorded only for clicks that are accepted.
                if (mClickManager.shouldAcceptClick("login")) {

                    Impressions.recordCounter("Lo_b_L");
                    performLogin();
                }
            }
        });
        
        mForgotPasswordView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if (mClickManager.shouldAcceptClick("forgotPassword")) {

                    Impressions.recordCounter("Lo_b_FP");
                    // The reset uses the username field and goes out only when that text matches
                    // the email pattern; otherwise the invalid-email toast shows and no request is
                    // made.
                    String email = mUsernameView.getText().toString();
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Network.forgotPassword(new Network.ResponseListener() {

                            @Override
                            public void onResponseReceived(Response response) {
                                ForgotPasswordResponse r = response.getForgotPassword();
                                // Error types other than the two checked below produce no toast.
                                if (r.hasError()) {
                                    
                                    if (r.getError() ==
                                            ForgotPasswordResponse.ErrorType.LOGIN_NOT_FOUND) {
                                        Toast.makeText(
                                                LoginActivity.this,
                                                R.string.toast_forgot_password_login_not_found,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    else if (r.getError() ==
                                            ForgotPasswordResponse.ErrorType.INVALID_EMAIL) {
                                        Toast.makeText(
                                                LoginActivity.this,
                                                R.string.toast_forgot_password_invalid_email,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(
                                            LoginActivity.this,
                                            R.string.toast_forgot_password_email_sent,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            
                            @Override
                            public void onError(String error) {
                                Toast.makeText(LoginActivity.this, R.string.toast_communication_error,
                                        Toast.LENGTH_LONG).show();
                            }
                            
                            @Override
                            public Context getContext() {
                                return null;
                            }
                            
                            @Override
                            public Intent getData() {
                                return null;
                            }
                        }, email);
                    }
                    else {
                        Toast.makeText(LoginActivity.this,
                                R.string.toast_forgot_password_invalid_email,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Checks the username flag before the password flag, so each attempt shows at most one toast.
     * When both pass, the password goes through Utility.convertToHexMd5 and is sent with the
     * username in the request's email field.
     */
    private void performLogin() {

        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Relies on the watchers having run; if neither field has changed since onCreate, both
        // flags are false and the username toast shows.
        if (!mValidUsername) {
            Toast.makeText(this, R.string.toast_invalid_username, Toast.LENGTH_LONG).show();
        }
        else if (!mValidPassword) {
            Toast.makeText(this, R.string.toast_invalid_password, Toast.LENGTH_LONG).show();
        }
        else {
            String md5Pass = Utility.convertToHexMd5(password);
            LoginUserRequest.Builder loginBuilder = LoginUserRequest.newBuilder()
                    .setEmail(username)
                    .setPassword(md5Pass);
            
            Network.login(loginBuilder, new Network.ResponseListener() {
                
                @Override
                public void onResponseReceived(Response response) {
                    // Success is judged only by whether the response has a loginUser part; any
                    // other response shows the login error toast.
                    if (response.hasLoginUser()) {
                        Logger.d(TAG, "Login successful.");
                        // RESULT_OK reaches whatever started this activity for a result, before
                        // finish closes the screen.
                        setResult(RESULT_OK);
                        finish();
                    }
                    else {
                        Toast.makeText(LoginActivity.this, R.string.toast_login_error,
                                Toast.LENGTH_LONG).show();
                    }
                }
                
                @Override
                public void onError(String error) {
                    Toast.makeText(LoginActivity.this, R.string.toast_communication_error,
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public Context getContext() {
                    // Returns the activity as the request's context.
                    return LoginActivity.this;
                }

                @Override
                public Intent getData() {
                    return null;
                }
            });
        }
    }
    
    /**
     * Changes only the background drawable: primary when both flags hold, the disabled look
     * otherwise.
     */
    private void updateLoginButton() {
        
        if (mValidUsername && mValidPassword) {
            mLoginButton.setBackgroundResource(R.drawable.primary_button);
        }
        else {
            mLoginButton.setBackgroundResource(R.drawable.disabled_button);
        }
    }

    /**
     * This screen returns null for all three impression-name hooks.
     */
    @Override
    protected String getTotalImpressionName() {
        return null;
    }

    @Override
    protected String getBackTimeImpressionName() {
        return null;
    }

    @Override
    protected String getBackClickImpressionName() {
        return null;
    }
}
