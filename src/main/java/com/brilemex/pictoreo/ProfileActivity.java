/*
 * Builds the profile screen from an intent, both at creation and when a new intent reaches an
 * existing instance, each time with a new fragment.
 */
package com.brilemex.pictoreo;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Users;

/**
 * Hosts a ProfileFragment for the user given in the intent, or for the current user.
 */
public class ProfileActivity extends ImpressionsActivity {

  private ProfileFragment mProfileFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profile_activity);
    processIntent(getIntent());
  }

  @Override
  public void onNewIntent(Intent data) {
    processIntent(data);
  }

  private void processIntent(Intent data) {
    mProfileFragment = new ProfileFragment();
    // A missing user_id extra falls back to the current user's id.
    int userId = data.getIntExtra("user_id", Users.getSelf().getId());
    Bundle args = new Bundle();
    args.putInt("user_id", userId);
    // from_home is always false from this activity.
    args.putBoolean("from_home", false);
    mProfileFragment.setArguments(args);
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    // replace swaps out any fragment from an earlier intent, so only the latest one is shown.
    ft.replace(R.id.profile_container, mProfileFragment);
    ft.commit();
  }

  /**
   * All three impression-name hooks return null here.
   */
  @Override
  protected String getTotalImpressionName() {
    return null;
  }

  @Override
  protected String getBackClickImpressionName() {
    return null;
  }

  @Override
  protected String getBackTimeImpressionName() {
    return null;
  }
}
