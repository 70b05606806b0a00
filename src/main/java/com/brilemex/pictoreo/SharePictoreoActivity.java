/*
 * Lets the user finish a media upload by choosing a description, location sharing, privacy and
 * which social services to post to, then queues the upload and closes. onCreate takes a
 * CreateMediaRequest and a pending request id from the launching intent and records which OAuth
 * services are already connected. setupUiControls wires the switches and restores their last saved
 * states. Turning on a service that is not connected starts an OAuth screen, and onActivityResult
 * either marks the service connected or turns its switch back off. The share button writes the
 * finished request to the pending media table, starts the upload service and saves the switch
 * states for next time.
 */
package com.brilemex.pictoreo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brilemex.pictoreo.db.PendingMediaTable;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.Location;
import com.brilemex.pictoreo.proto.Network.OAuthService;

import java.util.HashSet;

public class SharePictoreoActivity extends ImpressionsActivity {
  private static final String         TAG = "SharePictoreoActivity";
  
  /**
   * Request codes passed to startActivityForResult for each OAuth screen; onActivityResult uses
   * them to tell which service's sign-in has returned.
   */
  private static final int REQUEST_CODE_FACEBOOK_OAUTH = 0;
  private static final int REQUEST_CODE_TWITTER_OAUTH = 1;
  private static final int REQUEST_CODE_TUMBLR_OAUTH = 2;
  
  private static final String SHARE_PREFERENCES_KEY = "share_preferences";
  private static final String SHARE_LOCATION = "share_location";
  private static final String SHARE_ON_FACEBOOK = "share_on_facebook";
  private static final String SHARE_ON_TWITTER = "share_on_twitter";
  private static final String SHARE_ON_TUMBLR = "share_on_tumblr";
  private static final String SHARE_PRIVATE = "share_private";
  
  /**
   * Id of the pending media row that the share button overwrites with the finished request.
   */
  private int                           mPendingRequestId;
  private CreateMediaRequest.Builder    mCreateMediaRequestBuilder;
  /**
   * Numbers of the OAuthService values this screen treats as connected. It is seeded from the
   * session in onCreate and grows when an OAuth screen returns RESULT_OK, so a switch turned on
   * again later does not relaunch sign-in.
   */
  private HashSet<Integer>              mConnectedServices = new HashSet<Integer>();
  
  private View   mBackButton;
  private View   mShareButton;
  private TextView   mDescriptionView;
  private Switch mShareLocationSwitch;
  private View   mFacebookImage;
  private Switch mShareOnFacebookSwitch;
  private View   mTwitterImage;
  private Switch mShareOnTwitterSwitch;
  private View   mTumblrImage;
  private Switch mShareOnTumblrSwitch;
  private Switch mPrivacySwitch;
  
  /**
   * The three overrides return the impression names used for this screen's total time, back time
   * and back click, as strings the ImpressionsActivity base class asks for.
   */
  @Override
  protected String getTotalImpressionName() {
    return "Sh_t_T";
  }
  
  @Override
  protected String getBackTimeImpressionName() {
    return "Sh_t_C";
  }
  
  @Override
  protected String getBackClickImpressionName() {
    return "Sh_b_B";
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.share_pictoreo_activity);
    
    // The extras must carry "create_media_request" and "pending_request_id". With no extras,
    // getExtras() returns null and this throws. Otherwise the builder starts from the request that
    // was passed in.
    CreateMediaRequest request = (CreateMediaRequest)getIntent().getExtras().getSerializable("create_media_request");
    // Bundle.getInt returns 0 when the key is missing, so an intent without this extra updates
    // pending row 0.
    mPendingRequestId = getIntent().getExtras().getInt("pending_request_id");
    mCreateMediaRequestBuilder = CreateMediaRequest.newBuilder(request);
  
    // Only each service's enum number is stored, so later checks compare ints such as
    // OAuthService.FACEBOOK.getNumber().
    for (OAuthService service : Session.getOAuthServices()) {
      mConnectedServices.add(service.getNumber());
    }
    
