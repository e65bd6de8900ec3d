/*
 * Preferences fragment whose onCreatePreferences loads no preference resources or entries.
 */
package com.ixlerel.dev14624.app612707;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  @Override public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
  }
}
