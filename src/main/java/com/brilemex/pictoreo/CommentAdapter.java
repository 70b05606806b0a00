/*
 * Binds a cursor of comments into list rows, each showing a username, the comment text, a relative
 * time, a reply button and an avatar. Column indexes are looked up once from the constructor's
 * cursor and reused for every row, so later cursors must keep those column positions. newView
 * inflates a row and caches its child views in a ViewHolder tag, and both newView and bindView
 * fill the row through updateView. The reply button passes the row's username to the listener set
 * by setOnReplyClickListener, and tapping the avatar opens a profile dialog for the row's user.
 */
package com.brilemex.pictoreo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.pictoreo.model.Medias;

public class CommentAdapter extends CursorAdapter {

  private int mUsernameIndex;
  private int mAvatarUrlIndex;
  private OnReplyClickedListener mOnReplyClickedListener;

  private int mCommentIndex;
  private int mTimestampIndex;
  private int mUserIdIndex;

  /**
   * getColumnIndex gives -1 for a missing column; a null cursor leaves the indexes unchanged.
   */
  private void updateColumnIndexes(Cursor c) {
    if (c != null) {
      this.mUsernameIndex = c.getColumnIndex("username");
      this.mAvatarUrlIndex = c.getColumnIndex("avatar_url");
      this.mCommentIndex = c.getColumnIndex("comment");
      this.mTimestampIndex = c.getColumnIndex("creation_time");
      this.mUserIdIndex = c.getColumnIndex("user_id");
    }
  }

  public void setOnReplyClickListener(OnReplyClickedListener listener) {
    this.mOnReplyClickedListener = listener;
  }

  public CommentAdapter(Context context, Cursor c) {
    super(context, c, 0);
    updateColumnIndexes(c);
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Reports that rows aren't all enabled, so the list won't treat every item as selectable.
    return false;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    updateView(view, context, cursor);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View commentLayout = inflater.inflate(R.layout.comment_list_item,
        parent, false);

    ViewHolder holder = new ViewHolder();
    holder.usernameView = (TextView) commentLayout.findViewById(R.id.username);
    holder.commentView = (TextView) commentLayout.findViewById(R.id.comment);
    holder.timestampView = (TextView) commentLayout.findViewById(R.id.timestamp);
    holder.replyButton = commentLayout.findViewById(R.id.reply_button);
    holder.userAvatarView = (ImageView) commentLayout.findViewById(R.id.avatar);

    commentLayout.setTag(holder);
    // The new row is filled at once, so a view returned here is already bound to the current row.
    return updateView(commentLayout, context, cursor);
  }

  private View updateView(View view, final Context context, Cursor cursor) {
    final ViewHolder holder = (ViewHolder) view.getTag();
    // The user id decides whether the user parts of a reused row have to be redone.
    final int userId = cursor.getInt(mUserIdIndex);
    // Comment text and time differ per row even for the same user
    holder.commentView.setText(cursor.getString(mCommentIndex));
    holder.timestampView.setText(Utility.timestampToString(context,
        cursor.getInt(mTimestampIndex)));
    // The username, reply and avatar handlers and the avatar image are redone only when the row's
    // user changes. A view recycled for another comment by the same user keeps its loaded avatar,
    // and no new load starts.
    if (holder.userId != userId) {
      holder.userId = userId;

      final String username = cursor.getString(mUsernameIndex);
      holder.usernameView.setText(username);
      // The listener captures this row's username, which is why it is replaced whenever the user
      // changes.
      holder.replyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (CommentAdapter.this.mOnReplyClickedListener != null) {
            CommentAdapter.this.mOnReplyClickedListener
                .onReplyClicked(username);
          }
        }
      });

      String avatarUrl = cursor.getString(mAvatarUrlIndex);
      // The placeholder is set first, so a recycled view doesn't show the previous user's avatar
      // while the new one loads or when there is no URL.
      holder.userAvatarView.setImageResource(R.drawable.empty_user_image);
      holder.userAvatarView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          context.startActivity(
              Intents.getProfileDialogIntent(context, userId));
        }
      });
      if (avatarUrl != null && avatarUrl.length() > 0) {
        Medias.loadImageAsync(avatarUrl,
            holder.userAvatarView.getMeasuredWidth(),
            holder.userAvatarView.getMeasuredHeight(),
            new Medias.PhotoLoaderListener() {
              @Override
              public void onPhotoLoaded(String url, Bitmap photo) {
                // A late load for a view since rebound to another user is dropped.
                if (holder.userId == userId) {
                  holder.userAvatarView.setImageBitmap(photo);
                }
              }

              @Override
              public void onError() {
              }
            }, true);
      }
    }
    return view;
  }

  public interface OnReplyClickedListener {
    void onReplyClicked(String username);
  }

  /**
   * Caches a row's child views and the user id they were last bound to; updateView and the avatar
   * callback compare against that id.
   */
  static class ViewHolder {
    public int userId;
    public TextView usernameView;
    public TextView commentView;
    public TextView timestampView;
    public View replyButton;
    public ImageView userAvatarView;
  }
}
