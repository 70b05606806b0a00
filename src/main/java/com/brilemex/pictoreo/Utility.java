package com.brilemex.pictoreo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.Window;
import android.view.WindowManager;

import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.proto.Network.GetStorageAuthResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.Responses;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static helpers shared by the activities, services and models.
 */
public class Utility {
    private static final String TAG = "Utility";

    /**
     * All units are seconds. MONTH and YEAR are fixed at 30 and 365 days, so 59 days reads as
     * about a month.
     */
    private static final int MINUTE = 60;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;
    private static final int MONTH = 30 * DAY;
    private static final int YEAR = 365 * DAY;

    /**
     * SecureRandom keeps getRandomHexString output from being predicted from earlier values.
     */
    private static final Random sRandom = new SecureRandom();

    /**
     * @return The versionCode of the installed package, or null when there is no application
     *         context yet or the package info can't be read.
     */
    public static Integer getAppVersionCode() {
        Context context = PictoreoApplication.getContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            Logger.e(TAG, "Error getting version code", e);
            return null;
        }
    }

    public static void createApplicationFolders() {
        // mkdirs also creates missing parents. A folder that already exists is left as it is, so
        // this can run repeatedly.
        new File(Medias.APP_FOLDER).mkdirs();
        new File(Medias.IMAGES_FOLDER).mkdirs();
        new File(Medias.VIDEOS_FOLDER).mkdirs();
        new File(Medias.TEMP_FOLDER).mkdirs();
    }

    /**
     * Deletes the directory and everything below it.
     */
    public static void removeDirectory(File directory) {
        // listFiles returns null for a plain file or an unreadable directory. Then only the entry
        // itself is deleted.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    removeDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // Children are removed first because File.delete removes a directory only when it is
        // empty.
        directory.delete();
    }

    /**
     * @return The MD5 of the UTF-8 bytes of text as 32 lower-case hex digits.
     */
    public static String convertToHexMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the digest positive, and %032x keeps leading zeros. A digest starting
            // with 0x00 still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            Logger.e(TAG, "Error computing md5", e);
            // Also reached when text is null, because getBytes then throws inside the try.
            return null;
        }
    }

    /**
     * @return A string of numChars random lower-case hex digits.
     */
    public static String getRandomHexString(int numChars) {
        StringBuilder sb = new StringBuilder(numChars);
        for (int i = 0; i < numChars; i++) {
            // nextInt(16) gives 0..15, one hex digit each; for example, 10 becomes "a". numChars 0
            // gives an empty string, and a negative value throws from the StringBuilder
            // constructor.
            sb.append(Integer.toHexString(sRandom.nextInt(16)));
        }
        return sb.toString();
    }

    /**
     * Applies the brightness chosen in the system settings to the window. Nothing changes when the
     * setting can't be read.
     */
    public static void initializeScreenBrightness(Window window, ContentResolver resolver) {
        int brightness = android.provider.Settings.System.getInt(resolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
        if (brightness >= 0) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = brightness / 255f;
            window.setAttributes(params);
        }
    }

    /**
     * Describes how long ago epochSeconds was, e.g. "just now" or "3 hours ago". Times in the
     * future count as just now.
     */
    public static CharSequence timestampToString(Context context, int epochSeconds) {
        // delta is in seconds. Integer division truncates, so 10,799 seconds (just under 3 hours)
        // shows as 2 hours ago.
        long delta = System.currentTimeMillis() / 1000 - epochSeconds;

        if (delta < MINUTE) {
            return context.getString(R.string.just_now);
        } else if (delta < 2 * MINUTE) {
            return context.getString(R.string.about_a_minute);
        } else if (delta < HOUR) {
            return context.getString(R.string.minutes_ago_format, (int) (delta / MINUTE));
        } else if (delta < 2 * HOUR) {
            return context.getString(R.string.about_an_hour);
        } else if (delta < DAY) {
            return context.getString(R.string.hours_ago_format, (int) (delta / HOUR));
        } else if (delta < 2 * DAY) {
            return context.getString(R.string.about_a_day);
        } else if (delta < MONTH) {
            return context.getString(R.string.days_ago_format, (int) (delta / DAY));
        } else if (delta < 2 * MONTH) {
            return context.getString(R.string.about_a_month);
        } else if (delta < YEAR) {
            return context.getString(R.string.months_ago_format, (int) (delta / MONTH));
        } else if (delta < 2 * YEAR) {
            return context.getString(R.string.about_a_year);
        }
        return context.getString(R.string.years_ago_format, (int) (delta / YEAR));
    }

    public static String getMediaShareUrl(Media media) {
        return media.getShareUrl();
    }

    /**
     * Uploads the file to the storage the server names and blocks until it is done, so it must
     * not run on the UI thread.
     * @return The public url of the stored file, or null on any failure
     */
    public static String uploadFileToStorage(File file) {
        Responses responses = Network.getStorageAuthSync();
        if (responses == null) {
            Logger.e(TAG, "Couldn't get storage auth");
            return null;
        }

        GetStorageAuthResponse storageAuth = null;
        // If several responses carry storage auth, the last one wins.
        for (Response response : responses.getResponseList()) {
            if (response.hasGetStorageAuth()) {
                storageAuth = response.getGetStorageAuth();
            }
        }
        if (storageAuth == null || !storageAuth.hasUploadUrl() || !storageAuth.hasUrl()) {
            Logger.e(TAG, "No storage auth in the response");
            return null;
        }

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPut httpput = new HttpPut(storageAuth.getUploadUrl());
            httpput.setEntity(new FileEntity(file, "application/octet-stream"));
            HttpResponse response = httpclient.execute(httpput);

            int status = response.getStatusLine().getStatusCode();
            // Any 2xx status counts as stored. The url returned comes from the auth response, not
            // from the upload reply.
            if (status >= 200 && status <= 299) {
                return storageAuth.getUrl();
            }
            Logger.e(TAG, "Upload of " + file + " failed with status " + status);
        } catch (Exception e) {
            Logger.e(TAG, "Exception uploading " + file, e);
        }
        return null;
    }
}
