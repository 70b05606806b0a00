/*
 * Shows one media item as a video with the owner's details, like and seen counts, and a pull-up
 * drawer listing its comments. The media arrives through the "media" argument or saved state.
 * onCreate restarts three cursor loaders, and onLoadFinished routes each result into the cached
 * fields and views. The video file is downloaded as soon as the view is created. It is only
 * wrapped in a GL view once the host has also called onSelected, so whichever of the two happens
 * last starts playback. onUnselected tears playback down again. Likes, views and new comments
 * update mMedia and the local tables first and send the network request alongside.
 */
package com.brilemex.pictoreo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.pictoreo.CommentAdapter.OnReplyClickedListener;
import com.brilemex.pictoreo.Network.ResponseListener;
import com.brilemex.pictoreo.PictoreoDialogOptionsFragment.OnOptionClickedListener;
import com.brilemex.pictoreo.PictoreoDialogOptionsFragment.Option;
import com.brilemex.pictoreo.camera.Util;
import com.brilemex.pictoreo.db.MediaCommentTable;
import com.brilemex.pictoreo.db.MediaTable;
import com.brilemex.pictoreo.db.PictoreoProvider;
import com.brilemex.pictoreo.db.UserTable;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.model.Medias.PhotoLoaderListener;
import com.brilemex.pictoreo.model.Medias.VideoLoaderListener;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.opengl.PictoreoGLView;
import com.brilemex.pictoreo.opengl.PictoreoGLView.OpenGLInitListener;
import com.brilemex.pictoreo.opengl.PictoreoGLView.VideoPlayingStartListener;
import com.brilemex.pictoreo.opengl.PictoreoLib;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.MediaComment;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.widget.ContentDrawer;

import java.io.File;
import java.util.Random;

/**
 * A ListFragment whose list holds the comments. As the drawer's DraggableContent it is asked
 * through allowDraggingDown whether a downward drag may close the drawer.
 */
public class LightboxFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ContentDrawer.DraggableContent {

    private static final String TAG = "LightboxFragment";
    /**
     * Delay in milliseconds before a view is recorded. onUnselected, onPause and a repeated
     * onSelected all remove the pending runnable, so a page passed through in under three seconds
     * is never counted.
     */
    private static final long CREATE_SEEN_DELAY = 3000;
    private static final int REQUEST_CODE_COMMENT = 0;
    /**
     * loadVideo increments the counter before each download, and onError compares it with this
     * value. The first attempt makes the count 1, which is below 2, so the download retries
     * automatically. The second makes it 2, which reaches the limit and shows the manual retry
     * button.
     */
    private static final int MAX_MEDIA_DOWNLOAD_RETRY = 2;

    /**
     * The loader ids let onCreateLoader, onLoadFinished and onLoaderReset tell the three cursors
     * apart.
     */
    private static final int LOADER_USER_INFO_ID = 0;
    private static final int LOADER_COMMENTS_ID = 1;
    private static final int LOADER_MEDIA_ID = 2;

