package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilemex.pictoreo.camera.Util;
import com.brilemex.pictoreo.model.Medias;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
  /**
   * The app opens its database on a thread; until then getDb() gives the previous test's, closed at
   * its end (onTerminate).
   */
  @Test
  public void md5IsThirtyTwoLowerCaseHexDigits() {
    // The digest of "a" starts with a 0 digit, which must be kept.
    assertEquals("0cc175b9c0f1b6a831c399e269772661", Utility.convertToHexMd5("a"));
    // The empty input still gives a full 32 digit digest.
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utility.convertToHexMd5(""));
  }

  @Test
  public void randomHexStringHasTheLengthAskedFor() {
    String first = Utility.getRandomHexString(32);
    assertTrue(first, first.matches("[0-9a-f]{32}"));
    // Two 32 digit values coming out the same is vanishingly unlikely, so a match points to a
    // fixed or reused value.
    assertNotEquals(first, Utility.getRandomHexString(32));
    // A length of zero gives the empty string, not null.
    assertEquals("", Utility.getRandomHexString(0));
  }

  @Test
  public void tempFilesMadeInOneMillisecondDiffer() {
    // Back to back calls fall in the same millisecond, so the names must differ by more than the
    // time.
    assertNotEquals(Medias.getTempMediaFile(), Medias.getTempMediaFile());
    assertNotEquals(Medias.getTempImageFile(), Medias.getTempImageFile());
  }

  @Test
  public void timestampToStringThresholds() {
    Context context = RuntimeEnvironment.getApplication();
    int minute = 60;
    int hour = 60 * minute;
    int day = 24 * hour;
    // Each row is seconds ago and the expected text, with rows on both sides of each threshold: 2
    // * minute - 1 (119) is still about a minute, 120 gives the two minutes format.
    Object[][] cases = {
        {-5, context.getString(R.string.just_now)},
        {59, context.getString(R.string.just_now)},
        {minute, context.getString(R.string.about_a_minute)},
        {2 * minute - 1, context.getString(R.string.about_a_minute)},
        {2 * minute, context.getString(R.string.minutes_ago_format, 2)},
        {hour - 1, context.getString(R.string.minutes_ago_format, 59)},
        {hour, context.getString(R.string.about_an_hour)},
        {2 * hour, context.getString(R.string.hours_ago_format, 2)},
        {day, context.getString(R.string.about_a_day)},
        {2 * day, context.getString(R.string.days_ago_format, 2)},
        {30 * day, context.getString(R.string.about_a_month)},
        {60 * day, context.getString(R.string.months_ago_format, 2)},
        {365 * day - 1, context.getString(R.string.months_ago_format, 12)},
        {365 * day, context.getString(R.string.about_a_year)},
        {730 * day, context.getString(R.string.years_ago_format, 2)},
    };
    for (Object[] c : cases) {
      // The message names the seconds, so a failing row can be told apart.
      assertEquals("seconds ago: " + c[0], c[1], ago(context, (Integer) c[0]));
    }
  }

  /** The text for a time that many seconds ago, taken within one second of the clock. */
  private static String ago(Context context, int seconds) {
    // The text is kept only when both clock reads fall in the same second; otherwise the call is
    // made again, so a tick can't push a row such as 59 seconds onto the next threshold.
    while (true) {
      int now = (int) (System.currentTimeMillis() / 1000);
      String text = Utility.timestampToString(context, now - seconds).toString();
      if (now == (int) (System.currentTimeMillis() / 1000)) {
        return text;
      }
    }
  }

  /**
   * A last value of -1 means there is no history.
   */
  @Test
  public void roundOrientationKeepsTheLastValueWithinFiftyDegrees() {
    // Without history: the nearest quarter turn.
    assertEquals(0, Util.roundOrientation(44, -1));
    assertEquals(90, Util.roundOrientation(46, -1));
    assertEquals(0, Util.roundOrientation(340, -1));
    assertEquals(270, Util.roundOrientation(314, -1));
    // With history: the old value holds up to 50 degrees away, also across 0.
    assertEquals(0, Util.roundOrientation(50, 0));
    assertEquals(90, Util.roundOrientation(51, 0));
    assertEquals(90, Util.roundOrientation(40, 90));
    assertEquals(0, Util.roundOrientation(39, 90));
    // 310 is 50 degrees from 0 going across 0, so 0 holds; 309 is one degree too far and gives
    // 270.
    assertEquals(0, Util.roundOrientation(310, 0));
    assertEquals(270, Util.roundOrientation(309, 0));
  }

  @Test
  public void uploadFileToStorageGivesTheUrlOrNull() throws Exception {
    signUp(newName("upload"));
    File file = File.createTempFile("clip", ".mp4");
    Files.write(file.toPath(), new byte[] {1, 2, 3});

    String url = Utility.uploadFileToStorage(file);
    String prefix = server().baseUrl + "/storage/";
    assertTrue(url, url.startsWith(prefix));
    synchronized (server()) {
      assertArrayEquals(new byte[] {1, 2, 3}, server().files.get(url.substring(prefix.length())));
    }

    // Refusing either the storage auth request or the upload itself must make the call return
    // null.
    for (String refused : new String[] {"upload", "get_storage_auth"}) {
      server().refuse.add(refused);
      try {
        assertNull(refused, Utility.uploadFileToStorage(file));
      } finally {
        server().refuse.remove(refused);
      }
    }
    // A file that no longer exists also gives null.
    assertTrue(file.delete());
    assertNull(Utility.uploadFileToStorage(file));
  }
}
