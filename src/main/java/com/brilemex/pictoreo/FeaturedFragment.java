/*
 * Supplies the featured media grid: it selects the featured stream, orders media by feature score
 * with the highest first, and asks for the tutorial. Newly loaded media ids are written to the
 * featured stream table on a background thread in one transaction, after the table is cleared
 * unless the load is a refresh. Older pages are ignored.
 */
package com.brilemex.pictoreo;

import android.database.sqlite.SQLiteDatabase;

import com.brilemex.pictoreo.db.FeaturedStreamTable;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.StreamType;

import java.util.List;

public class FeaturedFragment extends MediaGridFragment {

    private static final String TAG = "FeaturedFragment";

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    public StreamType getStreamType() {
        return StreamType.FEATURED;
    }

    @Override
    public String getMediaSelectionOrder() {
        return "feature_score DESC";
    }

    @Override
    public void onNewMediasLoaded(final List<Media> medias, final boolean refreshing) {
        // The table write runs on its own thread, off the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, String.format("Processing FEATURED stream with %d medias",
                        medias.size()));
                // A refresh skips the clear, so its ids are added to the rows already stored.
                if (!refreshing) {
                    FeaturedStreamTable.clear();
                }
                SQLiteDatabase db = PictoreoApplication.getDb();
                db.beginTransaction();
                try {
                    // A failing insert is logged and stops the loop before the transaction is
                    // marked successful, so endTransaction in the finally block rolls it back.
                    for (Media media : medias) {
                        Logger.d(TAG, "NEW Id " + media.getId() + " creation time " + media.getCreationTime() + " score " + media.getScore());
                        FeaturedStreamTable.insert(db, media.getId());
                    }
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    Logger.e(TAG, "Exception adding personal feed to db", ex);
                } finally {
                    db.endTransaction();
                }
            }
        }).start();
    }

    @Override
    public void onOldMediasLoaded(List<Media> medias) {
        // No-op for the featured stream.
    }

    @Override
    public boolean getShowTutorial() {
        return true;
    }
}
