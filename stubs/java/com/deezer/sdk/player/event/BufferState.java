// Stand-in for the Deezer Android SDK's buffer states.
package com.deezer.sdk.player.event;

public enum BufferState {
    IDLE, STARTED, PAUSED, STOPPED
}
