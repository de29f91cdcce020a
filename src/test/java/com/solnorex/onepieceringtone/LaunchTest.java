/*
 * Checks that StartApp lists exactly two launcher activities, and that the soundboard and the
 * gallery each open with their toolbar title and three rows. Each activity is launched through its
 * own AppHost. The gallery must also show its support action bar.
 */
package com.solnorex.onepieceringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void eachLauncherActivityOpensWithItsToolbarTitleAndRows() {
    assertEquals(2, StartApp.launchers().size());
    AppHost host = new AppHost();
    AppCompatActivity soundboard = host.launch(Audio436983.class, null).get();
    assertEquals("Ringtones", StartApp.title(soundboard));
    assertEquals(3, ((RecyclerView) soundboard.findViewById(R.id.recycler)).getAdapter().getItemCount());
    AppCompatActivity gallery = new AppHost().launch(Gallery175638.class, null).get();
    assertEquals("Wallpapers", StartApp.title(gallery));
    assertEquals(3, ((RecyclerView) gallery.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertTrue(gallery.getSupportActionBar().isShowing());
  }
}
