/*
 * Backs a list of users, each row showing an avatar, a username and a follow button. setUsers and
 * clear replace the backing list and notify the view, and getView binds a row, loading the avatar
 * asynchronously and wiring the follow button. When a follow state changes, the adapter updates
 * its own copy of that user so that rebinding shows the new state. It then forwards the change to
 * the optional listener.
 */
package com.brilemex.pictoreo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.pictoreo.FollowButton.FollowingChangedListener;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.model.Medias.PhotoLoaderListener;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserAdapter extends BaseAdapter {
  private static final String TAG = "UserAdapter";

  /**
   * Starts as the immutable empty list; setUsers installs a mutable copy, which the follow
   * listener edits in place.
   */
  private List<User>  mUsers = Collections.emptyList();
  final private Context mContext;
  private FollowingChangedListener mFollowingChangedListener;

  public UserAdapter(Context context) {
    mContext = context;
  }

  public void setOnFollowingChangedListener(FollowingChangedListener listener) {
    mFollowingChangedListener = listener;
  }

  public void clear() {
    mUsers = Collections.emptyList();
    notifyDataSetChanged();
  }

  public void setUsers(List<User> users) {
    if (users != null) {
      // Copied so that later changes by the caller don't alter the rows, and so that set() works
      // on the list.
      mUsers = new ArrayList<User>(users);
    } else {
      mUsers = Collections.emptyList();
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mUsers.size();
  }

  @Override
  public Object getItem(int position) {
    return mUsers.get(position);
  }

  @Override
  public boolean hasStableIds() {
    // Ids are user ids, so rows keep their identity across setUsers calls as long as user ids are
    // unique.
    return true;
  }

  @Override
  public long getItemId(int position) {
    return mUsers.get(position).getId();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final User user = mUsers.get(position);

    // Try to reuse view
    final View view;
    if (convertView != null) {
      // Bound again even when it already shows this user: its follow listener holds the position.
      view = convertView;
    } else {
      LayoutInflater vi = (LayoutInflater) mContext
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = vi.inflate(R.layout.user_list_item,
              parent, false);
    }

    final ImageView photo = (ImageView) view.findViewById(R.id.photo);
    final TextView name = (TextView) view.findViewById(R.id.name);
    FollowButton followButton =
            (FollowButton) view.findViewById(R.id.follow_button);
    // A recycled view may have had its follow button hidden for the signed-in user's row, so
    // visibility is reset before binding.
    photo.setVisibility(View.VISIBLE);
    name.setVisibility(View.VISIBLE);
    followButton.setVisibility(View.VISIBLE);
    // The tag records which user the view now shows; the avatar callback compares against it.
    view.setTag(user.getId());

    Logger.d(TAG, "Loading user id " + user.getId() + " - " + user.getUsername());

    // Placeholder shown until the avatar arrives, so a recycled row never shows the previous
    // user's picture.
    photo.setImageResource(R.drawable.empty_user_image);
    photo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mContext.startActivity(Intents.getProfileDialogIntent(mContext, user.getId()));
      }
    });

    String url = user.getAvatarUrl();
    if (url != null && url.length() > 0) {
      Medias.loadImageAsync(user.getAvatarUrl(), photo.getMeasuredWidth(), photo.getMeasuredHeight(),
        new PhotoLoaderListener() {
          @Override public void onPhotoLoaded(String imageUrl, Bitmap bitmap) {
            // The load finishes later; if the view was rebound meanwhile, the tag differs and the
            // bitmap is dropped. E.g. a row that requested user 3's avatar and was then reused for
            // user 7 holds tag 7, and 7 ≠ 3, so nothing is set.
            Integer savedUserId = (Integer) view.getTag();
            if (user.getId() == savedUserId) {
              Logger.d(TAG, "Setting image for user id " + user.getId());
              photo.setImageBitmap(bitmap);
            } else {
              Logger.d(TAG, "Not setting user avatar. View has been converted!");
            }
          }

          @Override public void onError() {
          }
        },
        true);
    }
    name.setText(user.getUsername());
    if (!Users.isSelf(user)) {
      followButton.setUserId(user.getId());
      followButton.setShowText(false);
      followButton.setFollowing(user.getFollowed());
      followButton.setFollowingChangedListener(new FollowingChangedListener() {
        @Override
        public void onFollowingChanged(int userId, boolean following) {
          // Replaces the entry with a copy whose followed flag matches the button, because the
          // User message is immutable; position is the one captured when this row was bound.
          mUsers.set(position, User.newBuilder(user).setFollowed(following).build());
          if (mFollowingChangedListener != null) {
            mFollowingChangedListener.onFollowingChanged(userId, following);
          }
        }
      });
    } else {
      // The signed-in user's own row gets no follow button.
      followButton.setVisibility(View.GONE);
    }

    return view;
  }
}
