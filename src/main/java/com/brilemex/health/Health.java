/*
 * Collects device and app details, an in-memory log of up to 250 messages, a formatted stack trace
 * and the last 100 logcat lines into a protobuf HealthReport, then posts it as a
 * HealthReportRequest on a background thread. Callers must run initialize first: it sets the
 * storage file, fills the standard data, resends any request stored by an earlier run and installs
 * the crash handler. A request that fails to post is written to the storage file, and the next
 * report merges into it, so one request can carry several reports. The file is deleted only after
 * a post returns HTTP 200.
 */
package com.brilemex.health;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brilemex.health.proto.NetworkHealth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Health {
  private static final String TAG = "Health";

  /**
   * Cap on the in-memory log; once it is full, each new message drops the oldest one.
   */
  private static final int MAX_LOG_ENTRIES = 250;
  /**
   * Only this many of the newest logcat lines are kept for a report.
   */
  private static final int MAX_LOGCAT_LINES = 100;
  private static final String STORAGE_FILE_NAME = "HealthReport.bin";
  /**
   * Null until initialize runs, and every read, write and merge of the stored request goes through
   * it, so sendReport needs initialize to have run first.
   */
  private static File sLocalStorageFile = null;
  /**
   * The handler that was in place before this class installed its own; crashes are passed on to it
   * after the report is built.
   */
  private static Thread.UncaughtExceptionHandler sDefaultHandler = Thread
      .getDefaultUncaughtExceptionHandler();

  /**
   * Key and value pairs sent with every report; putting an existing key replaces its value.
   */
  private static final HashMap<String, String> sDeviceDataMap =
      new HashMap<String, String>();

  private static final HashMap<String, String> sAppDataMap =
      new HashMap<String, String>();

  /**
   * Locked on itself in log and in sendReport, so a report never copies a half-updated list.
   */
  private static final LinkedList<NetworkHealth.LogMessage> sAppLog =
      new LinkedList<NetworkHealth.LogMessage>();

  /**
   * Sends a crash report, then chains to the earlier default handler.
   */
  private static Thread.UncaughtExceptionHandler mExceptionHandler =
      new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
          try {
            Health.sendReport(thread, ex);
            if (Health.sDefaultHandler != null) {
              Health.sDefaultHandler.uncaughtException(thread, ex);
            }
          } finally {
            // The exit runs in finally, so the process ends even when sending or the earlier
            // handler throws; the report is posted from a new thread, so the post may not finish
            // before exit, and sendReport stores a crash report first for the next start.
            System.exit(-1);
          }
        }
      };

  /**
   * Copies each map entry into a KeyValuePair, in HashMap iteration order rather than insertion
   * order.
   */
  private static List<NetworkHealth.KeyValuePair> getDeviceData() {
    ArrayList<NetworkHealth.KeyValuePair> data = new ArrayList<NetworkHealth.KeyValuePair>(sDeviceDataMap
        .size());
    for (Map.Entry<String, String> entry : sDeviceDataMap.entrySet()) {
      data.add(NetworkHealth.KeyValuePair.newBuilder()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .build());
    }

    return data;
  }


  private static List<NetworkHealth.KeyValuePair> getApplicationData() {
    ArrayList<NetworkHealth.KeyValuePair> data = new ArrayList<NetworkHealth.KeyValuePair>(sAppDataMap
        .size());
    for (Map.Entry<String, String> entry : sAppDataMap.entrySet()) {
      data.add(NetworkHealth.KeyValuePair.newBuilder().setKey(entry.getKey())
          .setValue(entry.getValue()).build());
    }

    return data;
  }

  /**
   * Returns the value the key held before, or null if the key was new.
   */
  public static String putDeviceData(String key, String value) {
    return sDeviceDataMap.put(key, value);
  }

  public static String putApplicationData(String key, String value) {
    return sAppDataMap.put(key, value);
  }

  /**
   * A null tag, message or error leaves that field unset, and an error is kept only as its
   * toString text, without frames. For example, with 250 entries stored, the next call removes the
   * oldest entry before adding, so the size stays 250.
   */
  public static void log(int level, String tag, String message, Throwable error) {
    NetworkHealth.LogMessage.Builder builder = NetworkHealth.LogMessage.newBuilder()
        .setLevel(level)
        .setTimestamp(System.currentTimeMillis());

    if (tag != null) {
      builder.setTag(tag);
    }

    if (message != null) {
      builder.setMessage(message);
    }

    if (error != null) {
      builder.setException(error.toString());
    }

    synchronized (sAppLog) {
      if (sAppLog.size() == MAX_LOG_ENTRIES) {
        sAppLog.removeFirst();
      }

      sAppLog.addLast(builder.build());
    }
  }

  private static void registerForUncaughtExceptions() {
    // The current handler is saved before it is replaced, so a crash still reaches it through
    // mExceptionHandler.
    sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
  }

  /**
   * The storage file must be set before loadRequest and sendRequest read it. A request left by an
   * earlier run is resent before the crash handler is installed.
   */
  public static void initialize(Context context) {
    sLocalStorageFile = new File(context.getExternalFilesDir(null),
        STORAGE_FILE_NAME);
    addStandardDeviceData();
    addStandardApplicationData();

    if (sLocalStorageFile != null && sLocalStorageFile.exists()) {
      NetworkHealth.HealthReportRequest request = loadRequest();
      if (request != null) {
        sendRequest(request);
      }
    }

    registerForUncaughtExceptions();
  }

  private static void addStandardDeviceData() {
    sDeviceDataMap.put("BOOTLOADER", Build.BOOTLOADER);
    sDeviceDataMap.put("BRAND", Build.BRAND);
    sDeviceDataMap.put("CPU_ABI", Build.CPU_ABI);
    sDeviceDataMap.put("CPU_ABI2", Build.CPU_ABI2);
    sDeviceDataMap.put("DEVICE", Build.DEVICE);
    sDeviceDataMap.put("HARDWARE", Build.HARDWARE);
    sDeviceDataMap.put("MANUFACTURER", Build.MANUFACTURER);
    sDeviceDataMap.put("MODEL", Build.MODEL);
    sDeviceDataMap.put("PRODUCT", Build.PRODUCT);
  }

  private static void addStandardApplicationData() {
    sAppDataMap.put("CODENAME", Build.VERSION.CODENAME);
    sAppDataMap.put("INCREMENTAL", Build.VERSION.INCREMENTAL);
    sAppDataMap.put("RELEASE", Build.VERSION.RELEASE);
    sAppDataMap.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
  }

  private static String getLogcat() {
    StringBuilder log = new StringBuilder();

    try {
      LinkedList<String> lines = new LinkedList<String>();
      Process process = Runtime.getRuntime().exec(
          "logcat -d -v time");
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
          process.getInputStream()));

      try {
        String line;
        while ((line = bufferedReader.readLine()) != null) {
          lines.addLast(line);

          if (lines.size() > MAX_LOGCAT_LINES) {
            lines.removeFirst();
          }
        }
      } finally {
        // Closes the reader and ends the process even when reading throws.
        bufferedReader.close();
        process.destroy();
      }

      for (String singleLine : lines) {
        log.append(singleLine + "\n");
      }
    } catch (IOException ex) {
      Log.e(TAG, "Couldn't read logcat", ex);
    }

    return log.toString();
  }

  /**
   * Overwrites the file (append is false) with the serialized request, so only the latest merged
   * request is kept; failures are only logged.
   */
  private static void storeRequest(NetworkHealth.HealthReportRequest request) {
    FileOutputStream writeStream = null;
    try {
      writeStream = new FileOutputStream(sLocalStorageFile, false);
      writeStream.write(request.toByteArray());
    } catch (Exception ex) {
      Log.e(TAG, "Exception storing health report", ex);
    } finally {
      if (writeStream != null) {
        try {
          writeStream.close();
        } catch (Exception ex) {
          Log.e(TAG, "Exception closing stream", ex);
        }
      }
    }
  }

  /**
   * Any failure to open or parse gives null, so callers treat an unreadable file as if no request
   * were stored.
   */
  private static NetworkHealth.HealthReportRequest loadRequest() {
    try (FileInputStream readStream = new FileInputStream(sLocalStorageFile)) {
      return NetworkHealth.HealthReportRequest.parseFrom(readStream);
    } catch (Exception ex) {
      Log.e(TAG, "Exception storing health report", ex);
    }

    return null;
  }

  /**
   * The reports in a stored request are kept and the new one is appended after them. The file
   * itself is left in place here and is removed only after a 200 response.
   */
  private static NetworkHealth.HealthReportRequest createHealthReportRequest(NetworkHealth.HealthReport.Builder report) {
    if (sLocalStorageFile.exists()) {
      NetworkHealth.HealthReportRequest storedRequest = loadRequest();
      if (storedRequest != null) {
        return NetworkHealth.HealthReportRequest.newBuilder(storedRequest).addReport(report).build();
      }
    }

    return NetworkHealth.HealthReportRequest.newBuilder().addReport(report).build();
  }

  /**
   * Output holds a thread header, the exception text, one frame per line, and then one level of
   * cause with its frames; a cause's own cause is left out. With both arguments null, or if
   * building fails, the result is an empty string.
   */
  private static String getStackTrace(Thread thread, Throwable throwable) {
    String errorStackTrace = "";
    try {
      StringBuilder builder = new StringBuilder();
      if (thread != null) {
        builder.append("*** THREAD:\n");
        builder.append(thread.toString());
      }

      if (throwable != null) {
        builder.append("\n*** EXCEPTION:\n");
        builder.append(throwable.toString());
        builder.append("\n\n");

        StackTraceElement[] elements = throwable.getStackTrace();

        for (StackTraceElement element : elements) {
          builder.append(element.toString());
          builder.append("\n");
        }

        Throwable cause = throwable.getCause();

        if (cause != null) {
          builder.append("*** CAUSE: ");
          builder.append(cause.toString() + "\n");
          elements = cause.getStackTrace();

          for (StackTraceElement element : elements) {
            builder.append(element.toString());
            builder.append("\n");
          }
        }
      }

      errorStackTrace = builder.toString();
    } catch (OutOfMemoryError error) {
      /* Do nothing. */
    } catch (Exception ex) {
      /* Do nothing. */
    }
    return errorStackTrace;
  }

  /**
   * The URL comes from the system property "pictoreo.health_url" when set, and otherwise the
   * built-in default. The body is the serialized request, labeled as protobuf.
   */
  private static void sendRequest(final NetworkHealth.HealthReportRequest request) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(
            System.getProperty("pictoreo.health_url", "https://www.health-reports.example:443/health"));

        try {
          httpPost.setHeader("content-type", "application/x-protobuf");
          httpPost.setEntity(new ByteArrayEntity(request.toByteArray()));

          HttpResponse httpResponse = httpclient.execute(httpPost);
          StatusLine status = httpResponse.getStatusLine();

          Log.d(TAG, "Health report status " + status.getReasonPhrase() + " ("
              + status.getStatusCode() + ")");

          // Any status other than 200, or an exception during the post, stores the whole request
          // for the next try.
          if (status.getStatusCode() != HttpStatus.SC_OK) {
            Health.storeRequest(request);
            Log.d(TAG, "Couldn't send health report request. Persisting it");
          } else {
            // Deleting on success is correct because a sent request already contains every report
            // the file held.
            if (sLocalStorageFile != null && sLocalStorageFile.exists()) {
              sLocalStorageFile.delete();
            }
          }
        } catch (Exception ex) {
          Health.storeRequest(request);
          Log.e(TAG, "Exception sending health report request", ex);
        }
      }
    }).start();
  }



  /**
   * Either argument may be null; without a throwable the report has no exception section and
   * crashed is false.
   */
  public static void sendReport(Thread thread, Throwable ex) {

    NetworkHealth.HealthReport.Builder builder = NetworkHealth.HealthReport.newBuilder();
    builder.addAllDeviceData(getDeviceData());
    builder.addAllAppData(getApplicationData());
    builder.setCrashStack(getStackTrace(thread, ex));
    builder.setLogcat(getLogcat());

    // Copied under the lock so concurrent log calls can't change the list during the copy.
    synchronized (sAppLog) {
      builder.addAllLog(sAppLog);
    }

    // True only when a throwable is given.
    builder.setCrashed(ex != null);

    // Merges any stored, unsent request with this report, so one post can carry both.
    NetworkHealth.HealthReportRequest request = createHealthReportRequest(builder);

    if (request != null) {
      // A crash ends the process before the post may finish, so its report is kept until sent.
      if (ex != null) {
        storeRequest(request);
      }
      sendRequest(request);
    } else {
      Log.e(TAG, "Couldn't create health report.");
    }
  }
}
