/*
 * Collects a username, an email and agreement to the terms, checks them on the device and against
 * the server, and then creates an account. Text edits and checkbox changes only recolor the
 * register button. When a field loses focus, an availability check starts, and its answer is
 * cached in one of two maps keyed by the exact text. A click checks format, agreement and any
 * cached availability again, then sends a create request with a generated password. On success the
 * activity stores the session and its own user and finishes with RESULT_OK; conflicts reported by
 * the server appear as field errors.
 */
package com.brilemex.pictoreo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.CheckUserResponse;
import com.brilemex.pictoreo.proto.Network.CreateUserRequest;
import com.brilemex.pictoreo.proto.Network.CreateUserResponse;
import com.brilemex.pictoreo.proto.Network.CreateUserResponse.ErrorType;
import com.brilemex.pictoreo.proto.Network.Response;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class RegistrationActivity extends ImpressionsActivity {
  private static final String TAG = "RegistrationActivity";
  /**
   * Matches any single character outside ASCII letters and digits, so find() succeeding means the
   * text holds a forbidden character: "ann_b" is rejected because of "_", while "Ann42" passes.
   */
  private static final Pattern sAlphanumericPattern = Pattern.compile("[^a-zA-Z0-9]");
  
  private TextView mUsernameView;
  private AutoCompleteTextView mEmailView;
  private CheckBox mTosCheckbox;
  private TextView mTosText;
  private View mRegisterButton;
  private ClickManager mClickManager = new ClickManager();
  
  /**
   * Keys are the exact text that was checked; the value is true when the server reported it free.
   * Text with a stored answer is not sent again, and a failed request stores nothing, so a later
   * focus loss retries it.
   */
  private HashMap<String, Boolean> mCheckedUsernames = new HashMap<String, Boolean>();
  /**
   * Same scheme as the username map, keyed by the email text.
   */
  private HashMap<String, Boolean> mCheckedEmails = new HashMap<String, Boolean>();

  /**
   * One watcher is shared by both fields, so any edit re-evaluates the button; availability checks
   * run on focus loss instead.
   */
  private TextWatcher mTextWatcher = new TextWatcher() {
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Don't perform any validation here. Just update the state of the button.
      updateSignupButton();
    }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void afterTextChanged(Editable s) {}
  };
  
  @Override protected String getTotalImpressionName() {
    return null;
  }
  
  @Override protected String getBackTimeImpressionName() {
    return null;
  }
  
  @Override protected String getBackClickImpressionName() {
    return null;
  }
  
  /**
   * The field is read and captured when the check starts, so the answer is stored under the text
   * that was sent even if the user edits the field meanwhile.
   */
  private void sendCheckUser() {
    final String currentUsername = mUsernameView.getText().toString();
    if (!mCheckedUsernames.containsKey(currentUsername)) {
      Logger.d(TAG, "Checking " + currentUsername);
      
      Network.checkUser(new Network.ResponseListener() {

        @Override
        public void onResponseReceived(Response response) {
          CheckUserResponse checkUserResponse = response.getCheckUser();
          // Inverts the server's exists flag so that true means available, which is how
          // isUsernameTaken reads it back.
          mCheckedUsernames.put(currentUsername, !checkUserResponse.getUsernameExists());
        }

        // Nothing is stored on error, so the same text is checked again on the next focus loss.
        @Override public void onError(String error) {
        }

        @Override
        public Intent getData() {
          return null;
        }

        @Override
        public Context getContext() {
          return RegistrationActivity.this;
        }
      }, currentUsername, null);
    }
  }
  
  /**
   * Mirrors sendCheckUser, passing the email as the last argument and null for the username.
   */
  private void sendCheckEmail() {
    final String currentEmail = mEmailView.getText().toString();
    if (!mCheckedEmails.containsKey(currentEmail)) {
      Logger.d(TAG, "Checking " + currentEmail);
      
      Network.checkUser(new Network.ResponseListener() {

        @Override
        public void onResponseReceived(Response response) {
          CheckUserResponse checkUserResponse = response.getCheckUser();
          mCheckedEmails.put(currentEmail, !checkUserResponse.getEmailExists());
        }

        @Override public void onError(String error) {
        }

        @Override
        public Intent getData() {
          return null;
        }

        @Override
        public Context getContext() {
          return RegistrationActivity.this;
        }
      }, null, currentEmail);
    }
  }
  
  /**
   * Also clears any compound drawables on both fields each time. The background is only a hint,
   * because the click handler runs every check itself whatever the button looks like.
   */
  private void updateSignupButton() {
    // Reset the drawables.
    mUsernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    mEmailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    
    if (mEmailView.getText().length() > 0
        && mUsernameView.getText().length() > 0
        && mTosCheckbox.isChecked()) {
      mRegisterButton.setBackgroundResource(R.drawable.primary_button);
    } else {
      mRegisterButton.setBackgroundResource(R.drawable.disabled_button);
    }
  }
  
  private boolean isUsernameValid() {
    String username = mUsernameView.getText().toString();
    // For example, "abc" fails the length test, "abcd" passes, and "ab cd" fails on the space.
    return username.length() >= 4 && !sAlphanumericPattern.matcher(username).find();
  }
  
  /**
   * Returns true if username is taken, false if username is valid and null if
   * it hasn't been checked yet.
   */
  private Boolean isUsernameTaken() {
    String username = mUsernameView.getText().toString();
    // A null here means no answer yet. Callers do not block on that, so an unchecked name is sent
    // and any conflict comes back through the create response instead.
    Boolean valid = mCheckedUsernames.get(username);
    if (valid != null) {
      Logger.d(TAG, "Username is taken = " + !valid);
      return !valid;
    } else {
      return null;
    }
  }
  
  private boolean isEmailValid() {
    String email = mEmailView.getText().toString();
    // For example, "a@b" is rejected by the length test before the pattern runs.
    return email.length() >= 4 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }
  
  /**
   * Returns true if email is taken, false if email is valid and null if
   * it hasn't been checked yet.
   */
  private Boolean isEmailTaken() {
    String email = mEmailView.getText().toString();
    Boolean valid = mCheckedEmails.get(email);
    if (valid != null) {
      return !valid;
    } else {
      return null;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The views are looked up after the layout is set; every listener below assumes these fields
    // are non-null.
    setContentView(R.layout.registration_activity);
    
    mUsernameView = (TextView) findViewById(R.id.username); 
    mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
    mTosCheckbox = (CheckBox) findViewById(R.id.agree_to_tos_checkbox);
    mTosText = (TextView) findViewById(R.id.agree_to_tos_text);
    mRegisterButton = findViewById(R.id.register_button);
    
    String tos = getString(R.string.terms_of_service_capitalized);
    String tosHtml = "<a href=\"http://legal.example/terms\">" + tos + "</a>";
    // The translated sentence receives the anchor markup as its argument. Html.fromHtml turns it
    // into a link span, and LinkMovementMethod below makes that span respond to taps.
    String readTosHtml = getString(R.string.read_and_agreed_to_x, tosHtml);
    mTosText.setText(Html.fromHtml(readTosHtml), TextView.BufferType.SPANNABLE);
    mTosText.setLinkTextColor(0xFFFFFFFF);
    mTosText.setClickable(true);
    mTosText.setMovementMethod(LinkMovementMethod.getInstance());
    
    // Listeners are attached before the prefill below, so setText on the extras also runs
    // updateSignupButton and the button reflects the prefilled values.
    mUsernameView.addTextChangedListener(mTextWatcher);
    mUsernameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Only focus loss triggers the check, never a keystroke.
        if (!hasFocus) {
          sendCheckUser();
        }
      }
    });
    mEmailView.addTextChangedListener(mTextWatcher);
    mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          sendCheckEmail();
        }
      }
    });
    
    mTosCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSignupButton();
      }
    });
    
    // Optional prefill from the launching intent; a missing key leaves its field unchanged.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("registration_username")) {
        mUsernameView.setText(extras.getString("registration_username"));
      }
      if (extras.containsKey("registration_email")) {
        mEmailView.setText(extras.getString("registration_email"));
      }
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
    // The set keeps an address that appears under more than one account from being offered twice.
    // The adapter keeps the order in which accounts are first seen.
    Set<String> addedEmails = new TreeSet<String>();
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    Account[] accounts = AccountManager.get(this).getAccounts();
    for (Account account : accounts) {
      if (emailPattern.matcher(account.name).matches() && !addedEmails.contains(account.name)) {
        addedEmails.add(account.name);
        adapter.add(account.name);
      }
    }
    mEmailView.setAdapter(adapter);
    
    mRegisterButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The click proceeds only when the click manager accepts one under the "register" key.
        if (mClickManager.shouldAcceptClick("register")) {
          // If the button can take focus, the field that had it loses it and starts its
          // availability check. That answer arrives later, so the checks below only see results
          // that are already cached.
          mRegisterButton.requestFocusFromTouch();
          Impressions.recordCounter("R_b_R");
  
          // Each check runs even after an earlier one fails, so one click flags every problem: a
          // three-letter name with an unchecked box shows a field error and a toast together.
          boolean isSubmittable = true;
  
          if (!isUsernameValid()) {
            mUsernameView.setError(getString(R.string.toast_invalid_username));
            isSubmittable = false;
          }
          if (!isEmailValid()) {
            mEmailView.setError(getString(R.string.toast_invalid_email));
            isSubmittable = false;
          }
          if (!mTosCheckbox.isChecked()) {
            Toast.makeText(RegistrationActivity.this, R.string.toast_must_agree_to_tos,
                Toast.LENGTH_LONG).show();
            isSubmittable = false;
          }
          Boolean usernameTaken = isUsernameTaken();
          // The null test comes first because unboxing a null Boolean would throw
          // NullPointerException.
          if (usernameTaken != null && usernameTaken) {
            mUsernameView.setError(getString(R.string.toast_username_taken));
            isSubmittable = false;
          }
          Boolean emailTaken = isEmailTaken();
          if (emailTaken != null && emailTaken) {
            mEmailView.setError(getString(R.string.toast_email_taken));
            isSubmittable = false;
          }
          if (isSubmittable) {
            sendCreateUser();
          }
        }
      }
    });
  }
  
  /**
   * Sends whatever the fields hold at this moment; it is called only after every check in the
   * click handler passes.
   */
  private void sendCreateUser() {
    String username = mUsernameView.getText().toString();
    String email = mEmailView.getText().toString();
    CreateUserRequest.Builder createUserRequest = CreateUserRequest.newBuilder()
      .setUsername(username)
      .setEmail(email)
      // The user never chooses a password; a random one, in the 32 hex digits of the login's MD5,
      // keeps the account closed to anyone who knows its name and email.
      .setPassword(Utility.getRandomHexString(32));
    
    Network.createUser(createUserRequest,
      new Network.ResponseListener() {
        @Override public void onResponseReceived(Response response) {
          // When the response has no create-user part, nothing happens and the screen stays as it
          // is.
          if (response.hasCreateUser()) {
            CreateUserResponse createUserResp = response.getCreateUser();
            // A non-empty error list means no account was made. Each of the two known codes marks
            // its field; any other code is ignored without a message.
            if (createUserResp.getError2Count() > 0) {
              for (ErrorType errorCode : createUserResp.getError2List()) {
                switch (errorCode.getNumber()) {
                  case ErrorType.EMAIL_TAKEN_VALUE:
                    mEmailView.setError(
                        getString(R.string.toast_email_taken));
                    break;
                  case ErrorType.USERNAME_TAKEN_VALUE:
                    mUsernameView.setError(
                        getString(R.string.toast_username_taken));
                    break;
                }
              }
            } else {
              // The session id and own user are saved before finishing, so whoever receives
              // RESULT_OK finds them stored.
              Session.setSessionId(RegistrationActivity.this, response.getCreateUser().getSid());
              Users.setSelf(RegistrationActivity.this, response.getCreateUser().getUser());
              Logger.d(TAG, "Registration successful. Saved session id.");
              setResult(Activity.RESULT_OK);
              finish();
            }
          }
        }

        @Override
        public void onError(String error) {
          // The activity stays open after this toast, so the user can press register again.
          Toast.makeText(RegistrationActivity.this, R.string.toast_communication_error,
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
        
      }
    );
  }
}
