/*
 * Supplies the personal media grid: it selects the personal stream and orders media by stream
 * creation time, newest first. Newly loaded ids are written to the personal stream table on a
 * background thread in one transaction, after the table is cleared unless the load is a refresh,
 * and the insert count and elapsed time are logged. Older pages are ignored.
 */
package com.brilemex.pictoreo;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.brilemex.pictoreo.db.PersonalStreamTable;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.StreamType;

import java.util.List;

public class FeedFragment extends MediaGridFragment {

    private static final String TAG = "FeedFragment";

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    public StreamType getStreamType() {
        return StreamType.PERSONAL;
    }

    @Override
    public String getMediaSelectionOrder() {
        return "stream_creation_time DESC";
    }

    @Override
    public void onNewMediasLoaded(final List<Media> feedMedias, final boolean refreshing) {
        Logger.d(TAG, String.format("Processing PERSONAL stream with %d medias",
                feedMedias.size()));
        // The table write runs on its own thread, off the caller's; only the size log runs on the
        // calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // delete all current medias in stream
                if (!refreshing) {
                    Logger.d(TAG, "Cleared the feed db");
                    PersonalStreamTable.clear();
                }
                // Timing starts after the clear, so the logged milliseconds cover only the
                // inserts.
                long start = SystemClock.elapsedRealtime();
                SQLiteDatabase db = PictoreoApplication.getDb();
                db.beginTransaction();
                try {
                    // Counts inserts for the log, which is written only when every insert
                    // succeeded.
                    int added = 0;
                    // The inner catch means a failed insert is only logged. The count log is
                    // skipped, the transaction is not marked successful, and the outer finally
                    // rolls it back.
                    try {
                        for (Media media : feedMedias) {
                            PersonalStreamTable.insert(db, media.getId());
                            added++;
                        }
                        db.setTransactionSuccessful();
                        Logger.d(TAG, "Added " + added + " new medias to db in " + (SystemClock.elapsedRealtime() - start) + "ms");
                    } catch (Exception ex) {
                        Logger.e(TAG, "Exception adding personal feed to db", ex);
                    }
                } finally {
                    db.endTransaction();
                }
            }
        }).start();
    }

    @Override
    public void onOldMediasLoaded(List<Media> medias) {
        // No-op for Personal stream
    }
}
