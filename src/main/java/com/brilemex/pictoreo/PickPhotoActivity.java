/*
 * Lets the caller get a photo from the camera, the gallery, or a chooser offering both, optionally
 * cropped to a square size, and returns its file path under the extra
 * pick_photo_result_photo_path. onCreate reads the request from the intent, settles the output
 * path, then opens the chooser or a picker. takePhoto and pickGalleryPhoto set mPickStarted before
 * launching, so a recreated activity only waits for the result. onActivityResult sends a camera
 * shot either straight back or through doCropTakenPhoto, whose crop, like a gallery pick, lands in
 * mPhotoPath.
 */
package com.brilemex.pictoreo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Medias;

import java.io.File;

public class PickPhotoActivity extends ImpressionsActivity {
  private static final String TAG = "PickPhotoActivity";

  /**
   * Used as the crop size when the intent carries no pick_photo_crop_size extra.
   */
  private static final int DEFAULT_CROP_SIZE = 256;

  /**
   * Request codes tell onActivityResult which step returned: camera shot, gallery pick, or crop of
   * the camera shot.
   */
  private static final int REQUEST_CODE_PICK_FROM_CAMERA = 1;
  private static final int REQUEST_CODE_PICK_FROM_GALLERY = 2;
  private static final int REQUEST_CODE_CROP_IMAGE = 3;

  private File mPhotoFile;
  private Uri mPhotoUri;
  private String mPhotoPath;
  /**
   * Raw camera output, kept apart from mPhotoPath so a crop can read this file and write into that
   * one.
   */
  private String mTakenPhotoPath;
  private boolean mAllowCrop;
  private int mCropSize;
  /**
   * Set once a picker is launched and saved with the instance state, so recreation does not launch
   * a second one.
   */
  private boolean mPickStarted;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    boolean fromCamera = intent.getBooleanExtra("pick_photo_from_camera", false);
    boolean fromGalley = intent.getBooleanExtra("pick_photo_from_galley", false);
    mAllowCrop = intent.getBooleanExtra("pick_photo_allow_crop", false);
    mCropSize = intent.getIntExtra("pick_photo_crop_size", DEFAULT_CROP_SIZE);
    mPhotoPath = intent.getStringExtra("pick_photo_result_photo_path");
    // A recreated activity keeps its paths and waits for the picker it had started.
    if (savedInstanceState != null && savedInstanceState.getBoolean("pick_photo_started")) {
      mPickStarted = true;
      mPhotoPath = savedInstanceState.getString("pick_photo_result_photo_path");
      mTakenPhotoPath = savedInstanceState.getString("pick_photo_taken_photo_path");
    }
    // With no path from the caller, a fresh temp image file becomes the result path.
    if (mPhotoPath == null) {
      mPhotoFile = Medias.getTempImageFile();
      mPhotoPath = mPhotoFile.getAbsolutePath();
    }
    Logger.d(TAG, "Saving photo as " + mPhotoPath);
    mPhotoFile = new File(mPhotoPath);
    mPhotoUri = Uri.fromFile(mPhotoFile);
    // Skips the chooser and pickers; the earlier launch still delivers its result to
    // onActivityResult.
    if (mPickStarted) {
      return;
    }
    if (fromCamera && fromGalley) {
      String[] items = new String[] { getString(R.string.pick_photo_from_camera),
          getString(R.string.pick_photo_from_gallery) };
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
          android.R.layout.select_dialog_item, items);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.pick_photo_dialog_title));
      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          // Item 0 is the camera entry, matching the order of the items array above.
          if (item == 0) {
            takePhoto();
          } else {
            pickGalleryPhoto();
          }
        }
      });
      // Backing out of the chooser ends the activity as cancelled, since no picker will report
      // back.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          setResult(Activity.RESULT_CANCELED);
          finish();
        }
      });
      builder.create().show();
    }
    else if (fromCamera) {
      takePhoto();
    }
    else {
      pickGalleryPhoto();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("pick_photo_started", mPickStarted);
    outState.putString("pick_photo_result_photo_path", mPhotoPath);
    outState.putString("pick_photo_taken_photo_path", mTakenPhotoPath);
  }

  /**
   * All three impression-name hooks return null for this activity.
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

  private void takePhoto() {
    final File photoFile = Medias.getTempImageFile();
    mTakenPhotoPath = photoFile.getAbsolutePath();
    mPickStarted = true;
    startActivityForResult(Intents.getTakePhotoIntent(Uri.fromFile(photoFile)),
        REQUEST_CODE_PICK_FROM_CAMERA);
  }

  /**
   * The gallery intent is given mPhotoUri plus the crop settings, so its result, cropped or not,
   * is expected at mPhotoPath.
   */
  private void pickGalleryPhoto() {
    mPickStarted = true;
    startActivityForResult(Intents.getGalleryPhotoIntent(this, mPhotoUri,
        mAllowCrop, mCropSize),
            REQUEST_CODE_PICK_FROM_GALLERY);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    // Any non-OK result, including a cancelled crop after a successful shot, cancels the whole
    // pick.
    if (resultCode != Activity.RESULT_OK) {
      setResult(Activity.RESULT_CANCELED);
      finish();
      return;
    }

    switch (requestCode) {
      case REQUEST_CODE_PICK_FROM_CAMERA:
        if (mAllowCrop) {
          doCropTakenPhoto();
        } else {
          // Without cropping, the photo is the file the camera wrote.
          setResult(RESULT_OK, new Intent().putExtra("pick_photo_result_photo_path", mTakenPhotoPath));
          finish();
        }
        break;

      // Both steps write into mPhotoPath, so the returned path is the same for either.
      case REQUEST_CODE_PICK_FROM_GALLERY:
      case REQUEST_CODE_CROP_IMAGE:
        setResult(RESULT_OK, new Intent().putExtra("pick_photo_result_photo_path", mPhotoPath));
        finish();
        break;

      default:
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
  }

  /**
   * The media scanner is first asked to index the camera file, with a null MIME type so it goes by
   * the file extension, and no callback; the crop then reads mTakenPhotoPath and writes output of
   * mCropSize into mPhotoPath.
   */
  private void doCropTakenPhoto() {
    MediaScannerConnection.scanFile(PickPhotoActivity.this,
        new String[] { mTakenPhotoPath }, new String[] { null }, null);
    startActivityForResult(Intents.getCropImageIntent(mTakenPhotoPath, mPhotoPath, mCropSize),
        REQUEST_CODE_CROP_IMAGE);
  }

}
