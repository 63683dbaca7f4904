package com.obmeno.Nightingalebirdsounds;

/**
 * How the player gets remote audio: STREAM plays it straight from the network.
 */
public enum PlayerMode {
    /**
     * This is the only mode there is.
     */
    STREAM
}
