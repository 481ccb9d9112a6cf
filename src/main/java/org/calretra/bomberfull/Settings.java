/*
 * Shows the preference screen built from the settings resource. Its customize entry puts the game
 * view into state 7 and closes this screen, so the view comes back in front.
 */
package org.calretra.bomberfull;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.calretra.bomber.R;

// Zoom level and sound in the default preferences, and the way into the control layout screen.
public class Settings extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        findPreference("customize").setOnPreferenceClickListener(preference -> {
            // Done on that screen returns to the screen the settings were opened from.
            theview.activity.view.setGameState(7);
            finish();
            return true;
        });
    }
}
