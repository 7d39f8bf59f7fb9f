/*
 * Shows the about screen: its text view gets the whole raw about resource as one string, then the
 * font helper runs and the screen view is sent through Ga.
 */
package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows what the game is, from the raw about text.
 */
public class AboutActivity extends OurActivity {
    public static void launch(Activity fromActivity) {
        // Any activity can open it; no extras are passed.
        fromActivity.startActivity(new Intent(fromActivity, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_text)).setText(
                Utils.loadRawResourceAsString(this, R.raw.about));
        TypefaceUtils.applyCustomFont(this);
        Ga.sendScreenView(this, Ga.SC_ABOUT);
    }
}
