/*
 * Holds the two states that AudioService and AudioFocusHelper set as the focus is granted, lost or
 * abandoned.
 */
package com.mivorio.dev127586.app859697;

/**
 * Whether AudioService holds the audio focus.
 */
public enum AudioFocus {
    FOCUSED, NO_FOCUS
}