    private View mMainView;
    private ViewGroup mMediaContainer;
    private ContentDrawer mDrawer;
    private CommentAdapter mCommentAdapter;
    /**
     * Immutable message that is rebuilt through Media.newBuilder whenever a like, view or provider
     * reload changes it. The loaders, setupUi and the click handlers all dereference it, so it
     * must be set by onCreate.
     */
    private Media mMedia;
    private int mMediaOrientation = 0;
    /**
     * Local file of the downloaded video. It is null until a download finishes, and reset to null
     * after a file fails to open. It is kept across onUnselected, so a later selection reopens the
     * file without downloading again.
     */
    private String mVideoPath = null;
    /**
     * Handle returned by PictoreoLib.openVideo; -1 means no video is open. Every place that closes
     * the handle also resets it to -1, so it is not closed a second time.
     */
    private int mNativeVideoId = -1;
    private PictoreoGLView mVideoView;
    private View mLoadMediaView;
    private View mRetryLoadMediaView;
    private View mRetryLoadMediaButton;
    private ImageView mUserAvatarView;
    private TextView mUsernameView;
    private TextView mShareByView;
    private TextView mLikeCountView;
    private TextView mSeenCountView;
    private View mLoadCommentsView;
    /**
     * Set by onSelected and cleared by onUnselected. initVideoView refuses to build the player
     * while it is false.
     */
    private boolean mSelected = false;
    private GestureDetector mGestureDetector;
    private View mMenuOptions;
    private ImageView mLikeButton;
    private View mCommentButton;
    private View mShareButton;
    private View mMoreOptionsButton;
    /**
     * mUsername, mUserAvatar and mFollowedByMe are cached from the user loader, so setupUi can
     * refill recreated views. They also feed the share text and the options dialog.
     */
    private String mUsername = "";
    private Bitmap mUserAvatar = null;
    private boolean mFollowedByMe = false;
    private boolean mInFullScreenMode = false;
    /**
     * Elapsed-realtime timestamp taken in onSelected; the time-to-playback impression is measured
     * from it.
     */
    private long mSelectedStartTime = 0;
    /**
     * Every click handler passes its own key to shouldAcceptClick and acts only when it returns
     * true.
     */
    private ClickManager mClickManager = new ClickManager();
    /**
     * Bound to the main looper, so runnables posted from the video-start callback touch views on
     * the UI thread whatever thread invokes the callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Adds one to the local seen total, sends the view to the server with a null listener so the
     * reply is ignored, and refreshes the counters. It is posted with CREATE_SEEN_DELAY from
     * onSelected.
     */
    private Runnable mCreateSeenRunnable = new Runnable() {
        public void run() {
            if (mMedia != null) {
                mMedia = Media.newBuilder(mMedia)
                        .setSeenTotal(mMedia.getSeenTotal() + 1).build();
                Network.createMediaSeen(null, mMedia.getId());
                updateUi();
            }
        }
    };
    /**
     * Last rounded device orientation in degrees; it stays ORIENTATION_UNKNOWN until a real
     * reading arrives while a video view exists. Because -1 % 180 is -1 rather than 90, the
     * unknown value is treated as not rotated.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Number of download attempts since the last reset, compared with MAX_MEDIA_DOWNLOAD_RETRY. It
     * is set back to 0 by a successful open, by an exhausted retry cycle and by the manual retry
     * button.
     */
    private int mLoadVideoRetryCount = 0;
    private MyOrientationEventListener mOrientationListener;

    @Override
    public void onResume() {
        super.onResume();
        // Looks the views up again in the inflated layout and rewrites them from the cached fields
        // on every resume. Views found here are what the loader callbacks later update, and they
        // stay null until the first resume.
        setupUi(mMainView);
        // The listener is created once and then only enabled here and disabled in onPause.
        if (mOrientationListener == null) {
            mOrientationListener = new MyOrientationEventListener(getActivity());
        }
        mOrientationListener.enable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so a recreated fragment keeps the
        // counts it had updated locally.
        if (savedInstanceState != null) {
            // Restore media in case the app was reclaimed
            mMedia = (Media) savedInstanceState.getSerializable("media");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mMedia = (Media) args.getSerializable("media");
            }
        }

