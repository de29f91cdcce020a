/*
 * For each launcher activity that the package manager resolves in this package, start() launches
 * it in a fresh AppHost. It prints the title and the visible text of its view tree, then renders
 * the decor view into a PNG named after the class. Native graphics mode makes that drawing produce
 * real pixels.
 */
package com.solnorex.onepieceringtone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command (see README): launches each launcher activity of the manifest in the host,
 * prints what its screen holds and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    for (ResolveInfo launcher : launchers()) {
      // A fresh host per activity keeps one launch's state from leaking into the next.
      AppHost host = new AppHost();
      Class<? extends Activity> cls =
          Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
      Activity activity = host.launch(cls, null).get();
      System.out.println("== " + cls.getSimpleName() + ": " + title(activity));
      print(activity.getWindow().getDecorView(), "  ");
      // The path is relative to the working directory, so target/ is created there if missing.
      File png = new File("target/" + cls.getSimpleName() + ".png");
      screenshot(activity.getWindow().getDecorView(), png);
      System.out.println("   screen written to " + png.getAbsolutePath());
    }
  }

  static List<ResolveInfo> launchers() {
    // MAIN plus LAUNCHER, limited to this package, yields only the app's own entry screens.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
  }

  static String title(Activity activity) {
    // Prefers the support action bar's title when there is one, else the activity title;
    // String.valueOf turns a null title into "null".
    if (activity instanceof AppCompatActivity
        && ((AppCompatActivity) activity).getSupportActionBar() != null) {
      return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }
    return String.valueOf(activity.getTitle());
  }

  private static void print(View view, String indent) {
    // An invisible or gone view is skipped along with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        // Children of a view whose class name contains "Recycler" get their row index added to the
        // indent, e.g. "row 0: ", so the rows can be told apart.
        print(group.getChildAt(i), view.getClass().getSimpleName().contains("Recycler")
            ? indent + "row " + i + ": " : indent);
      }
    }
  }

  static void screenshot(View view, File file) throws Exception {
    // createBitmap rejects a zero size, so each side is at least 1; an unlaid view gives a 1x1
    // image.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
        Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } finally {
      // Closing in finally releases the file even if compress throws.
      out.close();
    }
  }
}
