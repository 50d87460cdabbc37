/*
 * Preference fragment that adds no preferences in onCreatePreferences. Because the method is
 * final, subclasses cannot add any there either.
 */
package com.alrebex.songandlyrics.bestapps;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
