// Stand-in for the Deezer Android SDK's player listener OnBufferStateChangeListener.
package com.deezer.sdk.player.event;

public interface OnBufferStateChangeListener {

    void onBufferStateChange(BufferState state, double percent);
}