    // The UI is set up only after mConnectedServices is filled, because restoring the share
    // switches there reads the set.
    setupUiControls();
  }
  
  private void setupUiControls() {
    mBackButton = findViewById(R.id.back_button);
    mBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
    
    mShareButton = findViewById(R.id.share_button);
    mShareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Impressions.recordCounter("Sh_b_S");
        
        // With location sharing off, the request's location is replaced by an empty Location built
        // from a fresh builder. With it on, whatever location came in the original request is
        // kept.
        if (!mShareLocationSwitch.isChecked()) {
          mCreateMediaRequestBuilder.setLocation(Location.newBuilder());
        }
      
        // Every switch is read at click time, so a change made just before tapping share is what
        // goes into the request.
        mCreateMediaRequestBuilder
            .setDescription(mDescriptionView.getText().toString())
            .setShareOnFacebook(mShareOnFacebookSwitch.isChecked())
            .setShareOnTwitter(mShareOnTwitterSwitch.isChecked())
            .setShareOnTumblr(mShareOnTumblrSwitch.isChecked())
            .setPrivateMedia(mPrivacySwitch.isChecked());
  
        // The finished request is stored in the pending row first, and then the upload service is
        // started.
        SQLiteDatabase db = PictoreoApplication.getDb();
        PendingMediaTable.setCreateMediaRequest(db, mPendingRequestId, mCreateMediaRequestBuilder.build());
      
        startService(Intents.getUploadMediaServiceIntent(SharePictoreoActivity.this));
        Logger.d(TAG, "started Upload media service and returned RESULT_OK");
      
        // These five booleans are the values setupUiControls reads back as defaults the next time
        // the screen opens. They use the same preference file and keys.
        SharedPreferences.Editor editor = getSharedPreferences(SHARE_PREFERENCES_KEY, MODE_PRIVATE).edit();
        editor.putBoolean(SHARE_LOCATION, mShareLocationSwitch.isChecked());
        editor.putBoolean(SHARE_ON_FACEBOOK, mShareOnFacebookSwitch.isChecked());
        editor.putBoolean(SHARE_ON_TWITTER, mShareOnTwitterSwitch.isChecked());
        editor.putBoolean(SHARE_ON_TUMBLR, mShareOnTumblrSwitch.isChecked());
        editor.putBoolean(SHARE_PRIVATE, mPrivacySwitch.isChecked());
        editor.commit();
  
        recordTimeImpression("Sh_t_S");
        
        // RESULT_OK tells the caller the upload was queued. The fade override runs after finish so
        // it replaces the default closing animation.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      }
    });
    
    mDescriptionView = (TextView)findViewById(R.id.description);
    
    mShareLocationSwitch = (Switch)findViewById(R.id.share_location);
    // Location toggles only record a counter. Location is applied to the request when share is
    // clicked.
    mShareLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          Impressions.recordCounter("Sh_b_Lo");
        } else {
          Impressions.recordCounter("Sh_b_Lf");
        }
      }
    });
    
    mFacebookImage = findViewById(R.id.facebook_image);
    mShareOnFacebookSwitch = (Switch)findViewById(R.id.share_facebook);
    mShareOnFacebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Turning the switch on only records a counter when Facebook is already in
        // mConnectedServices. Otherwise it also opens the OAuth screen. The switch stays on
        // meanwhile, and onActivityResult turns it off again if sign-in is canceled.
        if (isChecked) {
          Impressions.recordCounter("Sh_b_Fo");
          
          if (!mConnectedServices.contains(OAuthService.FACEBOOK.getNumber())) {
            startActivityForResult(Intents.getOAuthIntent(SharePictoreoActivity.this, OAuthService.FACEBOOK), REQUEST_CODE_FACEBOOK_OAUTH);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          }
        } else {
          Impressions.recordCounter("Sh_b_Ff");
        }
      }
    });
    
    mTwitterImage = findViewById(R.id.twitter_image);
    mShareOnTwitterSwitch = (Switch)findViewById(R.id.share_twitter);
    // Same flow as Facebook, with the Twitter request code. A successful sign-in also shows the
    // follow dialog.
    mShareOnTwitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          Impressions.recordCounter("Sh_b_To");
          
          if (!mConnectedServices.contains(OAuthService.TWITTER.getNumber())) {
            startActivityForResult(Intents.getOAuthIntent(SharePictoreoActivity.this, OAuthService.TWITTER), REQUEST_CODE_TWITTER_OAUTH);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          }
        } else {
          Impressions.recordCounter("Sh_b_Tf");
        }
      }
    });
    
    mTumblrImage = findViewById(R.id.tumblr_image);
    mShareOnTumblrSwitch = (Switch)findViewById(R.id.share_tumblr);
    // Same flow as Facebook, for Tumblr and its request code.
    mShareOnTumblrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          Impressions.recordCounter("Sh_b_Tuo");
          
          if (!mConnectedServices.contains(OAuthService.TUMBLR.getNumber())) {
            startActivityForResult(Intents.getOAuthIntent(SharePictoreoActivity.this, OAuthService.TUMBLR), REQUEST_CODE_TUMBLR_OAUTH);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          }
        } else {
          Impressions.recordCounter("Sh_b_Tuf");
        }
      }
    });
    
    mPrivacySwitch = (Switch)findViewById(R.id.privacy);
    // Private media disables the three service switches and fades them, and turning privacy off
    // restores them. Location and description stay editable.
    mPrivacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          enableShareOptions(false);
          Impressions.recordCounter("Sh_b_Po");
        } else {
          enableShareOptions(true);
          Impressions.recordCounter("Sh_b_Pf");
        }
      }
    });
  
    // The listeners are attached before these setChecked calls, so restored states go through
    // them. For example, a saved private=true calls enableShareOptions(false), and each restored
    // "on" records its counter.
    SharedPreferences prefs = getSharedPreferences(SHARE_PREFERENCES_KEY, MODE_PRIVATE);
  
    // Defaults are false, so on first use every switch starts off.
    mPrivacySwitch.setChecked(prefs.getBoolean(SHARE_PRIVATE, false));
    mShareLocationSwitch.setChecked(prefs.getBoolean(SHARE_LOCATION, false));
    // A saved share choice only comes back if the service is still connected.
    mShareOnFacebookSwitch.setChecked(prefs.getBoolean(SHARE_ON_FACEBOOK, false) && mConnectedServices.contains(OAuthService.FACEBOOK.getNumber()));
    mShareOnTwitterSwitch.setChecked(prefs.getBoolean(SHARE_ON_TWITTER, false) && mConnectedServices.contains(OAuthService.TWITTER.getNumber()));
    mShareOnTumblrSwitch.setChecked(prefs.getBoolean(SHARE_ON_TUMBLR, false) && mConnectedServices.contains(OAuthService.TUMBLR.getNumber()));
  }
  
  /**
   * Greys out or restores the three service rows, each made of a switch and its image. Disabled
   * rows use alpha 0.5 and enabled rows alpha 1.0. Only the switches are disabled; the images just
   * fade.
   */
  private void enableShareOptions(boolean enabled) {
    float alpha = enabled ? 1.0f : 0.5f;
    
    mShareOnFacebookSwitch.setEnabled(enabled);
    mShareOnFacebookSwitch.setAlpha(alpha);
    mFacebookImage.setAlpha(alpha);
    
    mShareOnTwitterSwitch.setEnabled(enabled);
    mShareOnTwitterSwitch.setAlpha(alpha);
    mTwitterImage.setAlpha(alpha);

    mShareOnTumblrSwitch.setEnabled(enabled);
    mShareOnTumblrSwitch.setAlpha(alpha);
    mTumblrImage.setAlpha(alpha);
  }
  
  //
  // Oauth methods
  //
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes other than the three OAuth ones fall through the switch and are ignored.
    switch (requestCode) {
      case REQUEST_CODE_FACEBOOK_OAUTH: {
        if (resultCode == RESULT_OK) {
          // oauth was successful
          mConnectedServices.add(OAuthService.FACEBOOK.getNumber());
        } else {
          // oauth was canceled
          mShareOnFacebookSwitch.setChecked(false);
        }
        
        break;
      }
      case REQUEST_CODE_TWITTER_OAUTH: {
        if (resultCode == RESULT_OK) {
          // oauth was successful
          mConnectedServices.add(OAuthService.TWITTER.getNumber());
          
          // The follow dialog appears only after a successful Twitter sign-in from this screen,
          // not for a service already connected when the screen opened.
          showFollowOnTwitterConfirmationDialog();
        } else {
          // oauth was canceled
          mShareOnTwitterSwitch.setChecked(false);
        }
        
        break;
      }
      case REQUEST_CODE_TUMBLR_OAUTH: {
        if (resultCode == RESULT_OK) {
          // oauth was successful
          mConnectedServices.add(OAuthService.TUMBLR.getNumber());
        } else {
          // oauth was canceled
          mShareOnTumblrSwitch.setChecked(false);
        }
        
        break;
      }
    }
  }
  
  private void showFollowOnTwitterConfirmationDialog() {
    // An existing fragment tagged "dialog" is removed in the same transaction that shows the new
    // one, so only one such dialog is on screen. The transaction goes on the back stack, so
    // pressing back closes it.
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    
    PictoreoDialogCheckboxFragment dialog = PictoreoDialogCheckboxFragment.newInstance(this, R.string.connected, R.string.follow_pictoreo_on_twitter, android.R.string.ok);
    // Following on Twitter happens only if the checkbox is ticked when the dialog is dismissed. A
    // null listener is passed, so the outcome is not handled here.
    dialog.setOnDismissListener(new PictoreoDialogCheckboxFragment.OnDismissListener() {
      @Override
      public void onDialogDismissed(boolean isCheckboxChecked) {
        if (isCheckboxChecked) {
          Network.followOnTwitter(null);
        }
      }
    });
    
    // show adds the dialog under the "dialog" tag and commits the prepared transaction.
    dialog.show(ft, "dialog");
  }
}
