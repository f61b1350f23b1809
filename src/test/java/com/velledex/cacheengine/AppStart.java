package com.velledex.cacheengine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -B -q test -Dtest=AppStart): under Robolectric, creates the
 * Application and the manifest's launcher activity, and prints the texts the screen shows.
 * Surefire does not pick this class up by default (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CacheEngineApplication.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i));
      }
    }
  }
}
