/*
 * doInBackground reads the tags of one asset through MediaMetadataRetriever, and onPostExecute
 * passes title, artist, album and year to the listener.
 */
package com.solnorex.onepieceringtone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset. A file that cannot be read gives empty fields, so the listener
 * falls back to the item's own.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final Listener listener;

  public AssetTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    // Only the first descriptor is read; the rest are ignored.
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Offset and length pick the asset's bytes out of the descriptor, which can span a larger
      // file.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      return new TrackInfo(null, null, null, null);
    } finally {
      // Both the retriever and the descriptor are freed on every path; an IOException from closing
      // is ignored.
      try {
        retriever.release();
        file.close();
      } catch (IOException e) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info.title, info.artist, info.album, info.year);
  }
}
