/*
 * Checks the five game switches end to end: their keys and defaults in the default shared
 * preferences, the settings screen's check boxes, and what each switch changes in play, namely the
 * keypad order, the keypad side in landscape, sound effects, music and sending hits. Values are
 * written straight to the preferences, and a fresh activity, or a pause and resume, picks them up.
 */
package br.net.velnovio.pf913;

import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static br.net.velnovio.pf913.Game.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * KEYS and DEFAULTS line up by index; only the two keypad switches start off.
     */
    private static final String[] KEYS = { GameSettings.PREF_KEYPAD_INVERT, GameSettings.PREF_KEYPAD_LEFT,
            GameSettings.PREF_SFX_ENABLED, GameSettings.PREF_BGM_ENABLED, GameSettings.PREF_SEND_STATISTICS };
    private static final boolean[] DEFAULTS = { false, false, true, true, true };

    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        freshProcess();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * commit writes synchronously, so the value is there before the next activity reads it.
     */
    private void set(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    @Test
    public void settingsScreenStoresTheFiveSwitchesUnderTheGameKeys() {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < KEYS.length; i++) {
            assertTrue(KEYS[i], mPrefs.contains(KEYS[i]));
            // The fallback is the opposite of the default, so a missing key fails this check.
            assertEquals(KEYS[i], DEFAULTS[i], mPrefs.getBoolean(KEYS[i], !DEFAULTS[i]));
        }

        GameSettingsActivity s = Robolectric.buildActivity(GameSettingsActivity.class).setup().get();
        for (int i = 0; i < KEYS.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) s.findPreference(KEYS[i]);
            assertEquals(DEFAULTS[i], box.isChecked());
            // Flipping each box writes the flipped value under the same key.
            box.setChecked(!DEFAULTS[i]);
        }
        // GameSettings reads back all five flipped values from the same preferences.
        GameSettings game = GameSettings.instance(s);
        assertTrue(game.keypadInvert());
        assertTrue(game.keypadLeft());
        assertFalse(game.sfxEnabled());
        assertFalse(game.bgmEnabled());
        assertFalse(game.sendStatistics());
    }

    @Test
    public void invertPutsOneTwoThreeOnTop() {
        GameplayActivity a = play(0).get();
        // Without invert, 7 is the top-left key; with it, 1 is, and 9 sits at the end of the third
        // row.
        assertSame(key(a, "7"), a.findViewById(R.id.digit_row_0).findViewById(R.id.digit_button_0));
        // Clears the GameSettings singleton along with the rest before the switch changes.
        freshProcess();
        set(GameSettings.PREF_KEYPAD_INVERT, true);
        a = play(0).get();
        assertSame(key(a, "1"), a.findViewById(R.id.digit_row_0).findViewById(R.id.digit_button_0));
        assertSame(key(a, "3"), a.findViewById(R.id.digit_row_0).findViewById(R.id.digit_button_2));
        assertSame(key(a, "9"), a.findViewById(R.id.digit_row_2).findViewById(R.id.digit_button_2));
    }

    @Test
    @Config(qualifiers = "land")
    public void keypadLeftPutsTheKeypadFirstInLandscape() {
        LinearLayout area = play(0).get().findViewById(R.id.controls_and_gameplay_area);
        // By default the keypad container is the second child of the area.
        assertEquals(R.id.controls_container, area.getChildAt(1).getId());
        set(GameSettings.PREF_KEYPAD_LEFT, true);
        area = play(0).get().findViewById(R.id.controls_and_gameplay_area);
        assertEquals(R.id.controls_container, area.getChildAt(0).getId());
    }

    @Test
    public void soundMusicAndStatisticsSwitches() throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().onWindowFocusChanged(true);
        idle(100);
        SfxManager sfx = SfxManager.instance(c.get());
        MediaPlayer music = (MediaPlayer) get(sfx, "mMediaPlayer");
        assertTrue(music.isPlaying());
        assertFalse(hits().isEmpty());
        // Waits up to 500 × 10 ms = 5 s for mReady before playing an effect.
        for (int k = 0; k < 500 && !sfx.mReady; k++) Thread.sleep(10);
        sfx.play(R.raw.sfx_beep);
        // A played effect leaves its AudioTrack in the playing state.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sfx.mAudioTracks.get(R.raw.sfx_beep).getPlayState());

        set(GameSettings.PREF_SFX_ENABLED, false);
        set(GameSettings.PREF_BGM_ENABLED, false);
        set(GameSettings.PREF_SEND_STATISTICS, false);
        // Pause and resume make the screen read the switches again; the music then stays stopped.
        c.pause().resume();
        idle(100);
        assertFalse(music.isPlaying());
        sfx.play(R.raw.sfx_hit);
        // With effects off, play leaves the track in a state other than playing.
        assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, sfx.mAudioTracks.get(R.raw.sfx_hit).getPlayState());

        // A new MainActivity sends no hits while statistics are off.
        int sent = hits().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(sent, hits().size());
    }
}