        // Make sure data is refreshed
        getLoaderManager().restartLoader(LOADER_USER_INFO_ID, null, this);
        // restartLoader discards any earlier loader, so each of the three queries runs afresh for
        // the current mMedia.
        getLoaderManager().restartLoader(LOADER_COMMENTS_ID, null, this);
        getLoaderManager().restartLoader(LOADER_MEDIA_ID, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "media" key that onCreate reads back.
        outState.putSerializable("media", mMedia);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_COMMENTS_ID: {
                Logger.i(TAG, "Loading comments media " + mMedia.getId());
                loader = new CursorLoader(getActivity(),
                        PictoreoProvider.getMediaCommentsUri(mMedia.getId()),
                        null, null, null, null);
                break;
            }
            case LOADER_USER_INFO_ID: {
                Logger.i(TAG, "Loading data for user " + mMedia.getOwnerUserId());
                loader = new CursorLoader(getActivity(),
                        PictoreoProvider.getUserUri(mMedia.getOwnerUserId()),
                        null, null, null, null);
                break;
            }
            case LOADER_MEDIA_ID: {
                Logger.i(TAG, "Loading media " + mMedia.getId());
                loader = new CursorLoader(getActivity(),
                        PictoreoProvider.getMediaUri(mMedia.getId()),
                        null, null, null, null);
                break;
            }

        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is only logged, and the views keep whatever they showed before.
        if (cursor == null) {
            Logger.e(TAG, "NULL Cursor");
        } else {
            switch (loader.getId()) {
                case LOADER_USER_INFO_ID: {
                    loadUserInfo(cursor);
                    break;
                }
                case LOADER_COMMENTS_ID: {
                    // The spinner may not have been found yet, because setupUi runs in onResume
                    // and a loader can finish before that.
                    if (mLoadCommentsView != null) {
                        mLoadCommentsView.setVisibility(View.GONE);
                    }
                    loadComments(cursor);
                    break;
                }
                case LOADER_MEDIA_ID: {
                    loadMedia(cursor);
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_COMMENTS_ID: {
                if (mCommentAdapter != null) {
                    mCommentAdapter.swapCursor(null);
                }
                break;
            }
        }
    }

    private void loadUserInfo(Cursor cursor) {
        // Only the first row is read; an empty cursor is logged and leaves the cached user fields
        // unchanged.
        if (cursor.moveToFirst()) {
            // The indexes depend on the column order of the user URI's projection (UserTable.COLUMNS).
            mUsername = cursor.getString(UserTable.COLUMN_USERNAME_INDEX);
            if (mUsernameView != null) {
                mUsernameView.setText(mUsername);
            }

            // The provider stores the flag as an integer; any nonzero value means the current user
            // follows the owner.
            mFollowedByMe = cursor.getInt(UserTable.COLUMN_FOLLOWED_BY_ME_INDEX) != 0;

            String url = cursor.getString(UserTable.COLUMN_AVATAR_URL_INDEX);
            // The image is requested at the avatar view's measured size. Both dimensions stay 0
            // when the view has not been found yet.
            int reqWidth = 0, reqHeight = 0;
            if (mUserAvatarView != null) {
                reqWidth = mUserAvatarView.getMeasuredWidth();
                reqHeight = mUserAvatarView.getMeasuredHeight();
            }
            Medias.loadImageAsync(url, reqWidth, reqHeight,
                    new PhotoLoaderListener() {

                        @Override
                        public void onPhotoLoaded(String filePath,
                                                  Bitmap photo) {
                            // Cached so setupUi can put the avatar back after the view is
                            // recreated.
                            mUserAvatar = photo;
                            if (mUserAvatarView != null) {
                                mUserAvatarView.setImageBitmap(mUserAvatar);
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    }, true);
        } else {
            Logger.e(TAG, "Couldn't load user info");
        }
    }

    private void loadComments(Cursor cursor) {
        // The first cursor builds the adapter, the footer and the list wiring; later cursors are
        // swapped into the existing adapter.
        if (mCommentAdapter == null) {
            mCommentAdapter = new CommentAdapter(getActivity(), cursor);
            mCommentAdapter
                    .setOnReplyClickListener(new OnReplyClickedListener() {
                        @Override
                        public void onReplyClicked(String atMentionUsername) {
                            // Replying opens the comment screen prefilled with the mention. The
                            // text comes back through onActivityResult under REQUEST_CODE_COMMENT.
                            LightboxFragment.this.startActivityForResult(
                                    Intents.getCommentIntent(getActivity(),
                                            atMentionUsername),
                                    REQUEST_CODE_COMMENT);
                        }
                    });

            // Invisible footer that adds blank space below the last comment
            FrameLayout frame = new FrameLayout(getActivity());
            // The height of 200 is in pixels, because layout params take raw pixels.
            frame.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, 200));
            frame.setVisibility(View.INVISIBLE);
            getListView().setFooterDividersEnabled(false);
            // The footer is added before setListAdapter, as older ListView versions require
            // footers to be added before the adapter is set.
            getListView().addFooterView(frame);
            getListView().setItemsCanFocus(false);
            setListAdapter(mCommentAdapter);
        } else {
            mCommentAdapter.swapCursor(cursor);
        }

        // Jumps to the last row; with five comments this selects position 4.
        setSelection(cursor.getCount() - 1);
    }

    private void loadMedia(Cursor cursor) {
        // Replacing mMedia with the provider row brings in like and seen values that other code
        // wrote through MediaTable.
        if (cursor != null && cursor.moveToFirst()) {
            mMedia = MediaTable.getMediaFromCursor(cursor);
            updateUi();
        }
    }

    private void updateUi() {
        // Every view is null-checked because this can run before setupUi has found the views, or
        // after resetOptionViews has dropped mLikeButton.
        if (mLikeCountView != null) {
            mLikeCountView.setText(String.valueOf(mMedia.getLikeTotal()));
        }

        if (mSeenCountView != null) {
            mSeenCountView.setText(String.valueOf(mMedia.getSeenTotal()));
        }
        if (mLikeButton != null) {
            mLikeButton.setImageResource(mMedia.getLiked()
                    ? R.drawable.ic_like_on : R.drawable.ic_like_off);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only inflated here; they are looked up in setupUi during onResume.
        mMainView = inflater.inflate(R.layout.lightbox_fragment, container, false);

        mGestureDetector = new GestureDetector(getActivity(), new GestureListener());

        // The download starts even when the page is not selected, so the file may already be on
        // disk when the user reaches it.
        loadVideo();

        return mMainView;
    }

    private void loadVideo() {
        // Shows the spinner and hides the retry panel for each attempt, automatic or manual.
        if (mLoadMediaView != null) {
            mLoadMediaView.setVisibility(View.VISIBLE);
        }
        if (mRetryLoadMediaView != null) {
            mRetryLoadMediaView.setVisibility(View.GONE);
        }

        Logger.d(TAG,
                "Loading video for media " + mMedia.getId() + ". Retry = " + mLoadVideoRetryCount);
        // Counting before the request means onError sees the number of attempts including the one
        // that just failed.
        mLoadVideoRetryCount++;
        Medias.loadVideo(Medias.getMediaUrl(mMedia, mMedia.getType()),
                mVideoLoadedListener);
    }

    private void setupUi(View view) {
        mDrawer = (ContentDrawer) view.findViewById(R.id.drawer);
        mDrawer.setDraggableContent(this);
        mMediaContainer = (ViewGroup) view.findViewById(R.id.media_container);
        mLoadMediaView = view.findViewById(R.id.load_media);
        mRetryLoadMediaView = view.findViewById(R.id.retry_load_media);
        mRetryLoadMediaButton = view.findViewById(R.id.retry_button);
        mRetryLoadMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the count gives the manual retry the same two automatic attempts as
                // the first load.
                if (mClickManager.shouldAcceptClick("retryLoadMedia")) {
                    if (mLoadMediaView != null) {
                        mLoadMediaView.setVisibility(View.VISIBLE);
                    }
                    if (mRetryLoadMediaView != null) {
                        mRetryLoadMediaView.setVisibility(View.GONE);
                    }
                    mLoadVideoRetryCount = 0;
                    loadVideo();
                }
            }
        });

        mUserAvatarView = (ImageView) view.findViewById(R.id.user_avatar);
        if (mUserAvatar != null) {
            mUserAvatarView.setImageBitmap(mUserAvatar);
        }
        // Tapping the avatar opens the owner's profile dialog.
        mUserAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickManager.shouldAcceptClick("viewProfile")) {
                    startActivity(Intents.getProfileDialogIntent(
                            getActivity(), mMedia.getOwnerUserId()));
                }
            }
        });
        mUsernameView = (TextView) view.findViewById(R.id.username);
        mUsernameView.setText(mUsername);
        mShareByView = (TextView) view.findViewById(R.id.shared_by);
        CharSequence sharedBy = getSharedByText();
        // A null or empty label hides the line completely.
        if (sharedBy == null || sharedBy.length() == 0) {
            mShareByView.setVisibility(View.GONE);
        } else {
            mShareByView.setVisibility(View.VISIBLE);
            mShareByView.setText(sharedBy);
        }
        mLikeCountView = (TextView) view.findViewById(R.id.like_count);
        // The counts come from mMedia as it stands now; the loaders and updateUi overwrite them
        // later.
        mLikeCountView.setText(String.valueOf(mMedia.getLikeTotal()));

        mSeenCountView = (TextView) view.findViewById(R.id.seen_count);
        mSeenCountView.setText(String.valueOf(mMedia.getSeenTotal()));

        mLoadCommentsView = view.findViewById(R.id.load_comments);

        TextView dateView = (TextView) view.findViewById(R.id.timestamp);
        dateView.setText(String.valueOf(Utility.timestampToString(
                getActivity(), mMedia.getCreationTime())));
        ((TextView) view.findViewById(R.id.description))
                .setText(mMedia.getDescription());
    }

    private CharSequence getSharedByText() {
        // A sharer takes priority over the private flag. With sharers 17 and 42 only user 17's
        // name is shown. A private media item with no sharers shows the private label, and
        // anything else returns null.
        String sharedBy = null;
        if (mMedia.getSharedByUserIdCount() > 0) {
            // If shared by several users, show the first one
            int sharedByUserId = mMedia.getSharedByUserId(0);
            String displayName = UserTable.getUsername(sharedByUserId);
            sharedBy = getString(R.string.shared_by, displayName);
        } else if (mMedia.getPrivateMedia()) {
            sharedBy = getString(R.string.private_media);
        }
        return sharedBy;
    }

    @Override
    public void onDestroyView() {
        // Closes the native video and detaches the GL view's callbacks, so they no longer run code
        // that references this fragment's released views.
        super.onDestroyView();

        if (mNativeVideoId != -1) {
            PictoreoLib.closeVideo(mNativeVideoId);
            mNativeVideoId = -1;
        }

        if (mVideoView != null) {
            mVideoView.setOnOpenGLInitListener(null);
            mVideoView.setOnVideoPlayingStartListener(null);
        }
    }

    /**
     * Receives the outcome of loadVideo. On success the path is stored, and playback starts only
     * if the fragment is still attached; otherwise onSelected starts it later from the stored
     * path.
     */
    private VideoLoaderListener mVideoLoadedListener = new VideoLoaderListener() {
        @Override
        public void onVideoLoaded(String url, String filePath) {
            mVideoPath = filePath;
            Logger.d(TAG, "Video loaded for media " + mMedia.getId());
            if (getActivity() != null) {
                initVideoView();
            }
        }

        @Override
        public void onError() {
            Logger.e(TAG, "Error downloading video for media " + mMedia.getId());
            // Trace: the first failure has a count of 1, so loadVideo runs again and sets it to 2.
            // The second failure reaches the limit and swaps the spinner for the retry panel.
            if (mLoadVideoRetryCount >= MAX_MEDIA_DOWNLOAD_RETRY) {
                // Show manual retry button if all was lost
                mLoadMediaView.setVisibility(View.GONE);
                mRetryLoadMediaView.setVisibility(View.VISIBLE);
            } else {
                loadVideo();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_COMMENT: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    final String comment = extras.getString("media_comment");
                    // The id is forced to zero or below: 12345 becomes -12345, while -7 and 0 stay
                    // as they are. This keeps it on the non-positive side until replaced.
                    long tmpId = new Random().nextLong();
                    if (tmpId >= 0) {
                        tmpId = -tmpId;
                    }
                    // The creation time is in whole seconds since the epoch, truncated to int.
                    MediaComment tmpComment = MediaComment.newBuilder()
                            .setCreationTime(
                                    (int) (System.currentTimeMillis() / 1000))
                            .setId(tmpId).setMediaId(mMedia.getId())
                            .setText(comment).setUserId(Users.getSelf().getId())
                            .build();

                    Logger.d(TAG, "Creating local comment id " + tmpId);
                    MediaCommentTable.insert(tmpComment);

                    // Opens the drawer so the new comment is visible right away.
                    mDrawer.animateOpen();

                    final long tempId = tmpId;
                    ResponseListener responseListener = new ResponseListener() {
                        @Override
                        public void onResponseReceived(Response response) {
                            // Set real id now
                            Logger.d(TAG, "Replacing local comment id " + tempId
                                    + " with "
                                    + response.getCreateMediaComment().getMediaCommentId());
                            // Rewrites the local row from the temporary id to the server's id. A
                            // failed request leaves the temporary row in place, because onError
                            // does nothing.
                            MediaCommentTable.updateCommentId(mMedia.getId(),
                                    tempId, response.getCreateMediaComment()
                                            .getMediaCommentId());
                        }

                        @Override
                        public void onError(String errorCode) {
                        }

                        @Override
                        public Intent getData() {
                            return null;
                        }

                        @Override
                        public Context getContext() {
                            return getActivity();
                        }
                    };
                    Network.createMediaComment(responseListener, mMedia.getId(), comment);
                    // Reloads the comments so the locally inserted row appears in the list.
                    getLoaderManager().restartLoader(LOADER_COMMENTS_ID, null, this);
                }
                break;
            }
        }
    }

    private void setFullScreenMode(boolean fullscreen) {
        // Does nothing when the mode is unchanged, so repeated calls do not redo the layout.
        if (mInFullScreenMode != fullscreen) {
            mInFullScreenMode = fullscreen;
            Logger.d(TAG,
                    "Full screen mode = " + mInFullScreenMode + " for media "
                            + mMedia.getId());
            MarginLayoutParams params = (MarginLayoutParams) mMediaContainer
                    .getLayoutParams();
            if (mInFullScreenMode) {
                mDrawer.setVisibility(View.GONE);
                // With no bottom margin the media fills the screen where the drawer used to be.
                params.bottomMargin = 0;
                if (mMenuOptions != null) {
                    mMenuOptions.setVisibility(View.GONE);
                }
            } else {
                mDrawer.setVisibility(View.VISIBLE);
                // Leaving full screen sets the margin back to the drawer's closed size, so the
                // media sits above the closed drawer.
                params.bottomMargin = mDrawer.getClosedSize();
                if (mMenuOptions != null) {
                    mMenuOptions.setVisibility(View.VISIBLE);
                }
            }
            // The edited params must be set again for the margin change to take effect.
            mMediaContainer.setLayoutParams(params);
        }
    }

    private void initVideoView() {
        // Reached from onSelected and from the download callback. It builds the player only when
        // the fragment is attached and selected, the container has been found and a file path
        // exists, so the second of selection and download is what starts playback.
        if (getActivity() != null) {
            if (!mSelected || mMediaContainer == null
                    || mVideoPath == null) {
                Logger.i(TAG, "Not ready to Initialize video view for "
                        + (mMedia != null ? mMedia.getId() : null)
                        + ". Selected = " + mSelected
                        + ". Container = " + mMediaContainer
                        + ". VideoPath = " + mVideoPath
                        + ". Video Id = " + mNativeVideoId);
                return;
            }

            Logger.d(TAG, "Initializing video view for " + mMedia.getId()
                    + " video " + mVideoPath);
            // An already open handle is reused rather than opening the file a second time.
            if (mNativeVideoId == -1) {
                mNativeVideoId = PictoreoLib.openVideo(mVideoPath, 0);
            }
            if (mNativeVideoId != -1) {
                Logger.d(TAG, "Native video id " + mNativeVideoId);
                // Cleared only once a download opens, so files that fail to open count as tries.
                mLoadVideoRetryCount = 0;

                mVideoView = new PictoreoGLView(getActivity());
                mVideoView.setSourceData(false,false,mNativeVideoId,mMediaOrientation);
                mVideoView
                        .setOnVideoPlayingStartListener(new VideoPlayingStartListener() {
                            @Override
                            public void onVideoPlayingStarted() {
                                // View changes are posted to the main-thread handler.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d(TAG,
                                                "onVideoPlayingStarted for media "
                                                        + mMedia.getId());
                                        if (mLoadMediaView != null) {
                                            mLoadMediaView.setVisibility(View.GONE);
                                        }
                                        if (mRetryLoadMediaView != null) {
                                            mRetryLoadMediaView.setVisibility(View.GONE);
                                        }
                                        // Records the milliseconds from selection to the first
                                        // played frame, truncated to int.
                                        Impressions.recordTime("L_t_Ps",
                                                (int) (SystemClock.elapsedRealtime()
                                                        - mSelectedStartTime));
                                    }
                                });
                            }
                        });
                mVideoView.setFocusable(true);
                mVideoView.setFocusableInTouchMode(true);
                // Every touch goes to the gesture detector and is consumed, so a confirmed single
                // tap toggles full screen.
                mVideoView.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mGestureDetector.onTouchEvent(event);
                        return true;
                    }
                });

                // If GL starts while already in full screen at 90 or 270 degrees, the native view
                // is reset. A view 1080 wide and 1920 tall at 90 degrees gives resetView(1920,
                // 1080, 90).
                mVideoView.setOnOpenGLInitListener(new OpenGLInitListener() {
                    @Override
                    public void onOpenGLInit() {
                        if (mInFullScreenMode
                                && mOrientation % 180 == 90) {
                            // Rotated by 90 degrees, so width and height are passed
                            // to the native layer swapped
                            Logger.d(TAG, "W: " + mVideoView.getHeight() + " H: "
                                    + mVideoView.getWidth() + " O: " + mOrientation);
                            PictoreoLib.resetView(mVideoView.getHeight(),
                                    mVideoView.getWidth(), mOrientation);
                        }
                    }
                });
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mVideoView.setLayoutParams(lp);
                // Inserted at index 0 so it draws beneath the spinner and retry overlays that are
                // already in the container.
                mMediaContainer.addView(mVideoView, 0, lp);
                // Paired with onPause in onUnselected.
                mVideoView.onResume();
            } else {
                Logger.e(TAG, "Error opening video file. Retrying");
                Logger.d(TAG, "Removing video file");
                // A file that fails to open is deleted and the path is cleared, so the next
                // attempt downloads it again.
                File file = new File(mVideoPath);
                file.delete();
                mVideoPath = null;
                // For example, if the first downloaded file fails to open, the count is 1 and a
                // second download follows. A second failure reaches the limit, shows the retry
                // panel and clears the count.
                if (mLoadVideoRetryCount >= MAX_MEDIA_DOWNLOAD_RETRY) {
                    // Show manual retry button if all was lost
                    mLoadMediaView.setVisibility(View.GONE);
                    mRetryLoadMediaView.setVisibility(View.VISIBLE);
                    mLoadVideoRetryCount = 0;
                } else {
                    loadVideo();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a pending view record, so a page that is left within the delay is not counted.
        mHandler.removeCallbacks(mCreateSeenRunnable);

        // Stops orientation updates while paused; onResume enables them again.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    /**
     * Called by the host when this page becomes current, with the toolbar views the host owns. It
     * binds those views to this media, tries to start playback and schedules the view record.
     */
    public void onSelected(View optionsMenu, View likeButton,
                           View commentButton, View shareButton, View moreOptionsButton) {
        mSelectedStartTime = SystemClock.elapsedRealtime();
        mSelected = true;
        if (mSeenCountView != null) {
            mSeenCountView.setText(String.valueOf(mMedia.getSeenTotal()));
        }
        setOptionViews(optionsMenu, likeButton, commentButton, shareButton,
                moreOptionsButton);
        initVideoView();
        // Removing the runnable before posting it keeps repeated selections from queuing two view
        // records.
        mHandler.removeCallbacks(mCreateSeenRunnable);
        mHandler.postDelayed(mCreateSeenRunnable, CREATE_SEEN_DELAY);
    }

    public void onUnselected() {
        // Undoes onSelected in turn. It leaves full screen, unbinds the shared toolbar, cancels
        // the pending view record, releases the player and closes the drawer.
        setFullScreenMode(false);
        resetOptionViews();
        mHandler.removeCallbacks(mCreateSeenRunnable);

        if (mVideoView != null) {
            // The GL view is removed and paused, and its callbacks are cleared, so no video-start
            // or GL-init event reaches the fragment afterwards.
            mMediaContainer.removeView(mVideoView);
            mVideoView.setOnOpenGLInitListener(null);
            mVideoView
                    .setOnVideoPlayingStartListener(null);
            Logger.d(TAG,
                    ("Removing VideoView for "
                            + String.valueOf(mMedia == null ? null : mMedia.getId())));
            mVideoView.onPause();
            mVideoView = null;
        }
        if (mNativeVideoId != -1) {
            PictoreoLib.closeVideo(mNativeVideoId);
            mNativeVideoId = -1;
            // Shows the spinner again, so the next selection displays it until playback starts.
            if (mLoadMediaView != null) {
                mLoadMediaView.setVisibility(View.VISIBLE);
            }
        }

        if (mDrawer != null) {
            mDrawer.close();
        }

        mSelected = false;
    }

    private void setOptionViews(View optionsMenu, View likeButton,
                                View commentButton, View shareButton, View moreOptionsButton) {
        mMenuOptions = optionsMenu;
        mLikeButton = (ImageView) likeButton;
        mCommentButton = commentButton;
        mShareButton = shareButton;
        mMoreOptionsButton = moreOptionsButton;
        if (mMedia != null) {
            if (mLikeButton != null) {
                if (mMedia.getPrivateMedia()) {
                    mLikeButton.setVisibility(View.INVISIBLE);
                } else {
                    mLikeButton.setVisibility(View.VISIBLE);
                    mLikeButton.setImageResource(mMedia.getLiked()
                            ? R.drawable.ic_like_on : R.drawable.ic_like_off);
                    mLikeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the like optimistically: the icon flips, the request goes
                            // out with a null listener, and mMedia gets the new flag with a total
                            // one higher or lower. For example, 10 unliked becomes 11 liked.
                            if (mClickManager.shouldAcceptClick("like")) {
                                Impressions.recordCounter("L_b_L");
                                if (mMedia.getLiked()) {
                                    mLikeButton.setImageResource(R.drawable.ic_like_off);
                                    Network.deleteMediaLike(null, mMedia.getId());
                                    mMedia = Media.newBuilder(mMedia)
                                            .setLiked(false)
                                            .setLikeTotal(mMedia.getLikeTotal() - 1)
                                            .build();
                                } else {
                                    Network.createMediaLike(null, mMedia.getId());
                                    mLikeButton.setImageResource(R.drawable.ic_like_on);
                                    mMedia = Media.newBuilder(mMedia)
                                            .setLiked(true)
                                            .setLikeTotal(mMedia.getLikeTotal() + 1)
                                            .build();
                                }
                                // Writing the values to the media table keeps a later reload of
                                // the media loader consistent with the toggle.
                                MediaTable.updateLiked(mMedia.getId(), mMedia.getLiked(),
                                        mMedia.getLikeTotal());
                                mLikeCountView.setText(String.valueOf(mMedia.getLikeTotal()));
                            }
                        }
                    });
                }
            }
            if (mCommentButton != null) {
                if (mMedia.getPrivateMedia()) {
                    mCommentButton.setVisibility(View.INVISIBLE);
                } else {
                    mCommentButton.setVisibility(View.VISIBLE);
                    mCommentButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the comment screen with no mention. The result is
                                    // handled by onActivityResult under REQUEST_CODE_COMMENT.
                                    if (mClickManager.shouldAcceptClick("comment")) {
                                        Impressions.recordCounter("L_b_C");
                                        LightboxFragment.this.startActivityForResult(Intents
                                                .getCommentIntent(getActivity(), null), REQUEST_CODE_COMMENT);
                                    }
                                }
                            });
                }
            }
            if (mShareButton != null) {
                if (mMedia.getPrivateMedia()) {
                    mShareButton.setVisibility(View.INVISIBLE);
                } else {
                    mShareButton.setVisibility(View.VISIBLE);
                    mShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mClickManager.shouldAcceptClick("share")) {
                                Impressions.recordCounter("L_b_S");
                                // Shares plain text, using the owner's name in the subject and the
                                // description plus a share URL in the body.
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.share_subject, mUsername));
                                sendIntent
                                        .putExtra(
                                                Intent.EXTRA_TEXT,
                                                getString(R.string.share_text,
                                                        mMedia.getDescription(),
                                                        Utility.getMediaShareUrl(mMedia)));
                                startActivity(Intent.createChooser(sendIntent,
                                        getString(R.string.share_via)));
                            }
                        }
                    });
                }
            }
            if (mMoreOptionsButton != null) {
                mMoreOptionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickManager.shouldAcceptClick("moreOptions")) {
                            // Any dialog already tagged "dialog" is removed, so only one options
                            // dialog exists. Adding the transaction to the back stack lets Back
                            // dismiss it.
                            FragmentTransaction ft = getFragmentManager()
                                    .beginTransaction();
                            Fragment prev = getFragmentManager()
                                    .findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            PictoreoDialogOptionsFragment dialog = PictoreoDialogOptionsFragment
                                    .newInstance(mMedia.getId(), mMedia.getOwnerUserId(),
                                            mFollowedByMe, mUsername);
                            dialog.show(ft, "dialog");
                            dialog.setOnOptionClickedListener(new OnOptionClickedListener() {
                                @Override
                                public void onOptionClicked(Option option) {
                                    // Only the Follow option changes local state, so the next
                                    // dialog opened is told the owner is followed.
                                    if (option == PictoreoDialogOptionsFragment.Option.Follow) {
                                        mFollowedByMe = true;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void resetOptionViews() {
        // Detaching the listeners stops the host's shared toolbar views from calling into a page
        // that is no longer selected.
        if (mLikeButton != null) {
            mLikeButton.setOnClickListener(null);
        }
        if (mCommentButton != null) {
            mCommentButton.setOnClickListener(null);
        }
        if (mMenuOptions != null) {
            mMenuOptions.setOnClickListener(null);
        }
        mMenuOptions = null;
        mLikeButton = null;
        mCommentButton = null;
    }

    /**
     * Called by the host. It returns true only when Back was used to leave full screen.
     */
    public boolean onBackPressed() {
        boolean consumed = false;
        if (mInFullScreenMode) {
            setFullScreenMode(false);
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean allowDraggingDown() {
        ListView list = getListView();
        // The drawer may be dragged down only when there is no list or the list is scrolled to its
        // first row.
        return list == null || (list.getFirstVisiblePosition() == 0);
    }

    /**
     * Uses the confirmed single tap rather than the raw tap, so a double tap does not toggle full
     * screen.
     */
    private class GestureListener extends SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            setFullScreenMode(!mInFullScreenMode);
            return true;
        }
    }

    private class MyOrientationEventListener
            extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Ignore unknown orientation (e.g. device lying flat) and keep
            // the last known one.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            // Rounds the raw reading, using the current orientation as the reference, into the
            // value compared below.
            int newOrientation = Util.roundOrientation(orientation, mOrientation);
            // mOrientation only changes while a video view exists. Readings taken without a player
            // are dropped, and the old value is kept.
            if (newOrientation != mOrientation && mVideoView != null) {
                mOrientation = newOrientation;
                if (mInFullScreenMode) {
                    // As in onOpenGLInit, width and height are passed swapped at 90 or 270.
                    boolean rotated = mOrientation % 180 == 90;
                    // For a view 1080 wide and 1920 tall, 270 degrees gives resetView(1920, 1080,
                    // 270), while 180 degrees gives resetView(1080, 1920, 180).
                    PictoreoLib.resetView(rotated ? mVideoView.getHeight() : mVideoView.getWidth(),
                            rotated ? mVideoView.getWidth() : mVideoView.getHeight(), mOrientation);
                }
            }
        }
    }
}
