/*
 * Holds one status reading in public int fields plus a song title, and hands out a single shared
 * empty instance that serves as the "no figures" marker.
 */
package com.solnorex.onepieceringtone;

/**
 * A live stream server's status figures, as its status page reports them.
 */
public class AudioTrack {
  private static final AudioTrack EMPTY = new AudioTrack();

  public int currentListeners;
  public int streamStatus;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  String songTitle = "";

  /**
   * The shared "no figures" track. Callers compare against it by reference.
   */
  public static AudioTrack empty() {
    // This is always the same object, so writing its public fields changes them for every caller
    // that holds it.
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
