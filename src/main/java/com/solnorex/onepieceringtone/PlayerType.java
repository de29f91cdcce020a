/*
 * Kinds of player; STREAM is the only value defined.
 */
package com.solnorex.onepieceringtone;

public enum PlayerType {
  STREAM
}
