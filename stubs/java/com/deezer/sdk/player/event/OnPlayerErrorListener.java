// Stand-in for the Deezer Android SDK's player listener OnPlayerErrorListener.
package com.deezer.sdk.player.event;

public interface OnPlayerErrorListener {

    void onPlayerError(Exception e, long timePosition);
}
