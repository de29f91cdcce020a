/*
 * Runs the lookup on the AsyncTask worker. Only the first url is read, through a fresh retriever
 * that is released on every path, and onPostExecute hands the fields to the listener on the main
 * thread.
 */
package com.solnorex.onepieceringtone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote file from its url. A url that cannot be read gives empty fields,
 * so the listener falls back to the item's own.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final Listener listener;

  public RemoteTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      // setDataSource and extraction fail with runtime exceptions, so this one catch turns any of
      // them into all-null fields.
      return new TrackInfo(null, null, null, null);
    } finally {
      try {
        // release declares IOException here, so it must be caught. A failed release is ignored
        // because the result is already chosen.
        retriever.release();
      } catch (IOException e) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info.title, info.artist, info.album, info.year);
  }
}
