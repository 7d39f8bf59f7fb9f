package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the switches of res/xml/prefs.xml, stored in the default shared
 * preferences that GameSettings reads.
 */
public class GameSettingsActivity extends PreferenceActivity {
    public static void launch(Activity fromActivity) {
        fromActivity.startActivity(new Intent(fromActivity, GameSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        Ga.sendScreenView(this, Ga.SC_SETTINGS);
    }
}
