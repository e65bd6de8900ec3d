/*
 * Builds a three-track Playlist from the first three entries of the audio player's parallel file,
 * title, description and type resource arrays, then moves its current index with next, previous
 * and setCurrentIndex under each repeat and shuffle mode. Each test builds its own fresh playlist,
 * and index -1 stands for no current track.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Arrays;
import java.util.Set;

/**
 * Track order of the audio player's three tones, built from its resource arrays: next and previous
 * under each repeat mode, and shuffle.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The audio player's three asset tones, as its resource arrays name them first. */
    private static Playlist audioPlayerPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        // Both lists' type and file arrays must pass isExpandable before the audio player's arrays
        // are used below.
        assertTrue("the audio player's list names the podcast feed", Playlist.isExpandable(context,
                R.array.Audioplayer_1582770685_4b50484168_track_types, R.array.Audioplayer_1582770685_4b50484168_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast_1582770721_e2d75b5987_track_types,
                R.array.Podcast_1582770721_e2d75b5987_track_files));
        Resources res = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The id is set before addTracks and build. Every playlist built here gets the same id,
        // and the isPlayingFrom check in the shuffle test relies on two separately built playlists
        // matching.
        expander.id = "Audioplayer_1582770685_4b50484168/playlist_1";
        // Arrays.copyOf cuts each array to its first three entries, so the arrays stay parallel at
        // index 0 to 2 however long the resources are.
        return expander.addTracks(
                Arrays.copyOf(res.getStringArray(R.array.Audioplayer_1582770685_4b50484168_track_files), 3),
                Arrays.copyOf(res.getStringArray(R.array.Audioplayer_1582770685_4b50484168_track_titles), 3),
                Arrays.copyOf(res.getStringArray(R.array.Audioplayer_1582770685_4b50484168_track_descriptions), 3),
                Arrays.copyOf(res.getStringArray(R.array.Audioplayer_1582770685_4b50484168_track_types), 3)).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = audioPlayerPlaylist();
        // A freshly built playlist has no current track until next moves it to index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("repeat off stays on the first track", 0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Index 2 is the last of three, so a completed track under repeat off leaves no current
        // track.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals("repeat off ends after the last track", -1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays index 1 only when the track completed, and a manual next still
        // advances, here from 1 to 2.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways, 2 to 0 on next and 0 back to 2 on previous.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("audio/tone_e.wav", playlist.getCurrentItem().uri);
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = audioPlayerPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The shuffle is taken after index 1 is made current, so the shuffled order runs from that
        // track.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        played.add(playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        played.add(playlist.getCurrentIndex());
        // Three distinct indices in the set show that no track repeated across the three
        // positions.
        assertEquals(3, played.size());
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals("the shuffled order ends too", -1, playlist.getCurrentIndex());

        Playlist other = audioPlayerPlaylist();
        assertTrue(other.isPlayingFrom(playlist));
        other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean differed = false;
        // Two random orders of three tracks can match by chance, so the loop reshuffles up to 20
        // times before the assertion counts it as a failure.
        for (int i = 0; i < 20 && !differed; i++) {
            other.shuffle();
            differed = !other.sharesOrderWith(playlist);
        }
        assertTrue(differed);
        // Back in SEQUENTIAL mode, next follows plain index order again, 0 to 1, whatever the
        // shuffled order was.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("sequential again after shuffle", 1, playlist.getCurrentIndex());
    }
}
