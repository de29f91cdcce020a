/*
 * Drives setting a track as the ringtone, notification or alarm sound from the soundboard's
 * context menu. In these tests, menu groups 1, 2 and 3 lead to the ringtone, the notification and
 * the alarm. setUp launches Audio436983 in an AppHost and records every RINGTONE_SET or ERROR
 * local broadcast from SetRingtoneService into results, in arrival order. select(), click() and
 * allowWriteSettings() let a test stage each permission step: the settings screen, the storage
 * request and the rationale. assertDefaultSound() then checks the system default URI, its media
 * store row and the copied bytes.
 */
package com.solnorex.onepieceringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * Common prefix of SetRingtoneService's actions and extras.
   */
  private static final String SERVICE = "com.solnorex.onepieceringtone.SetRingtoneService.";
  /**
   * Asset folder of the tracks; asset() reads from it, and the direct service call passes it as
   * AUDIO_FOLDER.
   */
  private static final String FOLDER = "Audio436983/playlist_854271_731979_436983";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new instance per test, so each test starts with an empty list.
   */
  private final List<Intent> results = new ArrayList<Intent>();
  private AppHost host;
  private Audio436983 activity;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    activity = host.launch(Audio436983.class, null).get();
    IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
    filter.addAction(SERVICE + "ERROR");
    // Registered through LocalBroadcastManager, so only broadcasts sent through that manager in
    // this process are recorded.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent);
      }
    }, filter);
  }

  @Test
  public void longPressSetsTheTrackAsRingtoneNotificationAndAlarmAfterTheGrants() throws Exception {
    // Write settings is denied first, so the positive button has to send the user to the system
    // settings screen.
    allowWriteSettings(false);
    select(1, 1);
    click(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    allowWriteSettings(true);
    // -1 is Activity.RESULT_OK. With the app op now allowed, the activity moves on to asking for
    // storage.
    shadowOf(activity).receiveResult(settings.intent, -1, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The request code matches the menu group: 1 here, and 3 for the alarm in the rationale test.
    assertEquals(1, request.requestCode);
    // The permission is granted in the shadow as well as reported as granted to the callback.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, request.requestedPermissions,
        new int[]{PackageManager.PERMISSION_GRANTED});
    host.settle();
    // Row 1 of the list is tone_c.wav.
    assertDefaultSound(RingtoneManager.TYPE_RINGTONE, asset("tone_c.wav"), Environment.DIRECTORY_RINGTONES,
        MediaStore.Audio.Media.IS_RINGTONE);

    // With both grants now held, later choices set their sound without any dialog.
    select(2, 0);
    host.settle();
    assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, asset("tone_a.wav"),
        Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION);
    select(3, 2);
    host.settle();
    assertDefaultSound(RingtoneManager.TYPE_ALARM, asset("tone_e.wav"), Environment.DIRECTORY_ALARMS,
        MediaStore.Audio.Media.IS_ALARM);
    // Each of the three sounds produced exactly one broadcast, and assertDefaultSound saw
    // RINGTONE_SET as the latest each time.
    assertEquals(3, results.size());

    // A web track is read from its url.
    final byte[] served = "served song bytes".getBytes();
    // Port 0 picks a free loopback port. The handler answers every path with the same bytes and a
    // 200 status.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, served.length);
        exchange.getResponseBody().write(served);
        exchange.close();
      }
    });
    server.start();
    AudioItem.Builder web = new AudioItem.Builder();
    web.file = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/song.mp3";
    web.type = AudioItem.Type.FILE;
    ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.items.add(web.build());
    // The web track was appended to the adapter's own list, so it is row 3 without a reload.
    select(2, 3);
    host.settle();
    // The server stops only after settling, once the copy has been read.
    server.stop(0);
    assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, served, Environment.DIRECTORY_NOTIFICATIONS,
        MediaStore.Audio.Media.IS_NOTIFICATION);
  }

  /**
   * Negative button on the write-settings dialog: the pending sound must be dropped.
   */
  @Test
  public void confirmDialogsAskOnYesAndDropThePendingSoundOnNoOrCancel() {
    allowWriteSettings(false);
    select(1, 0);
    click(DialogInterface.BUTTON_NEGATIVE);
    allowWriteSettings(true);
    // A later success result with request code 50 arrives after the refusal.
    activity.onActivityResult(50, -1, null);
    allowWriteSettings(false);
    select(2, 0);
    // Cancelling the dialog must drop the pending sound just as No does.
    ShadowDialog.getLatestDialog().cancel();
    host.settle();
    allowWriteSettings(true);
    activity.onActivityResult(50, -1, null);
    // Neither grant arriving afterwards resumes the dropped sound.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertNull(shadowOf(activity).getLastRequestedPermission());

    // Storage refused once before: the rationale dialog comes first.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    select(3, 0);
    // No permission request yet, because the rationale dialog is showing instead.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    click(DialogInterface.BUTTON_POSITIVE);
    // The positive button on the rationale issues the storage request, with the alarm's code 3.
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    select(2, 1);
    // No on the notification's rationale drops that sound.
    click(DialogInterface.BUTTON_NEGATIVE);
    Dialog rationale = ShadowDialog.getLatestDialog();
    activity.onActivityResult(50, -1, null);
    // The late result opens no new dialog; the latest is still the refused rationale.
    assertTrue(rationale == ShadowDialog.getLatestDialog());
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    // No choice in this test got as far as starting SetRingtoneService.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void eachCaseThatCannotBeSetShowsItsToastAndAFailedCopyBroadcastsAnError() {
    allowWriteSettings(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Row 9 lies past the three tracks.
    select(2, 9);
    assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
    AudioItem.Builder live = new AudioItem.Builder();
    live.file = "http://localhost/stream";
    live.title = "Radio";
    live.type = AudioItem.Type.LIVE_STREAM;
    ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.items.add(live.build());
    // The appended live stream is row 3.
    select(2, 3);
    assertEquals("A live stream can't be set as the notification sound.",
        ShadowToast.getTextOfLatestToast());
    // PHONE_TYPE_NONE reports a device without a phone, which blocks the ringtone case.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    select(1, 0);
    assertEquals("This device has no phone: unable to set a ringtone.",
        ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    select(3, 0);
    assertEquals("No external storage: unable to set the alarm sound.",
        ShadowToast.getTextOfLatestToast());
    // None of the refusals started the service.
    assertNull(shadowOf(app).getNextStartedService());

    // The service is driven directly with an asset name that does not exist, bypassing the
    // screen's checks.
    AudioItem.Builder missing = new AudioItem.Builder();
    missing.file = "no_such_tone.wav";
    missing.type = AudioItem.Type.FILE;
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(SERVICE + "AUDIO_ITEM", missing.build());
    intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
    intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    host.settle();
    assertEquals(SERVICE + "ERROR", results.get(0).getAction());
    // The first broadcast is the error, and its message names the missing file.
    assertTrue(results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE").contains("no_such_tone.wav"));
    // After the failed copy, the alarm default stays unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }

  /**
   * The menu item's id carries the row and its group carries the kind of sound; settling lets the
   * resulting work finish before any assertion.
   */
  private void select(int group, int row) {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.settle();
  }

  /**
   * Assumes the latest dialog is an AppCompat AlertDialog; the cast fails otherwise.
   */
  private void click(int which) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    host.settle();
  }

  /**
   * Sets the WRITE_SETTINGS app op for this uid and package to allowed or errored, which the
   * write-settings step in these tests depends on.
   */
  private void allowWriteSettings(boolean allowed) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /**
   * Reads the track's first 8044 bytes and asserts that a single read filled the buffer, so the
   * expected content has exactly that length.
   */
  private byte[] asset(String track) throws IOException {
    InputStream in = app.getAssets().open(FOLDER + "/" + track);
    byte[] bytes = new byte[8044];
    assertEquals(bytes.length, in.read(bytes));
    in.close();
    return bytes;
  }

  /**
   * First requires the latest broadcast to be RINGTONE_SET. It then queries the default URI for
   * the file path and the flag column, and compares the file's bytes with the expected ones.
   */
  private void assertDefaultSound(int type, byte[] expected, String directory, String flag)
      throws Exception {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    assertEquals(SERVICE + "RINGTONE_SET", results.get(results.size() - 1).getAction());
    Cursor row = app.getContentResolver().query(uri,
        new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null);
    assertTrue(row.moveToFirst());
    // The media store names the file inside the folder.
    File file = new File(row.getString(0));
    // The parent folder must be the standard directory for that kind, e.g.
    // Environment.DIRECTORY_RINGTONES for the ringtone.
    assertEquals(directory, file.getParentFile().getName());
    // The flag column, e.g. IS_ALARM, is 1 on the row for that kind.
    assertEquals(1, row.getInt(1));
    row.close();
    assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
  }
}
