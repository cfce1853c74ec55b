/*
 * Names the playback mode; STREAM is the only mode defined.
 */
package com.mivorio.dev127586.app859697;

/**
 * How the player is set to play tracks: STREAM plays each from its source as it arrives.
 */
public enum PlayerType {
    STREAM
}
