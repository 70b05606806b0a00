/*
 * Uploads media queued in a local pending-media table, running each pass on one background thread
 * and stopping the service when the pass ends. For every row it first waits out an exponential
 * backoff. It then uploads the local file to storage if the row has no upload URL yet, sends the
 * stored create-media request with that URL and records the returned media id on the row. Failures
 * bump the row's retry count, and the shortest remaining wait among deferred rows becomes a
 * one-shot alarm that starts the service again. A nested receiver also starts the service whenever
 * connectivity comes back.
 */
package com.brilemex.pictoreo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.brilemex.pictoreo.db.PendingMediaTable;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.Responses;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadMediaService extends Service {
  private static final String TAG = "UploadMediaService";
  /**
   * Rows whose retry count exceeds this are deleted without another attempt, so counts 0 through
   * 200 are still tried.
   */
  private static final int MAX_RETRIES = 200;

  /**
   * One static worker thread shared by every service instance, so passes started by alarms,
   * connectivity changes and redelivered intents run one after another and never walk the table at
   * the same time.
   */
  private static ExecutorService sExecutor =
      Executors.newFixedThreadPool(1);

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void scheduleNextUpdate(int minutes) {
    Context context = PictoreoApplication.getContext();
    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so
    // setting the alarm replaces any earlier pending one instead of stacking them.
    PendingIntent pi = PendingIntent.getService(
        context, 0, Intents.getUploadMediaServiceIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT);
    // Wall-clock target; with zero or negative minutes it is now or already past, so the alarm
    // fires at once.
    long timeToSchedule = System.currentTimeMillis() + minutes *
        DateUtils.MINUTE_IN_MILLIS;
    AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
    // RTC, unlike RTC_WAKEUP, does not wake a sleeping device; the alarm is delivered when the
    // device next wakes.
    alarm.set(AlarmManager.RTC, timeToSchedule, pi);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    // Work runs off the main thread, and the stopSelf(startId) at the end of each pass stops the
    // service only if no newer start request has arrived since.
    sExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (!isNetworkAvailable()) {
          Logger.d(TAG, "Not starting due to NO NETWORK.");
          stopSelf(startId);
        } else {
          Logger.d(TAG, "upload media thead started for id " + startId);
          uploadMedias(startId);
          Logger.d(TAG, "upload media thead ended for id " + startId);
        }
      }
    });
    // If the process is killed before stopSelf, the system restarts the service and redelivers the
    // intent, so an unfinished pass runs again.
    return START_REDELIVER_INTENT;
  }

  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager)
        getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // Checks only that some active network is reported; upload and request failures later in the
    // pass are handled by retrying.
    return activeNetworkInfo != null;
  }

  /**
   * Returns the minutes left before a row may be retried; zero or negative means it is due now.
   * The wait is 0.3·2^retryCount truncated: retryCount 0 gives 0, so a new row is due at once;
   * retryCount 3 gives 2.4 → 2; retryCount 6 gives 19.2 → 19. With 2 of those 19 minutes elapsed
   * the delay is 17, capped to 10. The cap limits only the upper end, so overdue rows return
   * negative values.
   */
  private long shouldProcess(int retryCount, long lastRetryTs) {
    long timeDiffInMinutes = (System.currentTimeMillis()
      - lastRetryTs) / DateUtils.MINUTE_IN_MILLIS;
    long waitTimeInMinutes =
        (long) (0.3f * Math.pow(2, retryCount));

    long delay = waitTimeInMinutes - timeDiffInMinutes;
    long minutesToNextRetry = Math.min(delay, 10);
    return minutesToNextRetry;
  }

  private void uploadMedias(int startId) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    // Without a database nothing can be read, so the start request is released at once.
    if (db == null) {
      stopSelf(startId);
      return;
    }
    Cursor cursor = PendingMediaTable.getPendingMedia(db);

    // MAX_VALUE marks that no row needs a later retry, in which case no alarm is set.
    int minutesToNextRetry = Integer.MAX_VALUE;
    try {
      if (cursor.moveToFirst()) {
        do {
          // Any pending row at all marks the session as having created media, even if that row is
          // skipped below.
          Session.sHasCreatedMedia = true;
          int id = cursor.getInt(PendingMediaTable.COLUMN_ID_INDEX);
          int retryCount = cursor.getInt(PendingMediaTable.COLUMN_RETRY_COUNT_INDEX);
          long lastRetryTs = cursor.getLong(PendingMediaTable.COLUMN_LAST_RETRY_TS_INDEX);

          Logger.d(TAG, "Trying to process pending media id " + id + ". Count = " +
              retryCount);
          if (retryCount > MAX_RETRIES) {
            PendingMediaTable.delete(db, id);
            Logger.d(TAG, "Gave up uploading media id " + id + " after " + MAX_RETRIES +
                " tries");
            continue;
          }

          // The int cast keeps the value, which is at most 10.
          int minutes = (int) shouldProcess(retryCount, lastRetryTs);
          if (minutes > 0) {
            Logger.d(TAG, "Not ready to retry id " + id);
            // Only the smallest remaining wait across all deferred rows sets the next alarm.
            minutesToNextRetry = Math.min(minutesToNextRetry, minutes);
            continue;
          }

          String url = cursor.getString(PendingMediaTable.COLUMN_UPLOAD_URL_INDEX);
          if (url == null || url.isEmpty()) {
            // No upload url yet, upload the local file first.
            String path = cursor.getString(PendingMediaTable.COLUMN_LOCAL_PATH_INDEX);
            File f = new File(path);
            long beforeTime = SystemClock.uptimeMillis();
            url = Utility.uploadFileToStorage(f);
            int elapsedTime = (int) (SystemClock.uptimeMillis() - beforeTime);
            if (url == null) {
              Impressions.recordTime("U_t_Pf", elapsedTime);
              // A failed storage upload counts as an attempt, and the create request is not sent
              // without a URL.
              PendingMediaTable.updateRetryCount(db, id, retryCount + 1);
              Logger.e(TAG, "Couldn't upload media. Will retry later. Count = " + (retryCount + 1));
              // Here minutes is zero or negative, so this makes the next alarm immediate.
              minutesToNextRetry = Math.min(minutesToNextRetry, minutes);
              continue;
            } else {
              Impressions.recordTime("U_t_Ps", elapsedTime);
              // Update the url in the database since the upload was successful.
              PendingMediaTable.setUploadUrl(db, id, url);
            }
          }

          byte[] mediaRequestData = cursor.getBlob(PendingMediaTable.COLUMN_CREATE_MEDIA_REQUEST_INDEX);
          if (mediaRequestData == null) {
            // This pending media doesn't have a createMedia request yet, which means
            // the user hasn't finished sharing yet.
            Logger.d(TAG, "Waiting for user to finish sharing media to send create request for pending id: " + id);
            continue;
          }

          CreateMediaRequest.Builder builder;
          try {
            // A stored request that cannot be parsed will never succeed, so its row is dropped
            // instead of retried.
            builder = CreateMediaRequest.newBuilder(CreateMediaRequest.parseFrom(mediaRequestData));
          } catch (InvalidProtocolBufferException e) {
            Logger.e(TAG, "Failed to parse CreateMediaRequest. Removing media " + id);
            PendingMediaTable.delete(db, id);
            continue;
          }
          // The URL is either the one read from the row or the one just uploaded; the cursor still
          // holds the value read before setUploadUrl.
          builder.setUrl(url);

          long beforeTime = SystemClock.uptimeMillis();
          // Blocking call on the worker thread; a null result counts as a failed attempt and
          // raises the row's retry count.
          Responses response = Network.createMediaSync(builder);
          int elapsedTime = (int) (SystemClock.uptimeMillis() - beforeTime);

          if (response != null) {
            Impressions.recordTime("R_t_CmS", elapsedTime);
            // Only the first create-media response is used, and its server media id is stored on
            // the row; if none is present the row is left unchanged.
            for (Response resp : response.getResponseList()) {
              if (resp.hasCreateMedia()) {
                Media media = resp.getCreateMedia().getMedia();
                PendingMediaTable.setMediaId(db, id, media.getId());
                Logger.d(TAG, "Sent create media for id " + media.getId() + " " +
                        media.getShareUrl() + " - " + media.getUrl());
                break;
              }
            }
          } else {
            Logger.d(TAG, "Faild to send create media request. Count = "  + (retryCount + 1));
            PendingMediaTable.updateRetryCount(db, id, retryCount + 1);
            minutesToNextRetry = Math.min(minutesToNextRetry, minutes);
            Impressions.recordTime("R_t_CmF", elapsedTime);
          }
        } while (cursor.moveToNext());
      } // End of if cursor.moveToFirst
    } finally {
      // Closed in finally so an exception from the network or database does not leak the cursor.
      cursor.close();
    }

    if (minutesToNextRetry != Integer.MAX_VALUE) {
      scheduleNextUpdate(minutesToNextRetry);
    }

    stopSelf(startId);
  }

  /**
   * A BroadcastReceiver that listens for connectivity changes. Calls startService() to
   * resume pending uploads whenever a connection is available.
   */
  public static class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only connectivity broadcasts are handled; any other action is logged and ignored.
      if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        Logger.w(TAG, "onReceived() called with " + intent);
        return;
      }

      // True when the device has lost all connectivity, which leaves nothing to upload over.
      boolean noConnectivity =
          intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

      if (noConnectivity) {
        Logger.d(TAG, "No connection. Not starting...");
      } else {
        NetworkInfo ni = (NetworkInfo) intent
                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkInfo otherNi = (NetworkInfo) intent
                .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        boolean isFailover =
                intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

        Logger.d(TAG, "onReceive(): NetworkInfo=" + ni + " OtherNetworkInfo = "
            + (otherNi == null ? "[none]" : otherNi +
                    " noConn=" + noConnectivity));

        // Starting a service that is already running just queues another pass on the single worker
        // thread, and that pass checks for a network itself.
        context.startService(Intents.getUploadMediaServiceIntent(context));
      }
    }
  }
}
