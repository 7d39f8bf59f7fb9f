/*
 * Shows a two-stage level picker: a list of world buttons, then a grid of the levels in the chosen
 * world. mCurWorld drives everything: 0 means the world list is showing. openWorld, closeWorld,
 * the up and back buttons, saved state and the gameplay result all change it and then call
 * updateUi to redraw. updateUi compares each level with the player's highest completed level, so
 * beaten levels show their stars, the next one pulsates and later ones are dimmed. Opening a world
 * grows its button thirtyfold and hides the other world buttons instead of switching screens.
 */
package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class LevelSelectActivity extends OurActivity implements View.OnClickListener {
    private static final String KEY_CUR_WORLD = "pf913.KEY_CUR_WORLD";
    private static final float LOCKED_LEVEL_ALPHA = 0.3f;
    private static final int COLS_PORTRAIT = 3;
    private static final int ROWS_PORTRAIT = 3;
    private static final int COLS_LANDSCAPE = 5;
    private static final int ROWS_LANDSCAPE = 2;
    /**
     * Three rows of five buttons cover the larger grid of either orientation: 3 by 3 in portrait,
     * 2 by 5 in landscape.
     */
    private static final int[] ROW_IDS = { R.id.level_row_0, R.id.level_row_1, R.id.level_row_2 };
    private static final int[] BUTTON_IDS = { R.id.level_button_0, R.id.level_button_1, R.id.level_button_2,
        R.id.level_button_3, R.id.level_button_4 };
    private static final int[] WORLD_BANNER_DRAWABLES = {
            R.drawable.world_banner_1,
            R.drawable.world_banner_2,
            R.drawable.world_banner_3,
            R.drawable.world_banner_4,
    };
    private static final int[] WORLD_BUTTONS = {
            R.id.world_button_1,
            R.id.world_button_2,
            R.id.world_button_3,
            R.id.world_button_4,
    };

    private static final int GAMEPLAY_ACTIVITY_REQ_CODE = 54321;

    private Handler mHandler;

    private int mLevelButtonRows;
    private int mLevelButtonCols;
    /**
     * True for the 600 ms after an animated openWorld; closeWorld does nothing meanwhile, so the
     * zoom is not cut off halfway.
     */
    private boolean mAnimating = false;

    private int mCurWorld = 0; // 0 = world select, 1+ = levels in that world

    private PulsateLoopAnim mLevelPulsateAnim;
    private PulsateLoopAnim mWorldPulsateAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setContentView(R.layout.activity_level_select);

        // Portrait gives 9 level slots and landscape gives 10.
        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        mLevelButtonRows = isLandscape ? ROWS_LANDSCAPE : ROWS_PORTRAIT;
        mLevelButtonCols = isLandscape ? COLS_LANDSCAPE : COLS_PORTRAIT;

        // Separate animators let the pulsating world button and the pulsating level button be
        // stopped and reassigned independently.
        mLevelPulsateAnim = new PulsateLoopAnim(this, null, 0.5f, 0.1f);
        mWorldPulsateAnim = new PulsateLoopAnim(this, null, 0.5f, 0.1f);

        // Draws while mCurWorld is still 0; a restored world is opened below, and openWorld
        // redraws again.
        updateUi();
        findViewById(R.id.up_button).setOnClickListener(this);
        findViewById(R.id.level_grid).setVisibility(View.GONE);
        findViewById(R.id.world_list).setVisibility(View.VISIBLE);
        findViewById(R.id.world_banner).setVisibility(View.GONE);
        for (int id : WORLD_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }

        TypefaceUtils.applyCustomFont(this);

        if (savedInstanceState != null) {
            mCurWorld = savedInstanceState.getInt(KEY_CUR_WORLD, 0);
            if (mCurWorld > 0) {
                // Not animated on restore: the button is set to its full zoom at once.
                openWorld(mCurWorld, false);
            }
        }

        Ga.sendScreenView(this, Ga.SC_LEVEL_SELECT);
        Ga.sendScreenOrientationEvent(this, Ga.CA_ORIENTATION, Ga.AC_ORIENTATION_LEVEL_SELECT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_WORLD, mCurWorld);
    }

    public static void launch(Activity fromActivity) {
        Intent i = new Intent(fromActivity, LevelSelectActivity.class);
        fromActivity.startActivity(i);
    }

    private void updateUi() {
        // Raw levels up to this number are beaten, and highest + 1 is the one level open to play
        // next.
        int highest = PlayerData.instance(this).highestCompletedLevel();

        // show levels
        int rawLevel = Utils.worldAndLevelToRawLevel(mCurWorld, 1);
        // Cleared before the loop so that only the button drawn as the next level ends up
        // pulsating.
        mLevelPulsateAnim.stop();
        mLevelPulsateAnim.setView(null);
        for (int i = 0; i < mLevelButtonRows; i++) {
            ViewGroup row = (ViewGroup)findViewById(ROW_IDS[i]);
            for (int j = 0; j < mLevelButtonCols; j++) {
                final ViewGroup levelButton = (ViewGroup)row.findViewById(BUTTON_IDS[j]);
                if (rawLevel <= Consts.TOTAL_LEVELS &&
                        Utils.worldForRawLevel(rawLevel) == mCurWorld) {
                    // With highest = 4, level 5 pulsates with no stars, levels up to 4 show stars,
                    // and levels from 6 onward are locked.
                    if (rawLevel == highest + 1) {
                        showAsOpenLevel(rawLevel, levelButton, false);
                    } else if (rawLevel < highest + 1) {
                        showAsOpenLevel(rawLevel, levelButton, true);
                    } else {
                        showAsLockedLevel(rawLevel, levelButton);
                    }
                } else {
                    levelButton.setVisibility(View.INVISIBLE);
                }
                ++rawLevel;
            }
        }

        if (mCurWorld == 0) {
            // show worlds
            mWorldPulsateAnim.stop();
            mWorldPulsateAnim.setView(null);
            // The world holding the next level to play is the last unlocked one and the one that
            // pulsates; later worlds are disabled, faded to 0.2 and left blank.
            int highestUnlockedWorld = Utils.worldForRawLevel(highest + 1);
            for (int i = 0; i < WORLD_BUTTONS.length; i++) {
                int thisWorld = i + 1;
                final boolean unlocked = thisWorld <= highestUnlockedWorld;
                Button button = (Button) findViewById(WORLD_BUTTONS[i]);
                button.setAlpha(unlocked ? 1.0f : 0.2f);
                button.setEnabled(unlocked);
                button.setText(unlocked ? String.valueOf(thisWorld) : "");
                if (thisWorld == highestUnlockedWorld) {
                    mWorldPulsateAnim.setView(button);
                    mWorldPulsateAnim.start();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the tutorial dialog if it was left open when gameplay started from its OK button.
        if (findViewById(R.id.how_to_play).getVisibility() != View.GONE) {
            findViewById(R.id.how_to_play).setVisibility(View.GONE);
        }
        updateUi();
        SfxManager.instance(this).setBgm(SfxManager.BGM_MAIN_TITLE);
        setBgmEnabled(true);
    }

    private void showAsOpenLevel(final int levelNo, ViewGroup levelButton, boolean alreadyBeaten) {
        levelButton.setVisibility(View.VISIBLE);
        TextView tv = (TextView)levelButton.findViewById(R.id.level_number);
        tv.setText(Utils.formatLevel(levelNo));
        // A fresh listener is set on each redraw, capturing this button's level number.
        levelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLevelClicked(levelNo);
            }
        });
        levelButton.setAlpha(1.0f);
        if (!alreadyBeaten) {
            levelButton.findViewById(R.id.star_panel).setVisibility(View.GONE);
            mLevelPulsateAnim.setView(levelButton);
            mLevelPulsateAnim.start();
        } else {
            // Each star k is full when stars > k, so 2 stars fills star_0 and star_1 and leaves
            // star_2 empty.
            int stars = PlayerData.instance(this).levelStars(levelNo);
            levelButton.findViewById(R.id.star_panel).setVisibility(View.VISIBLE);
            ((ImageView)levelButton.findViewById(R.id.star_0)).setImageResource(
                    stars > 0 ? R.drawable.star_full : R.drawable.star_empty);
            ((ImageView)levelButton.findViewById(R.id.star_1)).setImageResource(
                    stars > 1 ? R.drawable.star_full : R.drawable.star_empty);
            ((ImageView)levelButton.findViewById(R.id.star_2)).setImageResource(
                    stars > 2 ? R.drawable.star_full : R.drawable.star_empty);
        }
    }

    /**
     * Clears the number and stars but keeps any click listener set by an earlier redraw, which is
     * why onLevelClicked checks the unlock again.
     */
    private void showAsLockedLevel(int levelNo, ViewGroup levelButton) {
        levelButton.setVisibility(View.VISIBLE);
        TextView tv = (TextView)levelButton.findViewById(R.id.level_number);
        tv.setText("");
        levelButton.findViewById(R.id.star_panel).setVisibility(View.GONE);
        levelButton.setAlpha(LOCKED_LEVEL_ALPHA);
    }

    private void onLevelClicked(int levelNo) {
        if (levelNo <= PlayerData.instance(this).highestCompletedLevel() + 1) {
            // unlocked
            beep();
            // Level 0 with nothing completed opens the how-to-play dialog, and its OK button then
            // starts level 0.
            if (levelNo == 0 && PlayerData.instance(this).highestCompletedLevel() < 0) {
                // very first level
                showTutorial();
            } else {
                GameplayActivity.launch(this, levelNo, GAMEPLAY_ACTIVITY_REQ_CODE);
            }
        }
    }

    private void showTutorial() {
        findViewById(R.id.how_to_play).setVisibility(View.VISIBLE);
        Utils.doPopInAnimation(findViewById(R.id.how_to_play_dialog), 0, 250);
        findViewById(R.id.how_to_play_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameplayActivity.launch(LevelSelectActivity.this, 0, GAMEPLAY_ACTIVITY_REQ_CODE);
                findViewById(R.id.how_to_play).setVisibility(View.GONE);
            }
        });
    }

    /**
     * worldNumber must be 1 to 4, as it indexes the banner array at worldNumber - 1. Every world
     * button is disabled; the chosen one loses its text and grows thirtyfold, and the rest go
     * invisible. The grid and banner then replace the title and curtain.
     */
    private void openWorld(int worldNumber, boolean animate) {
        mCurWorld = worldNumber;
        mWorldPulsateAnim.stop();
        mWorldPulsateAnim.setView(null);
        for (int i = 0; i < WORLD_BUTTONS.length; i++) {
            int thisWorld = i + 1;
            Button button = (Button) findViewById(WORLD_BUTTONS[i]);
            button.setEnabled(false);
            if (thisWorld == worldNumber) {
                button.setText("");
                if (animate) button.animate().scaleX(30).scaleY(30).setDuration(500).start();
                else {
                    button.setScaleX(30);
                    button.setScaleY(30);
                }
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
        findViewById(R.id.level_grid).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.world_banner)).setImageResource(
                WORLD_BANNER_DRAWABLES[worldNumber - 1]);
        findViewById(R.id.world_banner).setVisibility(View.VISIBLE);
        findViewById(R.id.title).setVisibility(View.GONE);
        findViewById(R.id.curtain).setVisibility(View.GONE);
        if (animate) {
            // The 600 ms outlasts the 500 ms zoom, so a close cannot start before the zoom ends.
            mAnimating = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAnimating = false;
                }
            }, 600);
        }
        updateUi();
    }

    /**
     * Undoes openWorld: all world buttons are re-enabled at normal size, then updateUi disables
     * and fades the locked ones again.
     */
    private void closeWorld() {
        if (mAnimating) return;
        mCurWorld = 0;
        for (int i = 0; i < WORLD_BUTTONS.length; i++) {
            Button button = (Button) findViewById(WORLD_BUTTONS[i]);
            button.setEnabled(true);
            button.setScaleX(1);
            button.setScaleY(1);
            button.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.level_grid).setVisibility(View.GONE);
        findViewById(R.id.world_banner).setVisibility(View.GONE);
        findViewById(R.id.curtain).setVisibility(View.VISIBLE);
        findViewById(R.id.title).setVisibility(View.VISIBLE);
        updateUi();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        for (int i = 0; i < WORLD_BUTTONS.length; i++) {
            // World buttons respond only while the world list is showing.
            if (mCurWorld == 0 && id == WORLD_BUTTONS[i]) {
                beep();
                openWorld(i + 1, true);
                return;
            }
        }

        switch (view.getId()) {
            case R.id.up_button:
                beep();
                if (mCurWorld != 0) closeWorld();
                else finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GAMEPLAY_ACTIVITY_REQ_CODE) {
            // Takes the level number returned by gameplay; if it belongs to another world, the
            // grid switches there, first resetting the zoomed button through closeWorld.
            int correctWorld = Utils.worldForRawLevel(data.getIntExtra(GameplayActivity.RESULT_EXTRA_LEVEL_NUMBER, 0));
            if (mCurWorld != correctWorld) {
                if (mCurWorld != 0) closeWorld();
                openWorld(correctWorld, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the level grid for the world list before it leaves the activity.
        if (mCurWorld != 0) {
            closeWorld();
            return;
        }
        super.onBackPressed();
    }
}
