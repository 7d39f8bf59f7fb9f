/*
 * Reads the user's game preferences from the app's default SharedPreferences through one lazily
 * created shared instance. Each accessor reads storage on every call, so a changed preference
 * shows up on the next read. When a key has not been stored, keypad options default to off, while
 * sound, music and statistics default to on.
 */
package br.net.velnovio.pf913;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GameSettings {
    public static final String PREF_KEYPAD_INVERT = "pref_keypad_invert";
    public static final String PREF_KEYPAD_LEFT = "pref_keypad_left";
    public static final String PREF_SFX_ENABLED = "pref_sfx_enabled";
    public static final String PREF_BGM_ENABLED = "pref_bgm_enabled";
    public static final String PREF_SEND_STATISTICS = "pref_send_statistics";

    private static GameSettings sInstance = null;

    /**
     * Only the first caller's context is used to build the instance; later contexts are ignored.
     */
    public static GameSettings instance(Context ctx) {
        if (null == sInstance) {
            sInstance = new GameSettings(ctx);
        }
        return sInstance;
    }

    private Context mContext;
    private SharedPreferences mSp;

    private GameSettings(Context ctx) {
        mContext = ctx.getApplicationContext();
        mSp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public boolean keypadInvert() {
        return mSp.getBoolean(PREF_KEYPAD_INVERT, false);
    }

    public boolean keypadLeft() {
        return mSp.getBoolean(PREF_KEYPAD_LEFT, false);
    }

    public boolean sfxEnabled() {
        return mSp.getBoolean(PREF_SFX_ENABLED, true);
    }

    public boolean bgmEnabled() {
        return mSp.getBoolean(PREF_BGM_ENABLED, true);
    }

    public boolean sendStatistics() {
        return mSp.getBoolean(PREF_SEND_STATISTICS, true);
    }
}
