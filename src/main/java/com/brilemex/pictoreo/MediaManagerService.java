/*
 * Trims the app's cached media on disk as a job started through Android's service start mechanism.
 * Each start queues one run on a single-thread executor shared by every instance, so runs never
 * overlap. A run first deletes files whose access rows are older than seven days and drops those
 * rows. It then deletes any file under the image and video folders that no access row or
 * pending-media row points to, and deletes files oldest-used first until the total size is within
 * the cache limit. When a run ends it calls stopSelf with its own start id.
 */
package com.brilemex.pictoreo;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.brilemex.pictoreo.db.MediaAccessTable;
import com.brilemex.pictoreo.db.PendingMediaTable;
import com.brilemex.pictoreo.model.Medias;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaManagerService extends Service {
    private static final String TAG = "MediaManagerService";

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; removeOrphanMedia keeps deleting until the summed
     * size of kept files is at or below this.
     */
    private static final long MAX_CACHE_SIZE_IN_BYTES = 100 * 1024 * 1024;
    /**
     * Cutoff for removeUnusedMedia: 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still fits in an
     * int before it is subtracted from the current time.
     */
    private static final int KEEP_MEDIA_USED_IN_LAST_X_DAYS = 7;

    /**
     * Static, so it is shared by every instance of the service; with one thread, queued runs
     * execute one after another in start order.
     */
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(1);

    public MediaManagerService() {
    }

    /**
     * Binding yields no interface, so the work is triggered through start commands.
     */
    @Override
    public IBinder onBind(Intent data) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "Created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "Destroyed");
    }

    /**
     * Returns at once and leaves the file work to the executor, keeping disk I/O off the main
     * thread that calls this method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "Media management thead started for id " + startId);
                manageMedias(startId);
                Logger.d(TAG, "Media management thead ended for id " + startId);
            }
        });

        // If the process is killed before stopSelf(startId), the system restarts the service and
        // delivers the last intent again, so the cleanup is retried.
        return START_REDELIVER_INTENT;
    }

    /**
     * Age-based removal runs first so that the files and rows it deletes are no longer counted
     * when the size pass sums the cache. stopSelf(startId) stops the service only if no newer
     * start has arrived; a later start keeps it alive for its own queued run.
     */
    private void manageMedias(int startId) {
        removeUnusedMedia();
        removeOrphanMedia();
        stopSelf(startId);
    }

    private void removeOrphanMedia() {
        // Rows come oldest last_used first; the cursor is read twice, once to collect kept paths
        // and again to set the eviction order.
        Cursor cursor = MediaAccessTable.getMediaAccess(null, null, null, null, "last_used ASC", null);
        HashMap<String, Long> mediaSizeMap = new HashMap<String, Long>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String mediaPath = cursor.getString(MediaAccessTable.COLUMN_MEDIA_PATH_INDEX);
                    // Zero is a placeholder: the key marks the path as kept, and the real size is
                    // filled in during the folder scan.
                    mediaSizeMap.put(mediaPath, 0l);
                } while (cursor.moveToNext());
            }

            SQLiteDatabase db = PictoreoApplication.getDb();
            // Pending-media paths are also kept even without an access row, but with no access row
            // they are never picked for size-based eviction.
            Cursor pendingMediaCursor = PendingMediaTable.getPendingMedia(db);
            try {
                if (pendingMediaCursor != null && pendingMediaCursor.moveToFirst()) {
                    do {
                        String mediaPath = pendingMediaCursor.getString(PendingMediaTable.COLUMN_LOCAL_PATH_INDEX);
                        mediaSizeMap.put(mediaPath, 0l);
                    } while (pendingMediaCursor.moveToNext());
                }
            } finally {
                if (pendingMediaCursor != null) pendingMediaCursor.close();
            }

            Long totalSizeInBytes = 0l;
            // Paths are matched as exact strings against File.getAbsolutePath(), so a stored path
            // written in another form for the same file counts as orphan and is deleted.
            totalSizeInBytes += removeUnmappedFilesFromAndSetSize(new File(Medias.IMAGES_FOLDER), mediaSizeMap);
            totalSizeInBytes += removeUnmappedFilesFromAndSetSize(new File(Medias.VIDEOS_FOLDER), mediaSizeMap);

            Logger.d(TAG, "Total cached size = " + totalSizeInBytes / (1024 * 1024) + "MBs");

            // Example: with 120 MB cached and the two oldest files at 15 MB and 10 MB, the first
            // deletion leaves 105 MB, still over 100 MB; the second leaves 95 MB, and the next
            // iteration returns.
            if (cursor.moveToFirst()) {
                do {
                    // Checked before each deletion, so the loop stops as soon as the limit is met;
                    // the outer finally still closes the cursor on this return.
                    if (totalSizeInBytes <= MAX_CACHE_SIZE_IN_BYTES) return;
                    String mediaPath = cursor.getString(MediaAccessTable.COLUMN_MEDIA_PATH_INDEX);
                    File mediaFile = new File(mediaPath);
                    if (mediaFile.exists()) {
                        // Not null here because every cursor path was put in the map above; a path
                        // outside the scanned folders keeps size 0, so deleting it does not lower
                        // the total.
                        Long mediaSize = mediaSizeMap.get(mediaPath);
                        totalSizeInBytes -= mediaSize;
                        Logger.d(TAG, "Removed " + mediaPath + ". Total cache space = " + totalSizeInBytes / 1024 + "KBs");
                        mediaFile.delete();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Walks a folder tree depth-first, deleting every regular file whose absolute path is not a
     * key in fileMap and recording the length of each file that is. Returns the summed length of
     * the kept files. A missing folder, or one whose listing fails, gives 0, and directories
     * themselves are never deleted. Example: a.jpg of 2,097,152 bytes in the map and b.jpg not in
     * it leaves b.jpg deleted, map[a.jpg] = 2,097,152, and a return of 2,097,152.
     */
    private Long removeUnmappedFilesFromAndSetSize(File folder, HashMap<String, Long> fileMap) {
        Long totalSize = 0l;
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files == null) return 0l;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    totalSize += removeUnmappedFilesFromAndSetSize(files[i], fileMap);
                } else if (!fileMap.containsKey(files[i].getAbsolutePath())) {
                    Logger.d(TAG, "Removing orphan file: " + files[i].getAbsolutePath());
                    files[i].delete();
                } else {
                    totalSize += files[i].length();
                    fileMap.put(files[i].getAbsolutePath(), files[i].length());
                }
            }
        }

        return totalSize;
    }

    private void removeUnusedMedia() {
        long lastAccessedMs = System.currentTimeMillis() - (KEEP_MEDIA_USED_IN_LAST_X_DAYS * 24 * 3600 * 1000);
        // Files are deleted before their rows, so an interruption between the two steps leaves
        // rows whose files are gone, which the next run logs as not found.
        Cursor cursor = MediaAccessTable.getOlderMediaAccess(lastAccessedMs);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String mediaPath = cursor.getString(MediaAccessTable.COLUMN_MEDIA_PATH_INDEX);
                    long lastUsed = cursor.getLong(MediaAccessTable.COLUMN_LAST_USED_INDEX);
                    // Caught per row so that one failed deletion does not stop the loop over the
                    // rest.
                    try {
                        File mediaFile = new File(mediaPath);
                        if (mediaFile.exists()) {
                            Logger.d(TAG, "Removing " + mediaPath + ". Last used " + (new Date(lastUsed).toLocaleString()));
                            mediaFile.delete();
                        } else {
                            Logger.d(TAG, "Media file " + mediaPath + " not found for deleting");
                        }
                    } catch(Exception ex) {
                        Logger.e(TAG, "Error deleting " + mediaPath + ". Last used " + (new Date(lastUsed).toLocaleString()), ex);
                    }
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Drops the rows using the same cutoff; the logged count is what this call returns, not
        // the number of files deleted above.
        int total = MediaAccessTable.deleteOlderMedia(lastAccessedMs);

        Logger.d(TAG, "Removed " + total + " unused media files.");
    }
}
