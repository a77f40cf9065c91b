package com.dralerio.tembangkenanganoffline;

/**
 * How the audio service plays; the screens send the ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /**
     * The only constant, ordinal 0; the ordinal is what the screens send.
     */
    STREAM
}
