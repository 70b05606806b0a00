/*
 * Turns push-message extras into system notifications. addNotification parses the intent extras
 * into a NotificationData on the caller's thread. It drops a message whose uniqueId is still in
 * the processed map or whose type is unrecognised, and queues the rest on a single-thread
 * executor. There, reportNotification may load the related media over the network and builds the
 * notification with a throttled sound and an avatar icon. It posts the notification under one
 * fixed id, after which expired ids are pruned. The pending count and the processed-id map are
 * public static state.
 */
package com.brilemex.pictoreo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.Responses;
import com.brilemex.pictoreo.proto.Network.StreamType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Notifications {
    private static final String TAG = "Notifications";
    /**
     * One thread, so notifications are built and posted in the order they were queued, and the
     * sound timer is updated from this one thread.
     */
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(1);

    /**
     * Incremented for each notification that reaches reportNotification, including Complete
     * messages that show nothing; it is shown as the notification number until resetPending sets
     * it back to 0.
     */
    public static int sTotalPendingNotifications = 0;
    // Read and pruned on the executor thread while new pushes add to it.
    public static Map<String, Long> sProcessedNotificationIds = new ConcurrentHashMap<String, Long>();

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; an id older than this is dropped on the next prune, and a
     * repeat of it is then accepted again.
     */
    private static final int EXPIRE_NOTIFICATION_DELAY_MS = 30 * 60 * 1000;
    /**
     * Every notification uses this id, so each new one replaces the previous entry instead of
     * stacking.
     */
    private static final int PICTOREO_NOTIFICATION_ID = 696;
    /**
     * Minimum gap, in elapsed-realtime ms, between notifications that play sound and vibrate.
     */
    private static final int DELAY_BETWEEN_NOTIFICATION_SOUNDS = 10000;
    private static long sLastNotificationTime = 0;

    public static void resetPending() {
        sTotalPendingNotifications = 0;
    }

    /**
     * Collects expired keys first and removes them afterwards rather than during the pass. Runs
     * only after a report, so an id stays until the next push is processed even when it is older
     * than 30 minutes.
     */
    private static void cleanUpProcessedNotifications() {
        ArrayList<String> expireKeys = new ArrayList<String>();
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> iterator = sProcessedNotificationIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> pair = iterator.next();
            if (now - pair.getValue() > EXPIRE_NOTIFICATION_DELAY_MS) {
                expireKeys.add(pair.getKey());
            }
        }

        for (String key : expireKeys) {
            sProcessedNotificationIds.remove(key);
        }
    }

    /**
     * Reads every extra as a string with getStringExtra and parses numeric fields from it; a
     * non-numeric mediaId, userId or timestamp throws out of this method before anything is
     * queued. Keys absent from the push leave their fields null.
     */
    public static void addNotification(final Context context, Intent pushedIntent) {
        StringBuilder logBuilder = new StringBuilder("New push notification: ");
        final NotificationData not = new NotificationData();
        for (String key : pushedIntent.getExtras().keySet()) {
            String value = pushedIntent.getStringExtra(key);
            if (key.equals("uniqueId")) {
                not.uniqueId = value;
                // The id is recorded before the remaining keys are handled, so a second delivery
                // of the same push is dropped here even while the first is still queued.
                if (sProcessedNotificationIds.containsKey(value)) {
                    Logger.d(TAG, "Ignoring duplicated notification: " + value);
                    return;
                }
                sProcessedNotificationIds.put(value, System.currentTimeMillis());

                logBuilder.append("(uniqueId=" + value + "),");
            } else if (key.equals("type")) {
                if (value.equals("media")) {
                    not.type = NotificationType.NewMedia;
                } else if (value.equals("comment")) {
                    not.type = NotificationType.NewComment;
                } else if (value.equals("follow")) {
                    not.type = NotificationType.NewFollower;
                } else if (value.equals("complete")) {
                    not.type = NotificationType.Complete;
                } else {
                    // Unknown is set but never reported, since returning here skips the executor.
                    not.type = NotificationType.Unknown;
                    Logger.e(TAG, "Unknown notification type: " + value + ". Ignoring it!");
                    return;
                }

                logBuilder.append("(type=" + value + "),");
            } else if (key.equals("mediaId")) {
                not.mediaId = Integer.parseInt(value);
                logBuilder.append("(mediaId=" + value + "),");
            } else if (key.equals("userId")) {
                not.userId = Integer.parseInt(value);
                logBuilder.append("(userId=" + value + "),");
            } else if (key.equals("username")) {
                not.username = value;
                logBuilder.append("(username=" + value + "),");
            } else if (key.equals("avatarUrl")) {
                not.avatarUrl = value;
                logBuilder.append("(avatarUrl=" + value + "),");
            } else if (key.equals("comment")) {
                not.comment = value;
                logBuilder.append("(comment=" + value + "),");
            } else if (key.equals("timestamp")) {
                not.timestamp = Long.parseLong(value);
                logBuilder.append("(timestamp=" + value + "),");
            } else {
                Logger.e(TAG, "Unknown notification key: " + key + " with value " + value);
                logBuilder.append("(Unknown=" + value + "),");
            }
        }

        Logger.d(TAG, logBuilder.toString());

        // Reporting may do network and image loads, so it runs on the executor rather than on the
        // calling thread.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                reportNotification(context, not);
                cleanUpProcessedNotifications();
            }
        });
    }

    /**
     * Picks the title, text and target intent by type. Complete only brings the home screen
     * forward when HomeActivity is active and shows no notification; any other unhandled type
     * returns without one.
     */
    private static void reportNotification(Context context, NotificationData not) {
        sTotalPendingNotifications++;
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent goToIntent;
        CharSequence title;
        CharSequence text;
        switch (not.type) {
            case NewComment:
                title = not.username;
                text = not.comment;
                // For a comment, the media is fetched over the network by id; when the fetch
                // yields nothing, a tap opens the home screen instead of the lightbox.
                Media media = loadMedia(not.mediaId);
                if (media != null) {
                    goToIntent = Intents.getLightboxIntent(context, media);
                } else {
                    goToIntent = Intents.getHomeIntent(context, false, true, false, false);
                }

                break;
            case NewFollower:
                title = context.getString(R.string.notification_title_new_follower);
                text = context.getString(R.string.notification_text_new_follower, not.username);
                goToIntent = Intents.getShowProfileIntent(context, not.userId, true);
                break;
            case NewMedia:
                title = context.getString(R.string.notification_title_new_media);
                text = context.getString(R.string.notification_text_new_media, not.username);
                Media media1 = null;
                if (not.mediaId != null) {
                    media1 = loadMedia(not.mediaId);
                }

                if (media1 != null) {
                    goToIntent = Intents.getLightboxIntent(context, media1);
                } else {
                    goToIntent = Intents.getHomeIntent(context, false, true, false, false);
                }
                break;
            case Complete:
                if (HomeActivity.isActive()) {
                    context.startActivity(Intents.getHomeIntent(context, false, false, true, false).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return;
            default:
                return;
        }

        CharSequence ticker = context.getString(R.string.notification_ticker, title, text);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
        // replaces its extras with this intent's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, goToIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Example: the last sound played at elapsed time 50,000 ms. A notification at 55,000 gives
        // 5,000, not over 10,000, so it is silent; one at 61,000 gives 11,000 and plays. The timer
        // starts at 0, so the first notification plays once the device has been up more than 10
        // seconds.
        boolean playSound = (SystemClock.elapsedRealtime() - sLastNotificationTime) > DELAY_BETWEEN_NOTIFICATION_SOUNDS;

        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.logo)
                .setLights(51, 500, 500)
                .setNumber(sTotalPendingNotifications)
                .setOnlyAlertOnce(false)
                .setTicker(ticker)
                .setWhen(not.timestamp);
        if (playSound) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        // Loads the sender's avatar synchronously at 100 by 100; the app logo is the fallback when
        // that returns null.
        Bitmap bitmap = Medias.loadImageSync(not.avatarUrl, 100, 100, true);
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
            builder.setLargeIcon(bitmap);
        }

        notManager.notify(Notifications.PICTOREO_NOTIFICATION_ID, builder.getNotification());
        // Set after posting whether or not this one played sound, so a steady stream arriving
        // every few seconds stays silent after the first.
        sLastNotificationTime = SystemClock.elapsedRealtime();
    }

    /**
     * Blocking network request for the media stream with this id; returns the first media of the
     * first response, or null if any level of the reply is missing or empty.
     */
    private static Media loadMedia(long mediaId) {
        Media media = null;
        Logger.d(TAG, "Loading media id " + mediaId);
        Responses responses = Network.getStreamSync(StreamType.MEDIA, null, mediaId);
        if (responses != null && responses.getResponseCount() > 0) {
            Response response = responses.getResponse(0);
            if (response != null && response.hasGetStream() && response.getGetStream().getMediaCount() > 0) {
                media = response.getGetStream().getMedia(0);
                Logger.d(TAG, "Loaded media id " + media.getId() + " - " + media.getShareUrl());
            }
        }

        return media;
    }

    public enum NotificationType {
        Unknown, NewMedia, NewComment, NewFollower, Complete
    }

    /**
     * Boxed fields, so a key missing from the push stays null rather than 0.
     */
    public static class NotificationData {
        public NotificationType type;
        public String uniqueId;
        public Integer mediaId;
        public Integer userId;
        public String username;
        public String avatarUrl;
        public String comment;
        public Long timestamp;
    }
}
