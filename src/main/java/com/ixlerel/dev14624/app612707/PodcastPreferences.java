/*
 * Hosts one preferences fragment filled from the podcast preferences XML, while getPlayerType lets
 * other code read the chosen setting without opening the screen.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * The podcast settings: whether an episode is streamed or downloaded before it plays.
 */
public class PodcastPreferences extends AppCompatActivity {

    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The player type set in the settings; STREAM until one is set.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text is not a PlayerType name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.preferences_title);
        // After a recreation the restored fragment is found here, so no second one is added.
        AndromoPreferencesFragment fragment =
                (AndromoPreferencesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new AndromoPreferencesFragment();
            // commitNow runs the transaction at once, so the fragment exists and is created before
            // preferences are added to it below.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        }
        // The fragment itself loads no preferences; a restored one has none either.
        fragment.addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
