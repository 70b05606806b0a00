/*
 * Base fragment that shows a stream of Media items in a MediaGridView, first from the local
 * database and then from the network. onCreateView inflates the layout, wires the pull-to-refresh,
 * load-more and lightbox listeners, and restarts a loader; its DatabaseLoader reads cached rows on
 * a background thread and hands them to onLoadFinished. Later, onResume asks Network for newer
 * items, pull-to-refresh asks for a smaller batch, and load-more asks for older items using the
 * current grid count as the offset. Subclasses change the stream, user, order, layout, column
 * count and empty text by overriding getters, and see each network batch through onNewMediasLoaded
 * and onOldMediasLoaded.
 */
package com.brilemex.pictoreo;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilemex.pictoreo.db.FeaturedStreamTable;
import com.brilemex.pictoreo.db.MediaTable;
import com.brilemex.pictoreo.db.PersonalStreamTable;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.proto.Network.GetMediaResponse;
import com.brilemex.pictoreo.proto.Network.GetStreamResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.StreamType;
import com.brilemex.pictoreo.widget.MediaGridView;
import com.brilemex.pictoreo.widget.PullToRefresh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MediaGridFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<Media>>, PullToRefresh.Refreshable,
        MediaGridView.LoadMoreListener {
    
    private static final String TAG = "MediaGridFragment";
    
    /**
     * The only loader id; onCreateLoader returns null for any other.
     */
    private static final int LOADER_MEDIA_ID = 0;
    
    /**
     * Matched in onActivityResult to handle results that come back from the lightbox.
     */
    private static final int REQUEST_CODE_SHOW_LIGHTBOX = 1;

    private MediaGridView mMediaGridView;

    /**
     * getColumnCount returns this default; onActivityCreated throws if an override returns zero or
     * less.
     */
    private static final int DEFAULT_COLUMN_COUNT = 3;
    
    /**
     * A pull-to-refresh asks for at most 10 newest items, while resume and older-page loads ask
     * for up to 50.
     */
    private static final int MAX_REFRESH_MEDIA_RESULTS = 10;
    private static final int MAX_MEDIA_RESULTS = 50;
    
    /**
     * Set through setOnRefreshFinishListener and called when a newer-data request ends, whether it
     * succeeds or fails. It is null until set, so every use checks for null first.
     */
    private PullToRefresh.OnRefreshFinishListener mOnRefreshFinishListener;
    
    private ClickManager mClickManager = new ClickManager();
    
    /**
     * Main-looper handler that applies newer items 250 ms after their response arrives.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getColumnCount() <= 0) {
            throw new IllegalArgumentException("Column count has to be > 0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(getViewResourceId(), container, false);
        
        if (view == null) {
            throw new IllegalArgumentException("Couldn't find view resource");
        }

        // The layout must contain pull_to_refresh, or the fragment throws instead of working
        // without refresh.
        PullToRefresh pullToRefresh = (PullToRefresh) view.findViewById(R.id.pull_to_refresh);
        if (pullToRefresh == null) {
            throw new IllegalArgumentException("Couldn't find pull to refresh in view layout");
        }
        pullToRefresh.setRefreshable(this);
        
        // Initialize MediaGridView.
        mMediaGridView = (MediaGridView) view.findViewById(R.id.media_grid);
        mMediaGridView.setEmptyText(getEmptyText());
        mMediaGridView.setOnLoadMoreListener(this);
        mMediaGridView.setShowLightboxListener(new MediaGridView.ShowLightboxListener() {
        
            @Override
            public void onShowLightbox(int mediaIndex, GetMediaResponse medias) {
                // The lightbox gets the whole response and the tapped index, and its result
                // returns under REQUEST_CODE_SHOW_LIGHTBOX.
                if (mClickManager.shouldAcceptClick("lightbox")) {
                    startActivityForResult(
                            Intents.getLightboxIntent(getActivity(), medias,
                                    mediaIndex, getShowTutorial()),
                            REQUEST_CODE_SHOW_LIGHTBOX);
                }
            }
        });
        
        // Load initial data from local database.
        Logger.d(TAG, "Loading data from local db");
        // Starts the database load here, so cached items can appear before the network request
        // that onResume makes.
        loadDataFromDb();
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Empties the grid along with the view it belongs to.
        mMediaGridView.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume fetches up to 50 newest items with no toast and not as a refresh, reloads
        // the visible media that onPause unloaded, and marks older items as available again.
        loadNewerData(false, false, MAX_MEDIA_RESULTS);
        mMediaGridView.loadVisibleMedia();
        mMediaGridView.setHasOlderMedia(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Counterpart of loadVisibleMedia in onResume.
        mMediaGridView.unloadAllMedia();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    
        switch (requestCode) {
        case REQUEST_CODE_SHOW_LIGHTBOX:
            
            // Only an OK lightbox result whose action is "media_deleted" removes a grid item; a
            // missing media_id reads as -1 and is ignored.
            if (resultCode == Activity.RESULT_OK &&
                    data != null && data.getAction().equals("media_deleted")) {
                
                long mediaId = data.getLongExtra("media_id", -1);
                if (mediaId >= 0) {
                    mMediaGridView.removeViewFor(mediaId);
                }
            }
            break;
        
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    private void loadDataFromDb() {
        loadDataFromDb(-1);
    }

    /**
     * restartLoader with the same id replaces any earlier load, so onCreateLoader builds a fresh
     * DatabaseLoader from the current getter values.
     */
    private void loadDataFromDb(int createdAfter) {
        
        Bundle args = new Bundle();
        args.putInt("createdAfter", createdAfter);
        getLoaderManager().restartLoader(LOADER_MEDIA_ID, args, this);
    }
    
    public void clear() {
        // The grid exists only after onCreateView, hence the null check for calls made before
        // then.
        if (mMediaGridView != null) {
            mMediaGridView.clear();
        }
    }
    
    public String tag() {
        return TAG;
    }

    /**
     * Default hooks for subclasses: personal stream, no user id, no empty text, three columns, no
     * tutorial, no explicit order and the standard layout.
     */
    public StreamType getStreamType() {
        return StreamType.PERSONAL;
    }

    /**
     * A non-null id makes DatabaseLoader read that user's media from MediaTable instead of a
     * stream table.
     */
    public Integer getUserId() {
        return null;
    }

    public CharSequence getEmptyText() {
        return null;
    }

    public void updateEmptyText() {
        if (mMediaGridView != null) {
            mMediaGridView.setEmptyText(getEmptyText());
        }
    }

    public int getColumnCount() {
        return DEFAULT_COLUMN_COUNT;
    }

    public boolean getShowTutorial() {
        return false;
    }

    /**
     * Passed as orderBy to the table queries in DatabaseLoader.
     */
    public String getMediaSelectionOrder() {
        return null;
    }
    
    public int getViewResourceId() {
        return R.layout.media_grid_fragment;
    }
    
    /**
     * Called with each network batch of newer items just before the grid receives it, but not for
     * batches from the database.
     */
    public void onNewMediasLoaded(List<Media> medias, boolean refreshing) {
        // Override
    }
    
    public void onOldMediasLoaded(List<Media> medias) {
        // Override
    }
    
    @Override
    public boolean allowPullingToRefresh() {
        // A pull-to-refresh may start only while the grid is scrolled to its top.
        return mMediaGridView.isAtTop();
    }

    @Override
    public void onRefreshStart() {
        
        // A refresh started by the user shows an error toast if it fails.
        refreshStream(true);
    }
    
    public void refreshStream(boolean showErrorToast) {
        loadNewerData(showErrorToast, true, MAX_REFRESH_MEDIA_RESULTS);
    }
    
    @Override
    public void onLoadMore() {
        // Load-more requests show a toast when they fail.
        loadOlderData(true);
    }

    @Override
    public void setOnRefreshFinishListener(PullToRefresh.OnRefreshFinishListener listener) {
        mOnRefreshFinishListener = listener;
    }

    @Override
    public Loader<List<Media>> onCreateLoader(int loaderId, Bundle args) {

        Logger.d(TAG, "onCreateLoader id = " + loaderId);
        Loader<List<Media>> loader = null;
        
        switch (loaderId) {
        // createdAfter defaults to -1 both when args is null and when the key is absent.
        case LOADER_MEDIA_ID:
            int createdAfter = -1;
            
            if (args != null) {
                createdAfter = args.getInt("createdAfter", -1);
            }
            
            Logger.d(TAG, "Creating db loader for media created after " + createdAfter);
            loader = new DatabaseLoader(getActivity(), getStreamType(), getUserId(),
                    getMediaSelectionOrder());
            break;
        }
        
        return loader;
    }

    @Override
    public void onLoadFinished(
            Loader<List<Media>> loader, List<Media> medias) {

        Logger.d(TAG, "Loader finished with " + medias.size() + " medias");

        // Empty results leave the grid untouched, and isAdded guards a load that finishes after
        // the fragment is detached.
        if (medias.size() > 0 && isAdded()) {
            mMediaGridView.loadNewerMedias(medias);
        }
    }

    @Override
    public void onLoaderReset(
            Loader<List<Media>> loader) {
    }
    
    /**
     * Runs the subclass hook before the grid update, and skips both once the fragment is detached.
     */
    private void processNewerMedias(List<Media> medias, boolean refreshing) {
        if (isAdded()) {
            onNewMediasLoaded(medias, refreshing);
            mMediaGridView.loadNewerMedias(medias);
        }
    }
    
    private void processOlderMedias(List<Media> medias) {
        if (isAdded()) {
            onOldMediasLoaded(medias);
            mMediaGridView.loadOlderMedias(medias);
        }
    }
    
    public void loadNewerData(final boolean showToast, final boolean refreshing, int count) {

        // uptimeMillis only moves forward; for example, a start at 10000 and a response at 10350
        // records 350 ms.
        final long startTime = SystemClock.uptimeMillis();

        // The fourth argument is the offset, which is null here; loadOlderData passes the grid's
        // item count in that slot.
        Network.getStreamAsync(getStreamType(), getUserId(), null, null, count,
                new Network.ResponseListener() {
            
            @Override
            public Intent getData() {
                return null;
            }
            
            @Override
            public void onResponseReceived(final Response response) {
                recordRequestTime((int) (SystemClock.uptimeMillis() - startTime), true);

                if (isAdded()) {
                    // The refresh indicator is told to finish right away, while the items are
                    // applied 250 ms later on the main looper; processNewerMedias checks isAdded
                    // again because the fragment can detach during that delay.
                    if (mOnRefreshFinishListener != null) {
                        mOnRefreshFinishListener.onRefreshFinished();
                    }
                    
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            List<Media> medias = response.getGetStream().getMediaList();
                            processNewerMedias(medias, refreshing);
                        }
                    }, 250);
                }
            }
            
            @Override
            public void onError(String error) {
                recordRequestTime((int) (SystemClock.uptimeMillis() - startTime), false);
                
                if (isAdded()) {
                    if (mOnRefreshFinishListener != null) {
                        mOnRefreshFinishListener.onRefreshFinished();
                    }
                    if (showToast) {
                        Toast.makeText(getActivity(), getString(R.string.toast_load_media_error),
                                Toast.LENGTH_LONG).show();
                    }
                    // A failed newer load sets the grid's has-older flag to false; onResume sets
                    // it back to true.
                    mMediaGridView.setHasOlderMedia(false);
                }
            }
            
            @Override
            public Context getContext() {
                return getActivity();
            }
        });
    }
    
    public void loadOlderData(final boolean showToast) {

        final long startTime = SystemClock.uptimeMillis();

        // Offset is the count of currently loaded medias.
        Integer offset = mMediaGridView.getMediaCount();

        Network.getStreamAsync(getStreamType(), getUserId(), null, offset,
                MAX_MEDIA_RESULTS,
                new Network.ResponseListener() {
            
            @Override
            public Intent getData() {
                return null;
            }
            
            @Override
            public void onResponseReceived(Response response) {
                recordRequestTime((int) (SystemClock.uptimeMillis() - startTime), true);

                if (isAdded()) {
                    GetStreamResponse streamResponse = response.getGetStream();
                    // hasMore is true only when the response sets the field and its value is true,
                    // so a response without the field ends older paging.
                    boolean hasMore = streamResponse.hasHasMore() && streamResponse.getHasMore();
                    mMediaGridView.setHasOlderMedia(hasMore);
                    
                    List<Media> medias = streamResponse.getMediaList();
                    
                    processOlderMedias(medias);
                }
            }
            
            @Override
            public void onError(String error) {
                recordRequestTime((int) (SystemClock.uptimeMillis() - startTime), false);
                
                if (isAdded()) {
                    if (showToast) {
                        Toast.makeText(getActivity(), getString(R.string.toast_load_media_error),
                                Toast.LENGTH_LONG).show();
                    }
                    // Same as for newer loads: the grid's has-older flag is set to false until
                    // onResume sets it to true.
                    mMediaGridView.setHasOlderMedia(false);
                }
            }
            
            @Override
            public Context getContext() {
                return getActivity();
            }
        });
    }
    
    /**
     * Chooses one of six timing records by stream type and outcome; a stream type outside the
     * three cases records nothing.
     */
    private void recordRequestTime(int time, boolean success) {
        
        switch (getStreamType().getNumber()) {
        case StreamType.FEATURED_VALUE:
            if (success) {
                Impressions.recordTime("R_t_GsfS", time);
            }
            else {
                Impressions.recordTime("R_t_GsfF", time);
            }
            break;
            
        case StreamType.PERSONAL_VALUE:
            if (success) {
                Impressions.recordTime("R_t_GsfeS", time);
            }
            else {
                Impressions.recordTime("R_t_GsfeF", time);
            }
            break;
            
        case StreamType.USER_VALUE:
            if (success) {
                Impressions.recordTime("R_t_GsuS", time);
            }
            else {
                Impressions.recordTime("R_t_GsuF", time);
            }
            break;
        }
    }
    
    /**
     * Reads cached Media rows on a background thread. A user id selects MediaTable first; without
     * one, FEATURED reads the featured table and any other type reads the personal table.
     */
    private static class DatabaseLoader extends AsyncTaskLoader<List<Media>> {
        
        private StreamType mStreamType;
        private Integer mUserId;
        private String mOrderBy;
        
        public DatabaseLoader(Context context, StreamType streamType, Integer userId,
                String orderBy) {
            super(context);
            
            mStreamType = streamType;
            mUserId = userId;
            mOrderBy = orderBy;
        }
        
        @Override
        public List<Media> loadInBackground() {
            
            Cursor c = null;

            if (mUserId == null) {
                if (mStreamType == StreamType.FEATURED) {
                    c = FeaturedStreamTable.getMedias(mOrderBy);
                }
                else {
                    c = PersonalStreamTable.getMedias(mOrderBy);
                }
            }
            else {
                c = MediaTable.getUserMedias(mUserId, mOrderBy);
            }

            List<Media> medias;
            
            // A null cursor gives an immutable empty list, which onLoadFinished skips.
            if (c == null) {
                Logger.e(TAG, "Cursor is null");
                medias = Collections.emptyList();
            }
            else {
                // The list is sized to the row count, and the cursor is closed in finally even if
                // converting a row throws.
                medias = new ArrayList<Media>(c.getCount());
            
                try {
                    // moveToFirst returns false for an empty cursor, so the do-while body never
                    // runs on zero rows.
                    if (c.moveToFirst()) {
                        
                        do {
                            medias.add(MediaTable.getMediaFromCursor(c));
                        } while (c.moveToNext());
                    }
                }
                finally {
                    c.close();
                }
                Logger.d(TAG, "Loaded " + medias.size() + " from local DB.");
                for (Media media : medias) {
                    Logger.d(TAG, "NEW Id " + media.getId() + " creation time " +
                            media.getCreationTime() + " score " + media.getScore());
                }
            }
            return medias;            
        }
        
        @Override
        protected void onStartLoading() {
            // Forces a load every time loading starts, so each start queries the database again
            // instead of reusing an earlier result.
            forceLoad();
        }
        
        @Override
        protected void onStopLoading() {
            // Cancels any running load when the loader stops.
            cancelLoad();
        }
    }
}
