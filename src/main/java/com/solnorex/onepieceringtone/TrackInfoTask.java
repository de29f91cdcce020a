/*
 * Shared base for the metadata lookups. It fixes AsyncTask's progress type to Void and holds the
 * four-string listener that RemoteTrackInfoTask reports to.
 */
package com.solnorex.onepieceringtone;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details, cancelled through cancel(boolean).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  public interface Listener {
    void onTrackInfo(String title, String artist, String album, String year);
  }
}
