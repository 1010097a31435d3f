/*
 * Lists the ways the playback service can play a track; streaming is the only one.
 */
package com.mivorio.dev842139.app982151;

/**
 * How the playback service plays a track; the pages send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
