/*
 * Shows media items as swipeable full-screen pages, one LightboxFragment per item. In list mode
 * the items come from a GetMediaResponse in the launching intent; in pending mode a loader reads
 * one pending-upload row, parses its stored CreateMediaRequest and builds a local Media item from
 * it. In both modes a LightboxAdapter is only created once the media list is filled, and it tracks
 * the selected fragment, so page selection, the delayed onSelected call and back presses all go
 * through that one fragment. mFragments caches fragments by position and is shared by getItem and
 * instantiateItem. A help overlay is shown once, until the user taps it.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.Intents.EXTRA_CREATE_MEDIA_REQUEST;
import static com.brilemex.pictoreo.Intents.EXTRA_GET_MEDIA_RESPONSE;
import static com.brilemex.pictoreo.Intents.EXTRA_MEDIA;
import static com.brilemex.pictoreo.Intents.EXTRA_PENDING_REQUEST_ID;
import static com.brilemex.pictoreo.Intents.EXTRA_SELECTED_MEDIA_INDEX;
import static com.brilemex.pictoreo.Intents.EXTRA_SHOW_TUTORIAL;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.brilemex.pictoreo.db.PendingMediaTable;
import com.brilemex.pictoreo.db.PictoreoProvider;
import com.brilemex.pictoreo.impressions.ImpressionsFragmentActivity;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.GetMediaResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Linear view of Media objects. Consists of pages for each media content view.
 */
