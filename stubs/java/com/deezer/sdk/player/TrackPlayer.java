// Stand-in for the Deezer Android SDK's track player: plays catalogue tracks on a clock, with no sound.
package com.deezer.sdk.player;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.deezer.sdk.model.Track;
import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.request.DeezerRequestFactory;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.player.event.OnBufferErrorListener;
import com.deezer.sdk.player.event.OnBufferProgressListener;
import com.deezer.sdk.player.event.OnBufferStateChangeListener;
import com.deezer.sdk.player.event.OnPlayerErrorListener;
import com.deezer.sdk.player.event.OnPlayerProgressListener;
import com.deezer.sdk.player.event.OnPlayerStateChangeListener;
import com.deezer.sdk.player.event.PlayerState;
import com.deezer.sdk.player.exception.NotAllowedToPlayThatSongException;
import com.deezer.sdk.player.exception.TooManyPlayersExceptions;
import com.deezer.sdk.player.networkcheck.WifiAndMobileNetworkStateChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays on a clock with no audio: once started, it adds TICK to the position every second on the
 * main looper until the position reaches the track's duration, which is the catalogue's seconds
 * times 1000, and then sets PLAYBACK_COMPLETED. The SDK's player streams the track instead.
 */
public class TrackPlayer {

    private static final long TICK = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnBufferProgressListener> bufferProgressListeners = new ArrayList<>();
    private final List<OnPlayerErrorListener> errorListeners = new ArrayList<>();
    private final List<OnPlayerStateChangeListener> stateListeners = new ArrayList<>();
    private final List<OnPlayerProgressListener> progressListeners = new ArrayList<>();
    private PlayerState state = PlayerState.STARTED;
    private Track track;
    private long position;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            position = Math.min(position + TICK, getTrackDuration());
            for (OnPlayerProgressListener listener : progressListeners) listener.onPlayerProgress(position);
            if (position < getTrackDuration()) handler.postDelayed(this, TICK);
            else setState(PlayerState.PLAYBACK_COMPLETED);
        }
    };

    public TrackPlayer(Application application, DeezerConnect deezerConnect, WifiAndMobileNetworkStateChecker checker)
            throws DeezerError, TooManyPlayersExceptions, NotAllowedToPlayThatSongException {}

    /**
     * The listener is dropped here and in addOnBufferStateChangeListener, so buffer errors and
     * buffer state changes are never reported, unlike the SDK player.
     */
    public void addOnBufferErrorListener(OnBufferErrorListener listener) {}

    public void addOnBufferStateChangeListener(OnBufferStateChangeListener listener) {}

    public void addOnBufferProgressListener(OnBufferProgressListener listener) {
        bufferProgressListeners.add(listener);
    }

    public void addOnPlayerErrorListener(OnPlayerErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void addOnPlayerProgressListener(OnPlayerProgressListener listener) {
        progressListeners.add(listener);
    }

    public void playTrack(long trackId) {
        handler.removeCallbacks(tick);
        Track found = null;
        try {
            found = (Track) DeezerRequestFactory.requestTrack(trackId).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (found == null || !found.isReadable()) {
            for (OnPlayerErrorListener listener : errorListeners) listener.onPlayerError(new NotAllowedToPlayThatSongException(), position);
            return;
        }
        track = found;
        position = 0;
        setState(PlayerState.READY);
        // Buffering is reported as complete at once with 100, where the SDK reports a growing
        // percentage while the track downloads.
        for (OnBufferProgressListener listener : bufferProgressListeners) listener.onBufferProgress(100);
        play();
    }

    public void play() {
        if (track != null && (state == PlayerState.READY || state == PlayerState.PAUSED)) {
            setState(PlayerState.PLAYING);
            handler.postDelayed(tick, TICK);
        }
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            handler.removeCallbacks(tick);
            setState(PlayerState.PAUSED);
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
        position = 0;
        setState(PlayerState.STOPPED);
    }

    public void release() {
        handler.removeCallbacks(tick);
        setState(PlayerState.RELEASED);
    }

    public void seek(long timePosition) {
        position = Math.max(0, Math.min(timePosition, getTrackDuration()));
        for (OnPlayerProgressListener listener : progressListeners) listener.onPlayerProgress(position);
    }

    public boolean isAllowedToSeek() {
        return track != null;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public long getTrackDuration() {
        return track == null ? 0 : track.getDuration() * 1000L;
    }

    private void setState(PlayerState newState) {
        state = newState;
        for (OnPlayerStateChangeListener listener : stateListeners) listener.onPlayerStateChange(state, position);
    }
}
