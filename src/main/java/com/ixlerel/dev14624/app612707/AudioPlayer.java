/*
 * Wraps a single MediaPlayer and mirrors its lifecycle in the state field, advancing it after each
 * call the wrapper makes and in the prepared, completion and error callbacks. Commands check
 * canExecute first and are dropped without effect in states where the MediaPlayer would reject
 * them; in those states the duration and position queries return -1. The calls must come in order:
 * setDataSource once, then prepareAsync, then start, pause or seek after onPrepared. release is
 * final, and every callback is forwarded to the owning AudioService.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * One MediaPlayer for one track. It follows the MediaPlayer state machine so callers can ask
 * whether a command is legal now (canExecute) instead of provoking an error.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Commands a caller can test with canExecute; GET_POSITION also guards getDuration and
     * isPrepared.
     */
    public enum Command { START, PAUSE, SEEK_TO, GET_POSITION }

    /**
     * Tracked here because MediaPlayer does not expose its own state.
     */
    private enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, Completed, Error, End }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService listener;
    /**
     * Starts at Idle, where no command passes canExecute; End is terminal.
     */
    private State state = State.Idle;

    AudioPlayer(Context context, AudioService listener) {
        this.listener = listener;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /** A remote URL or the path of a local file. */
    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        // Set only after setDataSource returns, so a thrown IOException leaves the state Idle.
        state = State.Initialized;
    }

    /** An asset, which must be stored uncompressed. */
    void setDataSource(AssetFileDescriptor afd) throws IOException {
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed in finally even when setDataSource fails; MediaPlayer lets the caller close
            // the descriptor as soon as that call returns.
            afd.close();
        }
        state = State.Initialized;
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
        // Preparing lasts until onPrepared or onError, and no command passes canExecute in the
        // meantime.
        state = State.Preparing;
    }

    public boolean canExecute(Command command) {
        switch (command) {
            case START:
                // Started is included so a repeated start passes, and Completed lets a finished
                // track play again.
                return state == State.Prepared || state == State.Paused || state == State.Completed
                        || state == State.Started;
            case PAUSE:
                // Paused is included so pausing twice passes the check.
                return state == State.Started || state == State.Paused;
            case SEEK_TO:
            case GET_POSITION:
                // The states in which MediaPlayer reports duration and position and accepts a
                // seek.
                return state == State.Prepared || state == State.Started || state == State.Paused
                        || state == State.Completed;
            default:
                return false;
        }
    }

    void start() {
        if (canExecute(Command.START)) {
            mediaPlayer.start();
            state = State.Started;
        }
    }

    void pause() {
        if (canExecute(Command.PAUSE)) {
            mediaPlayer.pause();
            state = State.Paused;
        }
    }

    public void seekTo(int millis) {
        if (canExecute(Command.SEEK_TO)) {
            // The state stays as it is, because a seek doesn't move the player to another state.
            mediaPlayer.seekTo(millis);
        }
    }

    /** -1 while unknown. */
    int getDuration() {
        return canExecute(Command.GET_POSITION) ? mediaPlayer.getDuration() : -1;
    }

    /** -1 while unknown. */
    int getCurrentPosition() {
        return canExecute(Command.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
    }

    boolean isPrepared() {
        return canExecute(Command.GET_POSITION);
    }

    void setVolume(float volume) {
        // Skipped after release, where MediaPlayer would throw IllegalStateException.
        if (state != State.End) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    void release() {
        if (state != State.End) {
            mediaPlayer.release();
            // End makes every later command fail canExecute and turns a second release into a
            // no-op.
            state = State.End;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the listener runs, so the service can seek and start the player
        // from within its own onPrepared.
        state = State.Prepared;
        listener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.Completed;
        listener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.Error;
        // The listener's answer goes back to MediaPlayer, where true marks the error as handled so
        // onCompletion is not called for it.
        return listener.onError(mp, what, extra);
    }
}
