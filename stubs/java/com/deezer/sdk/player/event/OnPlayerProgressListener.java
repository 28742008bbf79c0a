// Stand-in for the Deezer Android SDK's player listener OnPlayerProgressListener.
package com.deezer.sdk.player.event;

public interface OnPlayerProgressListener {

    void onPlayerProgress(long timePosition);
}
