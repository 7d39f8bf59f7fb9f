/*
 * Runs a single-player arithmetic level: startLevel builds a GameSession, the keypad builds up a
 * number of at most MAX_DIGITS digits and submits it, and the session calls back each frame (life
 * bar, damage colour, lock countdown) and once at game over. A win shows a star summary whose
 * advance button starts the next level in place, a loss shows a retry panel, and quitting or
 * finishing the last level returns the level number to the caller. mUiMode, mSession.paused() and
 * mControlsLockCountdown hold the state that onConfigurationChanged uses to rebuild the panels
 * after it reloads the layout.
 */
package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class GameplayActivity extends OurActivity implements GameSession.GameSessionListener {
    private static final String EXTRA_LEVEL_NUMBER = "br.net.velnovio.pf913.EXTRA_LEVEL_NUMBER";
    public static final String RESULT_EXTRA_LEVEL_NUMBER = "br.net.velnovio.pf913.RESULT_EXTRA_LEVEL_NUMBER";

    // changing the number of maximum digits changes the app
    private static final int MAX_DIGITS = 4;

    /**
     * Keypad values below zero cannot collide with digits 0 to 9, so onDigitButtonClicked can tell
     * the erase and submit keys apart from digit keys.
     */
    private static final int VALUE_ERASE = -1;
    private static final int VALUE_SUBMIT = -2;

    /**
     * Counted down by the deltaT of onGameSessionFrame, so the lock lasts 2.0 in whatever unit the
     * session uses for deltaT; with deltaT of 0.5 it clears on the fourth frame.
     */
    private static final float WRONG_ANSWER_TIME_PENALTY = 2.0f;

    /**
     * With MAX_DIGITS of 4 this is 10^4 - 1 = 9999, the largest value enterDigit accepts.
     */
    private static final int MAX_VALUE = (int) Math.pow(10, MAX_DIGITS) - 1;

    /**
     * Indexed by the row argument of setUpDigitButton (0 to 3), while DIGIT_BUTTON_IDS is indexed
     * by the column (0 to 2), which gives the twelve keys set in configureViews.
     */
    private static final int[] ROW_IDS = {
        R.id.digit_row_0,
        R.id.digit_row_1,
        R.id.digit_row_2,
        R.id.digit_row_3
    };
    private static final int[] DIGIT_BUTTON_IDS = {
        R.id.digit_button_0,
        R.id.digit_button_1,
        R.id.digit_button_2
    };

    private static final int LIFE_NORMAL_COLOR = 0xFFFFFFFF;
    private static final int LIFE_TAKING_DAMAGE_COLOR = 0xFFFFE017;

    /**
     * Picked by world number in updateTheme through an index clamped to 0..3; both arrays must
     * have the same length.
     */
    private static final int[] NUMBER_ENTRY_BG_DRAWABLE = {
        R.drawable.scroll_teal,
        R.drawable.scroll_green,
        R.drawable.scroll_yellow,
        R.drawable.scroll_orange
    };
    private static final int[] NUMBER_ENTRY_FG = {
        android.R.color.white,
        android.R.color.black,
        android.R.color.black,
        android.R.color.white
    };

    private GameSession mSession;
    private PulsateLoopAnim mResumeButtonPulsateAnim;
    private PulsateLoopAnim mAdvanceButtonPulsateAnim;

    private int mEnteredNumber = 0;
    private Handler mHandler;

    /**
     * Set to -1 so that the next updateLifeBar rewrites both weights for any non-negative life.
     */
    private int mLifeAsDisplayed = -1;
    private View mLifeBarView;
    private View mLifeBarFillerView;

    private boolean mWasTakingDamage = false;

    private static final int UI_MODE_PLAYING = 0;
    private static final int UI_MODE_WIN = 1;
    private static final int UI_MODE_LOST = 2; // failure
    /**
     * Records which end panel is showing so onPause pauses only during play and
     * onConfigurationChanged can restore the right panel.
     */
    private int mUiMode = UI_MODE_PLAYING;

    /**
     * Makes the opening pop-in animations run only on the first onResume and not after every
     * return from the background.
     */
    private boolean mDidAnimations = false;

    /**
     * Counts levels advanced within this activity; only used to drop the level banner delay after
     * the first level.
     */
    private int mLevelsBeaten = 0;
    private int mStars = 0;

    private float mControlsLockCountdown = 0.0f;

    /**
     * Reads the level again in onCreate, which falls back to level 1 when the extra is absent; the
     * result comes back through closeAndReturn.
     */
    public static void launch(Activity context, int levelNumber, int requestCode) {
        Intent i = new Intent(context, GameplayActivity.class);
        i.putExtra(EXTRA_LEVEL_NUMBER, levelNumber);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setContentView(R.layout.activity_gameplay);
        // Has to run before configureViews, which reads mSession for the theme, the gameplay view
        // and the life bar.
        startLevel(getIntent().getIntExtra(EXTRA_LEVEL_NUMBER, 1));
        configureViews();

        if (Build.VERSION.SDK_INT >= 19) {
            setImmersiveSticky();
            // Sets immersive mode again whenever the system bars change visibility, so bars shown
            // by a swipe are hidden again.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            setImmersiveSticky();
                        }
                    });
        }
        Ga.sendScreenView(this, Ga.SC_GAMEPLAY);
        Ga.sendScreenOrientationEvent(this, Ga.CA_ORIENTATION, Ga.AC_ORIENTATION_GAMEPLAY);

        sendSettingsSummary();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mDidAnimations) {
            startAnimations();
            mDidAnimations = true;
        }
        SfxManager.instance(this).setBgm(SfxManager.BGM_GAMEPLAY_A);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUiMode == UI_MODE_PLAYING) pauseGame();
    }

    private void startAnimations() {
        Utils.doPopInAnimation(findViewById(R.id.gameplay_view), 0, 1000);
        Utils.doPopInAnimation(findViewById(R.id.curtain), 500, 1000);
        Utils.doPopInAnimation(findViewById(R.id.controls_container), 500, 1000);
        Utils.doPopInAnimation(findViewById(R.id.life_bar_container), 1000, 1000);
    }

    private void showLevelBanner() {
        // The first level's banner waits 2000 ms, later levels show it at once; either way it is
        // hidden 3000 ms after its delay ends.
        int totalBannerDelay = mLevelsBeaten > 0 ? 0 : 2000;

        TextView levelBanner = (TextView) findViewById(R.id.level_banner);
        levelBanner.setText(getString(R.string.level_banner_fmt, Utils.formatLevel(mSession.rawLevelNumber())));
        levelBanner.setVisibility(View.VISIBLE);
        Utils.doPopInAnimation(findViewById(R.id.level_banner), totalBannerDelay, 1000);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.level_banner).setVisibility(View.GONE);
            }
        }, totalBannerDelay + 3000);
    }

    private void configureViews() {
        TypefaceUtils.applyCustomFont(this);

        // Inverting swaps the top and third rows: normally 7-8-9 is on top and 1-2-3 third,
        // inverted it is the reverse; 4-5-6 and the bottom row stay fixed.
        boolean invert = GameSettings.instance(this).keypadInvert();

        setUpDigitButton(0, 0, invert ? 1 : 7, null);
        setUpDigitButton(0, 1, invert ? 2 : 8, null);
        setUpDigitButton(0, 2, invert ? 3 : 9, null);

        setUpDigitButton(1, 0, 4, null);
        setUpDigitButton(1, 1, 5, null);
        setUpDigitButton(1, 2, 6, null);

        setUpDigitButton(2, 0, invert ? 7 : 1, null);
        setUpDigitButton(2, 1, invert ? 8 : 2, null);
        setUpDigitButton(2, 2, invert ? 9 : 3, null);

        setUpDigitButton(3, 0, VALUE_ERASE, "\u232b"); // backspace
        setUpDigitButton(3, 1, 0, null);
        setUpDigitButton(3, 2, VALUE_SUBMIT, "\u23ce"); // return

        findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked();
            }
        });
        findViewById(R.id.advance_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvanceClicked();
            }
        });

        findViewById(R.id.pause_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPauseButtonClicked();
            }
        });
        findViewById(R.id.resume_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResumeButtonClicked();
            }
        });
        findViewById(R.id.quit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onQuitButtonClicked();
            }
        });

        // The keypad is moved to the left only in landscape when the setting is on.
        boolean islandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (GameSettings.instance(this).keypadLeft() && islandscape) {
            setUpKeypadOnLeft();
        }

        mLifeBarView = findViewById(R.id.life_bar);
        mLifeBarFillerView = findViewById(R.id.life_bar_filler);
        mLifeAsDisplayed = -1;

        ((GameplayView)findViewById(R.id.gameplay_view)).setSession(mSession);

        mResumeButtonPulsateAnim = new PulsateLoopAnim(this, findViewById(R.id.resume_button),0.5f, 0.1f);
        mAdvanceButtonPulsateAnim = new PulsateLoopAnim(this, findViewById(R.id.advance_button),0.5f, 0.1f);

        setImmersiveSticky();


        updateLifeBar();
        updateUi();
        updateTheme();
    }

    private void setUpKeypadOnLeft() {
        Utils.LOGD("Setting up keypad on left.");
        // Reverses the order of the layout's children by inserting each at index 0: children A, B
        // become B, A, putting the keypad on the other side.
        LinearLayout ly = (LinearLayout) findViewById(R.id.controls_and_gameplay_area);
        ArrayList<View> children = new ArrayList<View>();
        for (int i = 0; i < ly.getChildCount(); i++) {
            children.add(0, ly.getChildAt(i));
        }
        ly.removeAllViews();
        for (View v : children) {
            ly.addView(v);
        }
    }

    /**
     * Updates the theme according to current world.
     */
    private void updateTheme() {
        int world = Utils.worldForRawLevel(mSession.rawLevelNumber());
        findViewById(R.id.root).setBackgroundColor(Utils.backgroundForWorld(this, world));
        TextView numberEntryView = ((TextView) findViewById(R.id.number_entry));

        // Clamps the world to a valid index: world 1 gives 0, world 6 gives min(5, 3) = 3, and
        // world 0 gives max(0, -1) = 0.
        int index = Math.max(0, Math.min(world - 1, NUMBER_ENTRY_FG.length - 1));
        numberEntryView.setTextColor(getResources().getColor(NUMBER_ENTRY_FG[index]));
        numberEntryView.setBackgroundResource(NUMBER_ENTRY_BG_DRAWABLE[index]);
    }

    /**
     * Clears the listener of the old session so that its callbacks no longer reach this activity,
     * then builds a new session, theme and banner for the level.
     */
    private void startLevel(int level) {
        mEnteredNumber = 0;
        if (mSession != null) {
            mSession.setListener(null);
            mSession = null;
        }
        mSession = new GameSession(this, level);
        mSession.setListener(this);
        updateTheme();
        ((GameplayView)findViewById(R.id.gameplay_view)).setSession(mSession);
        showLevelBanner();
        setBgmEnabled(true);
    }

    /**
     * An entry of 0 shows as empty text, so a leading 0 key shows nothing, and submitting an empty
     * entry sends 0.
     */
    private void updateUi() {
        ((TextView) findViewById(R.id.number_entry)).setText(
                mEnteredNumber == 0 ? "" : String.valueOf(mEnteredNumber));
    }

    /**
     * A null label falls back to the numeric value, so only the erase and submit keys pass their
     * own text.
     */
    private void setUpDigitButton(int row, int col, final int value, String str) {
        if (str == null) str = String.valueOf(value);

        ViewGroup rowGroup = (ViewGroup) findViewById(ROW_IDS[row]);
        ViewGroup buttonGroup = (ViewGroup) rowGroup.findViewById(DIGIT_BUTTON_IDS[col]);
        ((TextView)buttonGroup.findViewById(R.id.digit_button_text)).setText(str);

        buttonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitButtonClicked(value);
            }
        });
    }

    /**
     * Input is dropped while the lock countdown runs and while the session is missing, ended or
     * paused.
     */
    private void onDigitButtonClicked(int value) {
        if (mControlsLockCountdown > 0) return;
        if (mSession == null || mSession.ended() || mSession.paused()) return;

        beep();
        if (value == VALUE_ERASE) {
            // Integer division removes the last digit: 123 becomes 12, and 0 stays 0.
            mEnteredNumber /= 10;
            updateUi();
        } else if (value == VALUE_SUBMIT) {
            // The entry is cleared after every submit, right or wrong; only a wrong answer starts
            // the controls lock.
            boolean correct = mSession.submitAnswer(mEnteredNumber);
            if (!correct) {
                mControlsLockCountdown = WRONG_ANSWER_TIME_PENALTY;
                updateControlsLock();
            }
            mEnteredNumber = 0;
            updateUi();
        } else {
            enterDigit(value);
        }
    }

    private void enterDigit(int digit) {
        // Digits beyond the limit are ignored: from 999, digit 5 gives 9995 and is accepted, but a
        // further 3 would give 99953 > 9999, so the entry stays 9995.
        int newNumber = mEnteredNumber * 10 + digit;
        if (newNumber <= MAX_VALUE) {
            mEnteredNumber = newNumber;
        }
        updateUi();
    }

    @Override
    public void onGameSessionFrame(GameSession session, float deltaT) {
        updateLifeBar();

        // The colour is set only when the damage state flips, not on every frame.
        boolean takingDamage = session.isTakingDamage();
        if (mWasTakingDamage != takingDamage) {
            mWasTakingDamage = takingDamage;
            mLifeBarView.setBackgroundColor(takingDamage ?
                    LIFE_TAKING_DAMAGE_COLOR : LIFE_NORMAL_COLOR);
        }
        if (mControlsLockCountdown > 0) {
            mControlsLockCountdown -= deltaT;
            if (mControlsLockCountdown <= 0) updateControlsLock();
        }
    }

    private void updateLifeBar() {
        // Weights are life and MAX_LIFE - life, so the bar fills life/MAX_LIFE of the row; with a
        // MAX_LIFE of 10 and a life of 7.6 the weights are 7 and 3. Fractional changes are skipped
        // until the floor changes.
        int life = (int) Math.floor(mSession.life());
        if (life != mLifeAsDisplayed) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                mLifeBarView.getLayoutParams();
            params.weight = life;
            mLifeBarView.setLayoutParams(params);

            LinearLayout.LayoutParams paramsFiller = (LinearLayout.LayoutParams)
                mLifeBarFillerView.getLayoutParams();
            paramsFiller.weight = GameSession.MAX_LIFE - life;
            mLifeBarFillerView.setLayoutParams(paramsFiller);

            mLifeAsDisplayed = life;
        }
    }

    @Override
    public void onGameOver(GameSession session, boolean won, int stars) {
        // no more BGM
        setBgmEnabled(false);

        if (won) {
            // Saves completion and the star count before showing the summary, which reads mStars.
            PlayerData.instance(this).setCompletedLevel(session.rawLevelNumber(), stars);
            mStars = stars;
            showSummaryScreen(true);
            SfxManager.instance(this).play(R.raw.sfx_ozzed_lingonsalt_trimmed);
        } else {
            showFailureScreen(true);
            SfxManager.instance(this).play(R.raw.sfx_explode_long);
        }
    }

    private void showSummaryScreen(boolean animate) {
        mUiMode = UI_MODE_WIN;
        ((TextView) findViewById(R.id.level_completed)).setText(getString(
                R.string.level_completed_fmt, Utils.formatLevel(mSession.rawLevelNumber())));
        // Stars fill by count: with 2 stars, star_0 and star_1 are full and star_2 is empty.
        setStarView(R.id.star_0, mStars >= 1);
        setStarView(R.id.star_1, mStars >= 2);
        setStarView(R.id.star_2, mStars >= 3);
        findViewById(R.id.summary_panel).setVisibility(View.VISIBLE);

        if (animate) {
            Utils.doPopInAnimation(findViewById(R.id.level_completed_banner), 0, 500);
            Utils.doPopInAnimation(findViewById(R.id.star_0), 500, 250);
            Utils.doPopInAnimation(findViewById(R.id.star_1), 750, 250);
            Utils.doPopInAnimation(findViewById(R.id.star_2), 1000, 250);
            // The advance button stays hidden until 1250 ms, the last star's 1000 plus its 250, so
            // it cannot be pressed before the stars pop in.
            findViewById(R.id.advance_button).setVisibility(View.INVISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.advance_button).setVisibility(View.VISIBLE);
                    mAdvanceButtonPulsateAnim.start();
                }
            }, 1250);
        } else {
            findViewById(R.id.advance_button).setVisibility(View.VISIBLE);
            mAdvanceButtonPulsateAnim.start();
        }
    }

    private void showFailureScreen(boolean animate) {
        mUiMode = UI_MODE_LOST;
        findViewById(R.id.failed_panel).setVisibility(View.VISIBLE);
        if (animate) {
            Utils.doPopInAnimation(findViewById(R.id.level_failed_banner), 0, 500);
        }
    }

    private void setStarView(int resId, boolean filledStar) {
        ((ImageView)findViewById(resId))
                .setImageResource(filledStar ? R.drawable.star_full : R.drawable.star_empty);
    }

    private void onRetryClicked() {
        Ga.sendLevelEvent(this, mSession.rawLevelNumber(), Ga.AC_LEVEL_RETRIED);
        findViewById(R.id.failed_panel).setVisibility(View.GONE);
        mUiMode = UI_MODE_PLAYING;
        // Restarts the same level number with a fresh session; mLevelsBeaten is unchanged.
        startLevel(mSession.rawLevelNumber());
    }

    private void onAdvanceClicked() {
        // Advancing needs a won session; levels numbered 35 or more finish the activity instead of
        // starting the next level.
        if (mSession.won()) {
            mAdvanceButtonPulsateAnim.stop();
            boolean readyToCompleteAll = mSession.rawLevelNumber() >= 35;
            if (readyToCompleteAll) {
                closeAndReturn();
            } else {
                Ga.sendLevelEvent(this, mSession.rawLevelNumber(), Ga.AC_LEVEL_ADVANCED);
                mUiMode = UI_MODE_PLAYING;
                findViewById(R.id.summary_panel).setVisibility(View.GONE);
                ++mLevelsBeaten;
                startLevel(mSession.rawLevelNumber() + 1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // Reloads the layout and rewires every view for the new configuration, then restores,
        // without animation, the end panel, pause panel and lock state kept in fields and the
        // session.
        setContentView(R.layout.activity_gameplay);
        configureViews();
        if (mUiMode == UI_MODE_WIN) {
            showSummaryScreen(false);
        } else if (mUiMode == UI_MODE_LOST) {
            showFailureScreen(false);
        }
        if (mSession.paused()) {
            showPauseScreen(true);
        }
        updateControlsLock();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (Build.VERSION.SDK_INT >= 19 && focused) setImmersiveSticky();
    }

    /**
     * The layout flags let the game draw under the hidden bars, and the sticky flag brings the
     * bars back only briefly after a swipe.
     */
    private void setImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void showPauseScreen(boolean show) {
        findViewById(R.id.pause_panel).setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mResumeButtonPulsateAnim.start();
        } else {
            mResumeButtonPulsateAnim.stop();
        }
    }

    private void pauseGame() {
        showPauseScreen(true);
        setBgmEnabled(false);
        mSession.setPaused(true);
    }

    private void resumeGame() {
        showPauseScreen(false);
        setBgmEnabled(true);
        mSession.setPaused(false);
    }

    private void onPauseButtonClicked() {
        pauseGame();
    }

    private void onResumeButtonClicked() {
        resumeGame();
    }

    /**
     * The event is sent after finish(), using the session's level and elapsed time truncated to a
     * long.
     */
    private void onQuitButtonClicked() {
        closeAndReturn();
        Ga.sendLevelEvent(this, mSession.rawLevelNumber(), Ga.AC_LEVEL_ABORTED, "", (long) mSession.elapsed());
    }

    /**
     * Hands the current level number back to the activity that called launch.
     */
    private void closeAndReturn() {
        Intent i = new Intent();
        i.putExtra(RESULT_EXTRA_LEVEL_NUMBER, mSession.rawLevelNumber());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back pauses the game instead of leaving; the pause panel's quit button is the way out.
        pauseGame();
    }

    /**
     * The keypad stays in the layout as INVISIBLE, keeping its space, while the lock view covers
     * the gap; the lock view is GONE when unlocked.
     */
    private void updateControlsLock() {
        boolean locked = mControlsLockCountdown > 0;
        findViewById(R.id.controls).setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.controls_lock).setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends each setting as a "true" or "false" label, once per onCreate.
     */
    private void sendSettingsSummary() {
        GameSettings sett = GameSettings.instance(this);
        Ga.sendEvent(this, Ga.CA_SETTINGS_STATS, Ga.AC_SETTINGS_STATS_BGM_AT_BOS,
                sett.bgmEnabled() ? "true" : "false");
        Ga.sendEvent(this, Ga.CA_SETTINGS_STATS, Ga.AC_SETTINGS_STATS_SFX_AT_BOS,
                sett.sfxEnabled() ? "true" : "false");
        Ga.sendEvent(this, Ga.CA_SETTINGS_STATS, Ga.AC_SETTINGS_STATS_INVERT_KEYPAD_AT_BOS,
                sett.keypadInvert() ? "true" : "false");
        Ga.sendEvent(this, Ga.CA_SETTINGS_STATS, Ga.AC_SETTINGS_STATS_KEYPAD_ON_LEFT_AT_BOS,
                sett.keypadLeft() ? "true" : "false");
    }
}
