/*
 * Static switches with constant answers; the private constructor keeps the class from being
 * instantiated.
 */
package com.solnorex.onepieceringtone;

/**
 * The app offers no cache settings: caching is on, and queued entries are not downloaded on their
 * own.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isAutoCacheEnabled() {
        return false;
    }
}
