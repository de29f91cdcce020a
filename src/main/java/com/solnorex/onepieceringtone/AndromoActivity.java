/*
 * Subclasses supply the content view, the toolbar switch and their parent screens, and onCreate
 * uses them in that order. The Up arrow shows and works only when isParentReachable is true and
 * getParentClassName finds a name other than this class. onOptionsItemSelected answers it by
 * starting the parent with FLAG_ACTIVITY_CLEAR_TOP and finishing this screen.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title, and Up navigation
 * to the parent named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a named theme is the one the app ships (string resource app_theme).
   */
  public static class ThemeChecker {
    public boolean isThemeEnabled(Context context, String themeName) {
      // A null name is never enabled; the comparison is exact and case-sensitive.
      return themeName != null && themeName.equals(context.getString(R.string.app_theme));
    }
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  public void onDelayedAdLoad() {
  }

  protected void onToolbarSwatchReady(int swatch, int index) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before the toolbar lookup, since findViewById can only find the toolbar once the
    // content view is set.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        // Index 0 with the saved theme color; subclasses that care override onToolbarSwatchReady.
        onToolbarSwatchReady(SettingsHelper.getThemeColor(this), 0);
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isParentReachable() && getParentClassName() != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  protected void setToolbarTitle(int titleId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleId);
    } else {
      // Without an action bar the window's own title is set instead.
      setTitle(titleId);
    }
  }

  /**
   * The inflater and search flag are ignored here; only the menu goes to the framework's handler.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      String parent = getParentClassName();
      if (parent != null) {
        Intent intent = new Intent();
        intent.setClassName(this, parent);
        // CLEAR_TOP brings back an existing parent instance and closes the screens above it,
        // instead of stacking a new parent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityLauncher.launchActivity(this, intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The first parent in getParentClassNamesArray that is not this screen, or null.
   */
  private String getParentClassName() {
    String[] names = getParentClassNamesArray();
    if (names != null) {
      for (String name : names) {
        // Skipping this class's own name keeps a screen from navigating to itself; empty names are
        // skipped too.
        if (name != null && name.length() > 0 && !name.equals(getClass().getName())) {
          return name;
        }
      }
    }
    return null;
  }
}
