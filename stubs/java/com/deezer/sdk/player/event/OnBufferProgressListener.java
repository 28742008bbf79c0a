// Stand-in for the Deezer Android SDK's player listener OnBufferProgressListener.
package com.deezer.sdk.player.event;

public interface OnBufferProgressListener {

    void onBufferProgress(double percent);
}
