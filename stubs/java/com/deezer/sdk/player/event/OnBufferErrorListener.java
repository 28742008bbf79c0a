// Stand-in for the Deezer Android SDK's player listener OnBufferErrorListener.
package com.deezer.sdk.player.event;

public interface OnBufferErrorListener {

    void onBufferError(Exception e, double percent);
}
