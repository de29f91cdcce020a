/*
 * Reads the player type stored under PLAYER_TYPE in the default shared preferences, falling back
 * to STREAM when the key is absent.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
  }
}
