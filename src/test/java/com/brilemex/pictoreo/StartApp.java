/*
 * Launches the app's launcher activity, prints every visible text on its screen, saves a PNG of
 * the window to target/start.png, and asserts the login and register labels are shown.
 * collectTexts walks the decor view's tree for this.
 */
package com.brilemex.pictoreo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher activity against the server stand-in, prints what
 * the screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The launcher activity comes from the manifest via the launch intent, so the test follows
    // whatever the manifest names.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> launcher =
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

    View root = activity.getWindow().getDecorView();
    List<String> texts = new ArrayList<String>();
    collectTexts(root, texts);
    System.out.println(launcher.getSimpleName() + " shows: " + texts);

    // The bitmap takes the laid-out decor view's size. NATIVE graphics mode makes draw render real
    // pixels rather than a no-op canvas.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");

    assertTrue(texts.contains(activity.getString(R.string.login)));
    assertTrue(texts.contains(activity.getString(R.string.register)));
  }

  /**
   * Depth-first: a view that is not VISIBLE is skipped together with its whole subtree, and empty
   * texts are left out.
   */
  private static void collectTexts(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
