/*
 * Single-method callback that receives a whole TrackInfo when a lookup ends.
 */
package com.solnorex.onepieceringtone;

public interface TrackInfoCallback {
  /**
   * info is null when nothing could be read.
   */
  void onTrackInfo(TrackInfo info);
}
