package com.brilemex.pictoreo;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.proto.Network.SystemMessage;

/**
 * Shows a system message sent by the server in a PictoreoDialogFragment and finishes once the
 * dialog is gone.
 */
public class SystemMessageActivity extends ImpressionsActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The dialog is shown on the back stack, so dismissing or cancelling it pops the stack and
    // an empty stack means the dialog went away.
    final FragmentManager fm = getFragmentManager();
    fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        // The count is only zero once the dialog's entry is popped, so the activity finishes right
        // after the dialog goes away.
        if (fm.getBackStackEntryCount() == 0) {
          finish();
        }
      }
    });

    // After a recreation the dialog is restored by the fragment manager.
    if (savedInstanceState == null) {
      // The launching intent must carry EXTRA_SYSTEM_MESSAGE, because message is used without a
      // null check.
      SystemMessage message =
          (SystemMessage) getIntent().getSerializableExtra(Intents.EXTRA_SYSTEM_MESSAGE);
      // Without a confirmation the dialog has no button and can't be closed by the user.
      String confirmation = message.hasConfirmation() ? message.getConfirmation() : null;
      String url = message.hasUrl() ? message.getUrl() : null;

      FragmentTransaction ft = fm.beginTransaction();
      // If this entry is not added, removing the dialog never changes the back stack, and the
      // listener above never finishes the activity.
      ft.addToBackStack(null);
      PictoreoDialogFragment.newInstance(message.getTitle(), message.getMessage(), confirmation, url)
          .show(ft, "dialog");
    }
  }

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
