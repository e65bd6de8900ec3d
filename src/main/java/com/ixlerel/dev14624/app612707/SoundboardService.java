/*
 * Plays short audio clips on top of AudioService. Commands arrive as intents whose action strings
 * onStartCommand sends to the matching base-class operation, and the action getters hand out those
 * same strings. While the service lives, a receiver turns the audio-becoming-noisy broadcast into
 * a pause. Audio focus is requested and abandoned through focusHelper, using a cached
 * AudioFocusRequest on Android O and later and the music stream on older versions. The playback
 * lifecycle hooks are final and empty, so clip events produce no further callbacks.
 */
package com.ixlerel.dev14624.app612707;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once and reused, so abandonFocus passes the same request object that requestFocus
     * used; the platform pairs an abandon with the request it was given.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Audio becoming noisy, for example when headphones are unplugged, is turned into a PAUSE
     * intent that is handed to onStartCommand in this process rather than sent through the system.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                final Intent pauseIntent = new Intent("com.ixlerel.dev14624.app612707.soundboard.action.PAUSE",
                        null, context, AudioService.class);
                pauseIntent.putExtra("com.ixlerel.dev14624.app612707.extra.IGNORE_PAUSE_IF_STOPPED", true);

                // Deliver the pause directly to this service.
                onStartCommand(pauseIntent,0,0);
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, and any registration failure is swallowed so
            // service creation goes on.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // Nothing to do here.
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver is not registered, for instance if
            // registration failed in onCreate; the catch keeps onDestroy from failing.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Nothing to do here.
        }
    }

    /**
     * Runs once the player has finished preparing: the state is marked Playing and the
     * notification shows the title plus the playing label before playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);

        final String title = getTrackTitle()
                + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(title);

        startPlayer();
    }

    /**
     * The final empty hooks stop subclasses from reacting to title, position or playback events.
     */
    @Override
    protected final void onTrackTitle(String title) {
        //title is ignored
    }

    @Override
    protected final void onTrackPosition(String url, long position) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    /**
     * Fixed and final, so subclasses cannot change the mode or style that AudioService reads.
     */
    @Override
    final int getPlaybackMode() {
        return PLAYBACK_MODE_SINGLE;
    }

    @Override
    final int getPlaybackStyle() {
        return PLAYBACK_STYLE_CLIPS;
    }

    /**
     * If a clip is already playing, the current player is rewound to 0, when it supports seeking,
     * before the base class handles the new request.
     */
    @Override
    final void startPlayback(final Intent intent) {
        if (playbackState == AudioService.PlaybackState.Playing) {
            // reset seek position if already playing
            if (player != null && player.canExecute(AudioPlayer.Command.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.startPlayback(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is skipped, and an action that matches no branch falls through without
        // doing anything.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app612707.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.ixlerel.dev14624.app612707.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.ixlerel.dev14624.app612707.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.ixlerel.dev14624.app612707.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.ixlerel.dev14624.app612707.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.ixlerel.dev14624.app612707.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.ixlerel.dev14624.app612707.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ixlerel.dev14624.app612707.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the Service, but don't want it to restart in case it's killed.
    }

    /**
     * These getters return exactly the strings onStartCommand matches, so intents built from them
     * reach the matching branch.
     */
    @Override
    public final String getPlayAction() {
        return "com.ixlerel.dev14624.app612707.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ixlerel.dev14624.app612707.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ixlerel.dev14624.app612707.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.ixlerel.dev14624.app612707.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ixlerel.dev14624.app612707.soundboard.action.REWIND";
    }

    /**
     * Focus is requested only when it is not already held and a helper exists. The state changes
     * to Focused only when the helper reports success, so a refused request leaves it unchanged.
     */
    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioService.AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.requestFocus(buildFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.Focused;
                }
            }
        } else {
            if (audioFocus != AudioService.AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioService.AudioFocus.Focused;
                }
            }
        }
    }

    /**
     * Mirrors requestFocus: focus is released only when it is held, and NoFocus is set only when
     * the helper reports success.
     */
    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioService.AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.abandonFocus(buildFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.NoFocus;
                }
            }
        } else {
            if (audioFocus == AudioService.AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.abandonFocus()) {
                    audioFocus = AudioService.AudioFocus.NoFocus;
                }
            }
        }
    }

    /**
     * Asks for full, non-transient focus. It accepts a delayed grant and lets the listener pause
     * playback instead of the system ducking the volume. The shown callers build it only when
     * focusHelper is non-null, and the first request built, with its audio attributes, is kept for
     * good.
     */
    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }
}
