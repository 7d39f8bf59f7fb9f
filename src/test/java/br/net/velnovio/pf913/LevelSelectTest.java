/*
 * Checks the level select screen as built from saved progress: which world buttons are enabled and
 * labelled, how a world's grid marks beaten, open and locked levels, which clicks start gameplay
 * and with which raw level, and how up and back close the grid and then the screen. With no
 * progress saved, the first level shows the how-to-play panel between the click and the start of
 * the game.
 */
package br.net.velnovio.pf913;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static br.net.velnovio.pf913.Game.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LevelSelectTest {
    /**
     * The buttons for worlds 1 to 4, indexed from 0.
     */
    private static final int[] WORLDS = { R.id.world_button_1, R.id.world_button_2, R.id.world_button_3, R.id.world_button_4 };

    @Before
    public void setUp() {
        freshProcess();
    }

    /**
     * Finds the level cell at a row and column of the three-by-three grid; row 0, column 1 is the
     * world's second level.
     */
    private static View level(LevelSelectActivity a, int row, int col) {
        int[] rows = { R.id.level_row_0, R.id.level_row_1, R.id.level_row_2 };
        int[] cols = { R.id.level_button_0, R.id.level_button_1, R.id.level_button_2 };
        return a.findViewById(rows[row]).findViewById(cols[col]);
    }

    private static String number(View level) {
        return ((TextView) level.findViewById(R.id.level_number)).getText().toString();
    }

    /**
     * Returns the resource id the star's drawable was created from, such as star_full or
     * star_empty.
     */
    private static int star(View level, int id) {
        return shadowOf(((ImageView) level.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void worldsAndLevelsUnlockWithProgress() {
        PlayerData data = PlayerData.instance(RuntimeEnvironment.getApplication());
        // Raw levels 0 to 9 (all of world 1, plus 2.1) get three stars; raw 10, which is 2.2, ends
        // with two.
        for (int lvl = 0; lvl < 10; lvl++) data.setCompletedLevel(lvl, 3);
        data.setCompletedLevel(10, 2);
        data.setCompletedLevel(10, 1); // the best result stays
        LevelSelectActivity a = Robolectric.buildActivity(LevelSelectActivity.class).setup().get();

        for (int w = 0; w < 4; w++) {
            Button b = a.findViewById(WORLDS[w]);
            // Only worlds 1 and 2 are enabled and show their number; the locked worlds have empty
            // text.
            assertEquals(w < 2, b.isEnabled());
            assertEquals(w < 2 ? String.valueOf(w + 1) : "", b.getText().toString());
        }

        a.findViewById(R.id.world_button_2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.level_grid).getVisibility());
        // In world 2, 2.2 (raw 10) is beaten, 2.3 (raw 11) is the next to play, and 2.4 in the
        // second row is locked.
        View beaten = level(a, 0, 1), open = level(a, 0, 2), locked = level(a, 1, 0);
        assertEquals("2.2", number(beaten));
        assertEquals(View.VISIBLE, beaten.findViewById(R.id.star_panel).getVisibility());
        assertEquals(R.drawable.star_full, star(beaten, R.id.star_1));
        // Two stars light star_0 and star_1 and leave star_2 empty.
        assertEquals(R.drawable.star_empty, star(beaten, R.id.star_2));
        assertEquals("2.3", number(open));
        assertEquals(View.GONE, open.findViewById(R.id.star_panel).getVisibility());
        // A locked cell hides its number and is drawn at 30% alpha.
        assertEquals("", number(locked));
        assertEquals(0.3f, locked.getAlpha(), 0.001f);

        locked.performClick();
        // Clicking a locked level starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        open.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GameplayActivity.class.getName(), started.getComponent().getClassName());
        // The open level 2.3 starts as raw level 11, that is (2 - 1) * 9 + (3 - 1).
        assertEquals(11, started.getIntExtra(EXTRA_LEVEL, -1));

        // up closes the world (once its zoom is over), back on the world list finishes
        a.findViewById(R.id.up_button).performClick();
        // A click while the zoom is still running is ignored, so the grid stays.
        assertEquals(View.VISIBLE, a.findViewById(R.id.level_grid).getVisibility());
        idle(700);
        a.findViewById(R.id.up_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.level_grid).getVisibility());
        a.findViewById(R.id.world_button_1).performClick();
        idle(700);
        // The first back closes the open world; only the second one finishes the activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.level_grid).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstLevelShowsHowToPlayFirst() {
        // With no progress saved, only world 1 is open.
        LevelSelectActivity a = Robolectric.buildActivity(LevelSelectActivity.class).setup().get();
        assertFalse(((Button) a.findViewById(R.id.world_button_2)).isEnabled());
        a.findViewById(R.id.world_button_1).performClick();
        // Before level 1.1 starts, the how-to-play panel is shown and no activity is started.
        level(a, 0, 0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.how_to_play).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.how_to_play_ok).performClick();
        // OK on the panel starts raw level 0 and hides the panel.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GameplayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra(EXTRA_LEVEL, -1));
        assertEquals(View.GONE, a.findViewById(R.id.how_to_play).getVisibility());
    }
}
