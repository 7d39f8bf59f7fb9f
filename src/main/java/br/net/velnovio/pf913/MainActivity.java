/*
 * Runs the title screen. On a fresh launch it plays a splash: the title pops in enlarged, spins
 * back into place at 2 s, and at 2.5 s the curtain and buttons fly in. When the activity is
 * recreated from saved state, the buttons appear at once. Each resume refreshes the sound settings
 * and title music and may show a review request card, gated by a time gap, a count of remaining
 * impressions and the player's progress. onDestroy clears the pending splash posts and stops the
 * loops.
 */
package br.net.velnovio.pf913;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

public class MainActivity extends OurActivity {
    /**
     * 1000 * 60 * 30 = 1,800,000 ms between showings.
     */
    private static final long MIN_REVIEW_REQUEST_INTERVAL = 1000 * 60 * 30; // 30 min
    private static final int MIN_LEVEL_FOR_REVIEW = 2;

    private Handler mHandler;
    /**
     * -1 means not yet shown by this instance; the value is not saved, so a recreated activity
     * starts again at -1.
     */
    private long mLastReviewRequestShownTime = -1;
    private ImageSwapAnim mTitleAnim;
    private PulsateLoopAnim mButtonAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With readAgain false, the defaults in prefs are applied only if they were never applied
        // before, so the player's changes stay.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

        TypefaceUtils.applyCustomFont(this);

        findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonClicked();
            }
        });
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsButtonClicked();
            }
        });
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.launch(MainActivity.this);
            }
        });

        mTitleAnim = new ImageSwapAnim(this, (ImageView)findViewById(R.id.monster_lineup),
                250, R.drawable.monster_lineup_0, R.drawable.monster_lineup_1);
        mTitleAnim.start();

        mHandler = new Handler();

        // Only a fresh launch plays the splash and sends the launch event; a recreation skips
        // both.
        if (savedInstanceState == null) {
            setUpSplashAnim();
            Ga.sendEvent(this, Ga.CA_GAME, Ga.AC_GAME_LAUNCH);
        } else {
            setUpPostSplashAnim();
        }

        Ga.sendScreenView(this, Ga.SC_MAIN_MENU);
        Ga.sendScreenOrientationEvent(this, Ga.CA_ORIENTATION, Ga.AC_ORIENTATION_MAIN_MENU);
    }

    private void setUpSplashAnim() {
        findViewById(R.id.curtain).setVisibility(View.GONE);
        findViewById(R.id.settings_button).setVisibility(View.GONE);
        findViewById(R.id.info_button).setVisibility(View.GONE);
        findViewById(R.id.play_button).setVisibility(View.GONE);
        final View title = findViewById(R.id.title);
        // Starts invisible at zero size, then over 500 ms grows to 1.5x, fades in and drops 200
        // px.
        title.setScaleX(0);
        title.setScaleY(0);
        title.setAlpha(0);
        title.animate()
                .scaleX(1.5f)
                .scaleY(1.5f)
                .alpha(1)
                .translationY(200)
                .setDuration(500)
                .start();

        // At 2000 ms the title shrinks back, spins one full turn and rises to its place, ending at
        // 2500 ms, when the next post brings in the buttons.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                title.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .rotationBy(360)
                        .translationY(0)
                        .setDuration(500).start();
            }
        }, 2000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setUpPostSplashAnim();
            }
        }, 2500);
    }

    private void setUpPostSplashAnim() {
        findViewById(R.id.curtain).setVisibility(View.VISIBLE);
        Utils.doFlyInAnimation(findViewById(R.id.curtain), 0, 250, 0, -500);
        findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
        findViewById(R.id.info_button).setVisibility(View.VISIBLE);
        Utils.doFlyInAnimation(findViewById(R.id.info_button), 0, 250, 0, 200);
        Utils.doFlyInAnimation(findViewById(R.id.settings_button), 0, 250, 0, 200);
        findViewById(R.id.play_button).setVisibility(View.VISIBLE);
        // Created only here, so it stays null until the splash ends, and onDestroy checks for
        // that.
        mButtonAnim = new PulsateLoopAnim(this, findViewById(R.id.play_button),
                0.5f, 0.1f);
        mButtonAnim.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SfxManager.instance(this).refreshSettings();
        SfxManager.instance(this).setBgm(SfxManager.BGM_MAIN_TITLE);
        setBgmEnabled(true);
        considerShowingReviewRequest();
    }

    @Override
    protected void onDestroy() {
        // The splash steps and the looping animations must not go on running on this screen.
        mHandler.removeCallbacksAndMessages(null);
        mTitleAnim.stop();
        if (mButtonAnim != null) mButtonAnim.stop();
        super.onDestroy();
    }

    private void onPlayButtonClicked() {
        dontPauseBgmOnTransition();
        LevelSelectActivity.launch(this);
        beep();
    }

    private void onSettingsButtonClicked() {
        GameSettingsActivity.launch(this);
    }

    private void considerShowingReviewRequest() {
        Utils.LOGD("REVIEW REQUEST: Considering showing review request.");
        // Hidden on every resume, so the card shows only on resumes where all three checks below
        // pass.
        findViewById(R.id.review_request).setVisibility(View.GONE);

        long elapsed = System.currentTimeMillis() - mLastReviewRequestShownTime;
        Utils.LOGD("Elapsed since last review request display: %f s", elapsed / 1000.0f);
        // Skips the gap check when nothing has been shown yet. For example, if the card was shown
        // and the screen resumes 10 minutes later, 600,000 ms < 1,800,000 ms, so no card appears.
        if (mLastReviewRequestShownTime > 0 && elapsed < MIN_REVIEW_REQUEST_INTERVAL) {
            Utils.LOGD("Can't show review request, elapsed (%f s) < interval (%f s)",
                    elapsed / 1000.0f, MIN_REVIEW_REQUEST_INTERVAL / 1000.0f);
            return;
        }

        int impressionsLeft = PlayerData.instance(this).reviewRequestImpressionsLeft();
        Utils.LOGD("Review request impressions left: %d", impressionsLeft);
        if (impressionsLeft <= 0) {
            Utils.LOGD("Can't show review request, no impressions left.");
            return;
        }

        int level = PlayerData.instance(this).highestCompletedLevel();
        Utils.LOGD("Level %d, min level for review request is %d", level, MIN_LEVEL_FOR_REVIEW);
        // The highest completed level must be at least 2.
        if (level < MIN_LEVEL_FOR_REVIEW) {
            Utils.LOGD("Can't show review request, level < min.");
            return;
        }

        Utils.LOGD("Consuming review request impression.");
        // An impression is used only after every check has passed.
        PlayerData.instance(this).consumeReviewRequestImpression();

        Ga.sendEvent(this, Ga.CA_GAME, Ga.AC_REVIEW_REQUEST_SHOWN);

        mLastReviewRequestShownTime = System.currentTimeMillis();

        // show!
        View v = findViewById(R.id.review_request);
        v.setScaleX(0.1f);
        v.setScaleY(0.1f);
        v.setTranslationY(200);
        v.setAlpha(0.0f);
        v.setVisibility(View.VISIBLE);
        // Waits 1 s, then over 500 ms grows from 0.1 scale, rises 200 px and fades in.
        v.animate()
                .scaleX(1)
                .scaleY(1)
                .translationY(0)
                .alpha(1)
                .setStartDelay(1000)
                .setDuration(500)
                .start();
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReviewRequestClicked();
            }
        });
    }

    private void onReviewRequestClicked() {
        Utils.LOGD("Starting app review flow.");
        Ga.sendEvent(this, Ga.CA_GAME, Ga.AC_REVIEW_REQUEST_ACCEPTED);
        // Zero impressions makes the impressions check fail on every later resume.
        PlayerData.instance(this).setReviewRequestImpressionsLeft(0); // no more of this, please
        Utils.launchRateAppFlow(this);
    }
}
