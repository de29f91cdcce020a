/*
 * Immutable holder for four metadata strings, built directly or from a MediaMetadataRetriever.
 * RemoteTrackInfoTask builds one per lookup and passes its fields to its listener.
 */
package com.solnorex.onepieceringtone;

import android.media.MediaMetadataRetriever;

/**
 * A track's metadata fields. Any of them is null when the source does not hold it.
 */
public class TrackInfo {
  public final String title;
  public final String artist;
  public final String album;
  public final String year;

  public TrackInfo(String title, String artist, String album, String year) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /**
   * Reads the fields from a retriever whose data source is set.
   */
  static TrackInfo from(MediaMetadataRetriever retriever) {
    // Each field is extractMetadata's raw string for its key, so the year stays text and a key
    // missing from the source yields null.
    return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
  }
}