public class LightboxActivity extends ImpressionsFragmentActivity
	implements LoaderCallbacks<Cursor> {

    /**
     * Only this loader id is created, for the single pending-upload row.
     */
    private static final int LOADER_PENDING_MEDIA_ID = 1;	
    private static final String TAG = "LightboxActivity";
    
    /**
     * List mode takes this list from the response; pending mode starts it empty and onLoadFinished
     * adds the single item.
     */
    private List<Media> mMedias;
    /**
     * Stays null in list mode; in pending mode it is filled at the same index as mMedias, so
     * getItem pairs the two by position.
     */
    private List<CreateMediaRequest> mCreateMediaRequests;

    /**
     * Null in pending mode until the loader finishes, which is why onBackPressed checks it before
     * use.
     */
    private LightboxAdapter mAdapter;
    private ViewPager mViewPager;
    private boolean mShowTutorial;

    private View mMenuOptions;
    private View mLikeButton;
    private View mCommentButton;
    private View mShareButton;
    private View mMoreOptionsButton;
    private View mHelpOverlay;

    /**
     * Fragments by page position, reused by getItem so that selection compares the same instances.
     */
    private SparseArray<LightboxFragment> mFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.lightbox_activity);
    	
    	mMenuOptions = findViewById(R.id.options);
    	mLikeButton = findViewById(R.id.like_button);
    	mCommentButton = findViewById(R.id.comment_button);
    	mShareButton = findViewById(R.id.share_button);
    	mMoreOptionsButton = findViewById(R.id.more_button);
    	mHelpOverlay = findViewById(R.id.help_overlay);
    	mViewPager = (ViewPager) findViewById(R.id.viewpager);

    	// Missing extras give no tutorial, page 0 and pending id -1.
    	mShowTutorial = getIntent().getBooleanExtra(EXTRA_SHOW_TUTORIAL, false);
    	int selectedMediaIndex = getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_INDEX, 0);
        int pendingRequestId = getIntent().getIntExtra(EXTRA_PENDING_REQUEST_ID, -1);
    	// Any id other than -1 means pending mode; the intent's media response is then not read at
    	// all.
    	if (pendingRequestId != -1) {
    	    // Media is currently pending upload. Load it from the provider.
            mFragments = new SparseArray<LightboxFragment>(1);
    	    Bundle bundle = new Bundle();
    	    bundle.putInt(EXTRA_PENDING_REQUEST_ID, pendingRequestId);
            // The pending id travels in the loader bundle and is read back in onCreateLoader to
            // build the provider Uri.
            getSupportLoaderManager().initLoader(LOADER_PENDING_MEDIA_ID, bundle, this);
            mMedias = new ArrayList<Media>(1);
            mCreateMediaRequests = new ArrayList<CreateMediaRequest>(1);
    	} else {
    	    // Show the media list from intent.
            GetMediaResponse getMediaResponse = (GetMediaResponse)
                    getIntent().getSerializableExtra(EXTRA_GET_MEDIA_RESPONSE);
            // The response extra must be present in list mode, because getMediaList is called on
            // it without a check.
            mMedias = getMediaResponse.getMediaList();
            mFragments = new SparseArray<LightboxFragment>(mMedias.size());
            
    	    mAdapter = new LightboxAdapter(getSupportFragmentManager());
    	    // The adapter constructor registers itself as the page listener, so it must exist
    	    // before the current item is set.
    	    mViewPager.setAdapter(mAdapter);
    	    mViewPager.setCurrentItem(selectedMediaIndex);
    	    // Called explicitly because setting the current item on a new adapter may not report a
    	    // page change; if the pager does report it, the repeat call finds the same fragment
    	    // and changes nothing.
    	    mAdapter.onPageSelected(selectedMediaIndex);
    	}

    	Logger.d(TAG, "Show tutorial = " + mShowTutorial);
    	// The overlay appears only when the intent asks for it and the session has no record of
    	// the tutorial being done; a tap records completion and hides it, so it is not shown
    	// again.
    	if (mShowTutorial && !Session.hasCompletedLightboxTutorial()) {
        	mHelpOverlay.setVisibility(View.VISIBLE);
        	mHelpOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    Session.setCompletedLightboxTutorial(LightboxActivity.this);
					mHelpOverlay.setVisibility(View.GONE);
				}
        	});
    	} else {
    		mHelpOverlay.setVisibility(View.GONE);
    	}
    }

    /**
     * Lets the selected fragment handle the back press first.
     */
    @Override
    public void onBackPressed() {
        // With no adapter yet, or when the selected fragment does not consume the press, the
        // activity's normal back handling runs.
        if (mAdapter == null || !mAdapter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case LOADER_PENDING_MEDIA_ID:
                // The id is read from the bundle passed to initLoader in onCreate.
                int pendingId = bundle.getInt(EXTRA_PENDING_REQUEST_ID);
                Logger.d(TAG, "Loading pending media id " + pendingId);
                return new CursorLoader(this,
                        PictoreoProvider.getPendingMediaUri(pendingId),
                        null, null, null, null);
            default:
                // No other loader ids are created, so this branch only returns null for unknown
                // ids.
                return null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Nothing to do.
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor means the pending row is gone, so the activity closes instead of showing
        // an empty pager.
        if (!data.moveToFirst()) {
            Logger.e(TAG, "Couldn't load pending media. Cursor is null!");
            finish();
        } else {
            String nativeVideoPath = data.getString(PendingMediaTable.COLUMN_LOCAL_PATH_INDEX);
            // The blob holds the serialized CreateMediaRequest that was stored with the pending
            // upload; both columns are read by their fixed indexes in PendingMediaTable.
            byte[] request = data.getBlob(PendingMediaTable.COLUMN_CREATE_MEDIA_REQUEST_INDEX);
            if (request != null) {
                CreateMediaRequest createMediaRequest;
                try {
                    createMediaRequest = CreateMediaRequest.parseFrom(request);
                } catch (InvalidProtocolBufferException e) {
                    Logger.e(TAG, "Couldn't parse create media request!", e);
                    finish();
                    return;
                }
                // Builds a local Media from the request with id -1, zero counters and not liked.
                // The creation time is now in seconds, e.g. 1,500,000 ms gives 1500, and the url
                // is the local video path from the row.
                Media.Builder mediaBuilder = Media.newBuilder()
                    .setId(-1L)
                    .setCommentTotal(0)
                    .setCreationTime((int) (System.currentTimeMillis() / 1000) /* Now, in seconds */)
                    .setDescription(createMediaRequest.getDescription())
                    .setFilterType(createMediaRequest.getFilterType())
                    .setLiked(false)
                    .setLikeTotal(0)
                    .setMode(createMediaRequest.getPlaybackMode())
                    .setOwnerUserId(Users.getSelf().getId())
                    .setSeenTotal(0)
                    .setSpeed(createMediaRequest.getPlaybackSpeed())
                    .setType(createMediaRequest.getType())
                    .setUrl(nativeVideoPath);
                // The location is only copied when the request has one, leaving it unset
                // otherwise.
                if (createMediaRequest.hasLocation()) {
                    mediaBuilder.setLocation(createMediaRequest.getLocation());
                }
                mMedias.add(mediaBuilder.build());
                // Added at the same index as the media item, so getItem passes this request to the
                // fragment at position 0.
                mCreateMediaRequests.add(createMediaRequest);
                
                // The adapter is made only now, with one item, so getCount is never asked for
                // items that are not loaded yet.
                mAdapter = new LightboxAdapter(getSupportFragmentManager());
                mViewPager.setAdapter(mAdapter);
                mViewPager.setCurrentItem(0);
                mAdapter.onPageSelected(0);
            } else {
                // Couldn't find the pending media request. Nothing to do.
                Logger.e(TAG, "Media request not found in database!");
                finish();
            }
        }
    }

    /**
     * Adapter handling fragments and swiping between them in the lightbox.
     */
    public class LightboxAdapter extends FragmentStatePagerAdapter implements OnPageChangeListener {

        /**
         * Delay before the newly selected fragment gets onSelected; a further page change within
         * this time cancels the earlier call.
         */
        private static final int SELECT_FRAGMENT_DELAY_MS = 350;
        private LightboxFragment mSelected = null;
        /**
         * Posts to the main looper so onSelected runs on the UI thread, where the shared menu
         * views are used.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        private Runnable mSelectFragmentRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs for whatever fragment is selected when the delay ends, not the one selected
                // when it was posted.
                if (mSelected != null) {
                    mSelected.onSelected(mMenuOptions, mLikeButton, mCommentButton, mShareButton, mMoreOptionsButton);
                }
            }
        };

        public LightboxAdapter(FragmentManager fm) {
            super(fm);
            // Replaces any earlier page listener, so only the most recent adapter receives page
            // events.
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Returns true if event was handled.
         */
        public boolean onBackPressed() {
            if (mSelected != null) {
                // The selected fragment decides whether it consumes the press.
                return mSelected.onBackPressed();
            }
            return false;
        }
        
        @Override
        public int getCount() {
            // The page count follows the media list, so pending mode shows exactly one page once
            // loaded.
            return mMedias.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned as is, which keeps fragment identity stable for the
            // selection check in onPageSelected.
            LightboxFragment fragment = mFragments.get(position);
            if (fragment == null) {
                fragment = new LightboxFragment();
                Bundle args = new Bundle();
                fragment.setArguments(args);
                args.putSerializable(EXTRA_MEDIA, mMedias.get(position));
                // The create request is attached only when one exists for this position, which is
                // never the case in list mode.
                if (mCreateMediaRequests != null && mCreateMediaRequests.size() > position) {
                    args.putSerializable(EXTRA_CREATE_MEDIA_REQUEST, mCreateMediaRequests.get(position));
                }
                mFragments.put(position, fragment);
            }
            return fragment;
        }

        /**
         * A recreated pager hands back the fragments it restored instead of asking getItem, so the
         * cache, and the selection made from it, take the fragment it shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LightboxFragment fragment = (LightboxFragment) super.instantiateItem(container, position);
            // If the cached fragment at this position was the selected one, the selection moves to
            // the fragment the pager actually shows, so later onSelected and back presses reach a
            // live fragment.
            if (mSelected != null && mSelected == mFragments.get(position)) {
                mSelected = fragment;
            }
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Nothing to do.
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Nothing to do.
        }

        @Override
        public void onPageSelected(int position) {
            // Uses getItem rather than the pager's instance so that the cached fragment can be
            // compared with the current selection.
            LightboxFragment newlySelected = (LightboxFragment) getItem(position);
            // Selecting the same fragment again does nothing, so repeated calls for one page cause
            // no extra unselect or post.
            if (newlySelected != mSelected) {
                Logger.d(TAG, "Selecting page " + position);
                if (mSelected != null) {
                    mSelected.onUnselected();
                }
                mSelected = newlySelected;

                // Cancel any pending selection and select the new page after a delay.
                mHandler.removeCallbacks(mSelectFragmentRunnable);
                // Swiping quickly from page 1 to 3 unselects each page as it is left, but only
                // page 3 receives onSelected, 350 ms after its selection.
                mHandler.postDelayed(mSelectFragmentRunnable, SELECT_FRAGMENT_DELAY_MS);
            }
        }

    }

}
