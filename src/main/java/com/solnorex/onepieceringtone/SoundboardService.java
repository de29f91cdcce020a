/*
 * Overrides the five action getters of AudioService with strings under the soundboard's own
 * prefix. Playback itself is inherited unchanged.
 */
package com.solnorex.onepieceringtone;

/**
 * The AudioService the soundboard binds, with its own actions.
 */
public class SoundboardService extends AudioService {

    @Override
    public String getPlayAction() {
        return "com.solnorex.onepieceringtone.soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return "com.solnorex.onepieceringtone.soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return "com.solnorex.onepieceringtone.soundboard.action.STOP";
    }

    @Override
    public String getPreviousAction() {
        return "com.solnorex.onepieceringtone.soundboard.action.PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return "com.solnorex.onepieceringtone.soundboard.action.NEXT";
    }
}
