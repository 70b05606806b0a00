/*
 * Robolectric tests of profile screens, run in NATIVE graphics mode so Bitmap.compress runs real
 * graphics code. One test checks that another user's profile grid lists only that user's media.
 * Another sets one's own avatar through PickPhotoActivity, first while the upload is refused and
 * then for real. A third test recreates the photo picker while the camera is open. pickAvatar
 * drives home, picker and gallery in order and hands each result back by hand. MediaScanner is
 * registered under MediaStore.AUTHORITY so the framework's scan call returns the photo file's Uri.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.SocialTest.count;
import static com.brilemex.pictoreo.SocialTest.idle;
import static com.brilemex.pictoreo.SocialTest.openProfile;
import static com.brilemex.pictoreo.SocialTest.openSocialTab;
import static com.brilemex.pictoreo.SocialTest.search;
import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.User;
import com.brilemex.pictoreo.widget.MediaGridItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Profiles: another user's media grid, and setting one's own avatar, in the start's graphics mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
  @Test
  public void otherProfileShowsTheirMediaOnly() throws Exception {
    User bob = signUp(newName("bob"));
    // Bob's media is created while bob is signed in. The next signUp switches to a new user, whose
    // own media must not show in bob's grid.
    long bobMedia = Network.createMediaSync(CreateMediaRequest.newBuilder().setDescription("bob's"))
        .getResponse(0).getCreateMedia().getMedia().getId();
    signUp(newName("me"));
    Network.createMediaSync(CreateMediaRequest.newBuilder().setDescription("mine"));
    HomeActivity home = openSocialTab();
    ProfileActivity profile = openProfile(home, search(home, bob), bob.getUsername());

    // The grid shows what the server's stream gives, a moment after it arrives.
    waitFor(() -> {
      // Each poll moves the clock 300 ms, so the grid's delayed update can happen between checks.
      idle(300);
      return !mediaIds(profile.findViewById(R.id.media_grid)).isEmpty();
    });
    assertEquals(List.of(bobMedia), mediaIds(profile.findViewById(R.id.media_grid)));
    // The pictoreos count shows bob's single media.
    assertEquals("1", count(profile, R.id.pictoreos_button));
  }

  @Test
  public void avatarUploadFailsWithToastThenSetsAvatarUrl() throws Exception {
    User me = signUp(newName("me"));
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    home.findViewById(R.id.profile_button).performClick();
    idle(0);
    // One's own profile: settings instead of follow, and the help overlay until it is tapped.
    assertEquals(View.VISIBLE, home.findViewById(R.id.settings_button).getVisibility());
    assertEquals(View.GONE, home.findViewById(R.id.follow_button).getVisibility());
    assertEquals(View.VISIBLE, home.findViewById(R.id.help_overlay).getVisibility());
    home.findViewById(R.id.help_overlay).performClick();
    assertEquals(View.GONE, home.findViewById(R.id.help_overlay).getVisibility());

    // While "upload" is refused, picking an avatar ends in the error toast, and the server's
    // avatar url stays "". The finally block lifts the refusal.
    server().refuse.add("upload");
    try {
      pickAvatar(home);
      waitFor(() -> home.getString(R.string.toast_error_uploading_avatar)
          .equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      server().refuse.remove("upload");
    }
    synchronized (server()) {
      assertEquals("", server().users.get(me.getId()).getAvatarUrl());
    }

    // Moves the clock 1.1 s before the second tap on the avatar.
    idle(1100);
    File photo = pickAvatar(home);
    waitFor(() -> {
      synchronized (server()) {
        return !server().users.get(me.getId()).getAvatarUrl().isEmpty();
      }
    });
    synchronized (server()) {
      String url = server().users.get(me.getId()).getAvatarUrl();
      // The stored file's key is the last path segment of the avatar url, so a url ending in "/x"
      // is stored under "x".
      byte[] stored = server().files.get(url.substring(url.lastIndexOf('/') + 1));
      // The uploaded bytes must be exactly the JPEG that the gallery step wrote.
      assertArrayEquals(Files.readAllBytes(photo.toPath()), stored);
    }
  }

  /** The media provider, which the framework asks to scan the camera's file before the camera starts. */
  public static class MediaScanner extends ContentProvider {
    @Override
    public Bundle call(String method, String path, Bundle extras) {
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
      return out;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void cameraPhotoWithoutCropComesBackThoughTheScreenIsRecreated() throws Exception {
    // Registering the provider under MediaStore.AUTHORITY makes the framework's call reach
    // MediaScanner.
    Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    ActivityController<PickPhotoActivity> controller = Robolectric.buildActivity(PickPhotoActivity.class,
        Intents.getPickPhotoIntent(RuntimeEnvironment.getApplication(), true, false, false, null)).setup();
    Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    photo.getParentFile().mkdirs();
    // Three bytes are enough here, because the test only checks the returned path and not the
    // image.
    Files.write(photo.toPath(), new byte[] {1, 2, 3});

    // Turned while the camera is open: the camera is not started again, and its photo comes back.
    controller.recreate();
    PickPhotoActivity picker = controller.get();
    // The recreated picker must not start the camera a second time.
    assertNull(shadowOf(picker).getNextStartedActivityForResult());
    // The camera's result reaches the recreated instance, which returns the photo's absolute path
    // under "pick_photo_result_photo_path".
    shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent());
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals(photo.getAbsolutePath(),
        shadowOf(picker).getResultIntent().getStringExtra("pick_photo_result_photo_path"));
  }

  /**
   * Taps one's own avatar and goes through PickPhotoActivity's gallery choice, where the gallery
   * writes the cropped photo to the file it is given; returns that file.
   */
  private static File pickAvatar(HomeActivity home) throws Exception {
    home.findViewById(R.id.avatar).performClick();
    Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
    PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick).setup().get();
    // Item 1 of the picker's alert list is the gallery choice.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
    // The gallery is asked for a 256-pixel-wide crop.
    assertEquals(256, gallery.getIntExtra("outputX", 0));
    File photo = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    photo.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // A 256 by 256 ARGB bitmap, compressed as JPEG at quality 90, is what the gallery would
      // write to the output file.
      Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent());
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    // The picker's result intent is handed to home by hand, which starts the avatar upload.
    shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    return photo;
  }

  /**
   * Collects the ids of every MediaGridItem below the view, depth first and in child order, so the
   * assertion can compare them as a list.
   */
  private static List<Long> mediaIds(View view) {
    List<Long> ids = new ArrayList<>();
    if (view instanceof MediaGridItem) {
      ids.add(((MediaGridItem) view).getMedia().getId());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ids.addAll(mediaIds(((ViewGroup) view).getChildAt(i)));
      }
    }
    return ids;
  }
}
