/*
 * Shows a frameless menu of actions on one media item: report abuse, delete, follow the owner and
 * view the owner's profile. newInstance packs the media id, owner id, follow flag and username
 * into the arguments; onCreateView reads them back and shows or hides each entry depending on
 * whether the owner is the current user and, for follow, whether they are already followed. Each
 * entry tells the optional OnOptionClickedListener which option was chosen, and report, delete and
 * follow call into Network with listeners that toast the outcome.
 */
package com.brilemex.pictoreo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.pictoreo.db.MediaTable;
import com.brilemex.pictoreo.db.UserTable;
import com.brilemex.pictoreo.model.Users;

public class PictoreoDialogOptionsFragment extends DialogFragment {
  /**
   * Values passed to OnOptionClickedListener, one per menu entry.
   */
  public enum Option {
    ReportAbuse,
    Delete,
    Follow,
    ViewProfile
  }

  public interface OnOptionClickedListener {
    public void onOptionClicked(Option option);
  }

  /**
   * Optional; each entry checks for null before calling it.
   */
  private OnOptionClickedListener mOnOptionClickedListener = null;

  public void setOnOptionClickedListener(OnOptionClickedListener listener) {
    mOnOptionClickedListener = listener;
  }

  /**
   * username may be null or empty; onCreateView then uses generic labels.
   */
  public static PictoreoDialogOptionsFragment newInstance(final long mediaId, 
      final int ownerUserId, boolean followedByMe, String username) {
    PictoreoDialogOptionsFragment f = new PictoreoDialogOptionsFragment();

    // Supply in args.
    Bundle args = new Bundle();
    args.putLong("mediaId", mediaId);
    args.putInt("ownerUserId", ownerUserId);
    args.putBoolean("followedByMe", followedByMe);
    args.putString("username", username);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
    // This menu can be dismissed by back or an outside tap.
    setCancelable(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Keys must match those written by newInstance; a missing key reads as 0, 0L, false or null.
    final int userId = getArguments().getInt("ownerUserId");
    final long mediaId = getArguments().getLong("mediaId");
    final boolean followedByMe = getArguments().getBoolean("followedByMe");
    final String username= getArguments().getString("username");

    View view = inflater.inflate(R.layout.pictoreo_options_dialog, container, false);

    // Captured once so the nested alert, network and toast callbacks all use the same activity.
    final Activity activity = getActivity();

    // Report Abuse
    View reportAbuse = view.findViewById(R.id.report_abuse);
    // Report is offered only for other users' media and delete only for the current user's, so
    // exactly one of the two is visible.
    if (Users.isSelf(userId)) {
      // Don't report abuse for our own photos
      reportAbuse.setVisibility(View.GONE);
    } else {
      reportAbuse.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Tapping opens an OK/Cancel confirmation; the abuse report is sent only on OK, after
          // which this menu dismisses.
          AlertDialog alert = new AlertDialog.Builder(activity).create();
          alert.setCanceledOnTouchOutside(true);
          alert.setTitle(R.string.report_abuse);
          alert.setMessage(getString(R.string.confirm_report_abuse));
          alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Network.createMediaAbuse(new Network.ResponseListener() {
                @Override
                public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
                  // The toast goes to the captured activity, since this menu has already been
                  // dismissed by the time the response arrives.
                  Toast.makeText(activity, R.string.report_abuse_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String message) {
                  // Report, delete and follow all show the same communication-error toast on
                  // failure.
                  Toast.makeText(activity, R.string.toast_communication_error, Toast.LENGTH_LONG).show();
                }

                @Override
                public Intent getData() {
                  return null;
                }

                @Override
                public Context getContext() {
                  return null;
                }
              }, mediaId);
              dismiss();
            }
          });
          alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dismiss();
            }
          });
          alert.show();

          // The listener fires as soon as the confirmation is shown, before the user has answered
          // it.
          if (mOnOptionClickedListener != null) {
            mOnOptionClickedListener.onOptionClicked(Option.ReportAbuse);
          }
        }
      });
    }

    // Delete
    View delete = view.findViewById(R.id.delete);
    if (Users.isSelf(userId)) {
      delete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AlertDialog alert = new AlertDialog.Builder(activity).create();
          alert.setCanceledOnTouchOutside(true);
          alert.setTitle(R.string.delete);
          alert.setMessage(getString(R.string.confirm_delete));
          alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The row is removed from the local table before the server call, and the menu is
              // dismissed and the host finished right away without waiting for the response.
              MediaTable.removeMedia(mediaId);
              Network.deleteMedia(new Network.ResponseListener() {
                @Override
                public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
                  // Runs only on server success; on failure the local row stays removed and the
                  // count is unchanged.
                  UserTable.decrementMediaCount();
                  Toast.makeText(activity, R.string.delete_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String message) {
                  Toast.makeText(activity, R.string.toast_communication_error, Toast.LENGTH_LONG).show();
                }

                @Override
                public Intent getData() {
                  return null;
                }

                @Override
                public Context getContext() {
                  return null;
                }
              }, mediaId);
              dismiss();

              // Take user back to time line
              activity.setResult(Activity.RESULT_OK, Intents.getMediaDeletedIntent(mediaId));
              activity.finish();
            }
          });
          alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dismiss();
            }
          });
          alert.show();

          if (mOnOptionClickedListener != null) {
            // As with report, fired when the confirmation appears rather than when it is
            // confirmed.
            mOnOptionClickedListener.onOptionClicked(Option.Delete);
          }
        }
      });
    } else {
      // If it's not our mediaId, don't show the delete option
      delete.setVisibility(View.GONE);
    }

    // Follow
    View follow = view.findViewById(R.id.follow);
    // With no username, the follow entry falls back to its generic label.
    if (username != null && username.length() > 0) {
      TextView followText = (TextView) follow.findViewById(R.id.follow_text);
      followText.setText(getString(R.string.follow_user, username));
    } else {
      TextView followText = (TextView) follow.findViewById(R.id.follow_text);
      followText.setText(getString(R.string.profile));
    }
    if (Users.isSelf(userId) || followedByMe) {
      // If it's our own photo, or we follow, then we can't follow
      follow.setVisibility(View.GONE);
    } else {
      follow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The follow request goes out without confirmation and the menu closes at once; the self
          // following count rises only when the server responds, and an error only toasts.
          Network.createFollow(new Network.ResponseListener() {
            @Override
            public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
              // Update our own following count
              UserTable.incrementSelfFollowingCount();
            }

            @Override
            public void onError(String message) {
              Toast.makeText(activity, R.string.toast_communication_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public Context getContext() {
              return null;
            }

            @Override
            public Intent getData() {
              return null;
            }

          }, userId);
          dismiss();

          if (mOnOptionClickedListener != null) {
            mOnOptionClickedListener.onOptionClicked(Option.Follow);
          }
        }
      });
    }

    // View Profile
    View viewProfile = view.findViewById(R.id.view_profile);
    TextView viewProfileText = (TextView) viewProfile.findViewById(R.id.view_profile_text);
    // With no username, the entry keeps its generic label too.
    if (username != null && username.length() > 0) {
      viewProfileText.setText(getString(R.string.profile_of, username));
    }
    if (Users.isSelf(userId)) {
      // Don't show view profile for our own profile
      viewProfile.setVisibility(View.GONE);
    } else {
      viewProfile.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the profile dialog for the owner id, then closes the menu.
          startActivity(Intents.getProfileDialogIntent(getActivity(), userId));
          dismiss();

          if (mOnOptionClickedListener != null) {
            mOnOptionClickedListener.onOptionClicked(Option.ViewProfile);
          }
        }
      });
    }

    return view;
  }
}
