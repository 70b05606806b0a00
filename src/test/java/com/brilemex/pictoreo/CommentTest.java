/*
 * Robolectric tests of CommentActivity and CommentAdapter. submit builds the comment screen from
 * an intent, types the text and presses submit. The first test starts from the lightbox and feeds
 * the result back. It then follows the stored comment from a negative local id to the id the
 * server gives it, and checks the drawer row and its reply button. The other tests check the
 * minimum-length rule with and without an @mention prefix, and check that an avatar that arrives
 * late does not land on a row already rebound to another user.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.pictoreo.db.MediaCommentTable;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.MediaComment;
import com.brilemex.pictoreo.proto.Network.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Comments and replies (job 7): CommentActivity as the lightbox opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
  /** Types the text into the comment screen the intent opens and presses submit. */
  private static Activity submit(Intent intent, String text) {
    // setup() brings the activity to resumed, so its views can be found and clicked.
    Activity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
    ((EditText) comment.findViewById(R.id.comment)).setText(text);
    comment.findViewById(R.id.submit_button).performClick();
    // The activity is returned whether or not it accepted the text, so callers can check the
    // toast, the result or isFinishing.
    return comment;
  }

  @Test
  public void commentReachesServerAndTakesItsId() throws Exception {
    User me = signUp(TestSupport.newName("cm"));
    final Media media = LightboxTest.post("talk about me");
    Activity lightbox = LightboxTest.open(media);

    lightbox.findViewById(R.id.comment_button).performClick();
    // The comment button starts CommentActivity for a result; that intent is replayed into a real
    // CommentActivity.
    Intent request = shadowOf(lightbox).getNextStartedActivityForResult().intent;
    Activity comment = submit(request, "nice one");
    assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
    // The lightbox stores and sends the comment only when this result is fed back to it.
    shadowOf(lightbox).receiveResult(request, Activity.RESULT_OK, shadowOf(comment).getResultIntent());
    // Stored at once under a temporary id, then the server's id replaces it.
    assertTrue(localCommentId(media.getId()) < 0);

    final MediaComment[] sent = new MediaComment[1];
    // The loop keeps the last server comment for this media, and waiting ends only when the local
    // row has taken that comment's id.
    waitFor(() -> {
      synchronized (server()) {
        for (MediaComment c : server().comments) {
          if (c.getMediaId() == media.getId()) {
            sent[0] = c;
          }
        }
      }
      return sent[0] != null && localCommentId(media.getId()) == sent[0].getId();
    });
    assertEquals("nice one", sent[0].getText());
    assertEquals(me.getId(), sent[0].getUserId());

    // The comment shows in the drawer; its reply opens the comment screen for @username.
    ListView list = (ListView) lightbox.findViewById(android.R.id.list);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("nice one", ((TextView) row.findViewById(R.id.comment)).getText().toString());
    // The drawer opened for the comment stops below the Comment / Share / More bar.
    SocialTest.idle(300);
    // getLocationInWindow fills {x, y}, so index 1 is the drawer's top edge, compared with the
    // bottom of the options bar.
    int[] drawerTop = new int[2];
    ((View) list.getParent()).getLocationInWindow(drawerTop);
    assertTrue(drawerTop[1] >= lightbox.findViewById(R.id.options).getBottom());
    row.findViewById(R.id.reply_button).performClick();
    Intent reply = shadowOf(lightbox).getNextStartedActivityForResult().intent;
    assertEquals(CommentActivity.class.getName(), reply.getComponent().getClassName());
    // The reply intent carries the commenter's username as EXTRA_AT_MENTION, which the next test
    // shows turning into the "@name " prefix.
    assertEquals(me.getUsername(), reply.getStringExtra(Intents.EXTRA_AT_MENTION));
  }

  @Test
  public void tooShortCommentIsRefused() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The expected refusal text, formatted with 2 as the minimum length.
    String tooShort = app.getString(R.string.toast_comment_is_too_short, 2);
    // Only one non-space character, so the comment is refused.
    Activity comment = submit(Intents.getCommentIntent(app, null), " a ");
    assertEquals(tooShort, ShadowToast.getTextOfLatestToast());
    // A refused comment keeps the screen open.
    assertFalse(comment.isFinishing());

    // A reply starts with "@bob " and needs two more characters besides it.
    ShadowToast.reset();
    comment = Robolectric.buildActivity(CommentActivity.class, Intents.getCommentIntent(app, "bob"))
        .setup().get();
    EditText text = (EditText) comment.findViewById(R.id.comment);
    assertEquals("@bob ", text.getText().toString());
    // "@bob x" has one character beyond the prefix, which is refused.
    text.append("x");
    comment.findViewById(R.id.submit_button).performClick();
    assertEquals(tooShort, ShadowToast.getTextOfLatestToast());
    // "@bob xy" has two, so it is accepted, and the result holds the full text, prefix included,
    // under "media_comment".
    text.append("y");
    comment.findViewById(R.id.submit_button).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
    assertEquals("@bob xy", shadowOf(comment).getResultIntent().getStringExtra("media_comment"));
  }

  @Test
  public void aLateAvatarStaysOffARowReusedForAnotherUser() throws Exception {
    signUp(TestSupport.newName("av"));
    File image = File.createTempFile("avatar", ".jpg");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    // The uploaded three-byte file gives ann a real avatar URL to fetch, while ben's is empty.
    String url = Utility.uploadFileToStorage(image);
    MatrixCursor comments = new MatrixCursor(
        new String[] {"_id", "username", "avatar_url", "comment", "creation_time", "user_id"});
    comments.addRow(new Object[] {1, "ann", url, "first", 0, 1});
    comments.addRow(new Object[] {2, "ben", "", "second", 0, 2});
    Context app = RuntimeEnvironment.getApplication();
    CommentAdapter adapter = new CommentAdapter(app, comments);
    ListView list = new ListView(app);
    View row;
    // Ann's avatar is still on its way when her row is reused for ben.
    synchronized (server()) {
      // Both rows are bound while the server's lock is held, so ann's avatar request cannot finish
      // before her row is reused for ben.
      row = adapter.getView(0, null, list);
      // Passing ann's row back as the convert view rebinds that same view for ben.
      adapter.getView(1, row, list);
    }
    ImageView avatar = row.findViewById(R.id.avatar);
    // The drawable ben's binding left is the reference for the final check.
    Drawable placeholder = avatar.getDrawable();
    boolean[] loaded = {false};
    // Waiting for another load of the same URL to report the photo gives the delayed avatar time
    // to arrive before the row is checked.
    Medias.loadImageAsync(url, 0, 0, new Medias.PhotoLoaderListener() {
      @Override public void onPhotoLoaded(String loadedUrl, Bitmap photo) { loaded[0] = true; }
      @Override public void onError() {}
    }, true);
    waitFor(() -> loaded[0]);
    // The row must still show ben's drawable, not ann's late avatar.
    assertSame(placeholder, avatar.getDrawable());
  }

  private static long localCommentId(long mediaId) {
    try (Cursor c = MediaCommentTable.getComments(PictoreoApplication.getDb(), mediaId)) {
      // Returns 0 when the media has no local comment, so the negative temporary id and the
      // server's id can each be told apart from "no row yet".
      return c.moveToFirst() ? c.getLong(MediaCommentTable.COLUMN_ID_INDEX) : 0;
    }
  }
}
