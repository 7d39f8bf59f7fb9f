/*
 * Drives the gameplay screen in Robolectric as a player would, with Game's helpers pressing keypad
 * keys, advancing the clock in 100 ms frames and reading the private session. Each test starts
 * from freshProcess, so saved progress, settings and singletons from earlier tests do not carry
 * over. The cases cover keypad entry and the lock after a wrong or empty answer, winning and
 * advancing, losing and retrying, pausing and quitting back to level select, and a rotation that
 * must keep the same activity and session.
 */
package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static br.net.velnovio.pf913.Game.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "br.net.velnovio.pf913")
public class GameplayTest {
    @Before
    public void setUp() {
        // This also pauses the choreographer, so frames only arrive through frames() below.
        freshProcess();
    }

    @Test
    public void keypadEntersAndSubmitsAndEnemiesDrainLife() {
        // Raw level 0 is level 1.1, the first level.
        GameplayActivity a = play(0).get();
        // The entry holds at most four digits, so the fifth press is dropped.
        type(a, "12345");
        assertEquals("1234", text(a, R.id.number_entry));
        // The erase key drops only the last digit.
        type(a, "\u232b");
        assertEquals("123", text(a, R.id.number_entry));

        // a wrong answer clears the entry and locks the keypad for two seconds
        type(a, "\u23ce");
        assertEquals("", text(a, R.id.number_entry));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.controls).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.controls_lock).getVisibility());
        // While the keypad is locked, a digit press leaves the entry empty.
        type(a, "7");
        assertEquals("", text(a, R.id.number_entry));
        // 21 frames of 100 ms is 2.1 s, just past the two-second lock.
        frames(a, 21);
        assertEquals(View.VISIBLE, a.findViewById(R.id.controls).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.controls_lock).getVisibility());

        // so does the empty entry
        type(a, "\u23ce");
        assertEquals(View.VISIBLE, a.findViewById(R.id.controls_lock).getVisibility());
        // Waits out the second lock before answering real enemies.
        frames(a, 21);

        GameSession s = session(a);
        while (enemies(s).isEmpty()) frames(a, 1);
        Enemy e = enemies(s).get(0);
        // Submitting the enemy's own answer removes it at once and does not lock the keypad.
        type(a, e.answer + "\u23ce");
        assertTrue(e.isNone());
        assertEquals(View.VISIBLE, a.findViewById(R.id.controls).getVisibility());

        // Lets the next enemy fall unanswered, allowing up to 300 frames (30 s) for life to drop
        // below MAX_LIFE.
        for (int k = 0; k < 300 && s.life() == GameSession.MAX_LIFE; k++) frames(a, 1);
        // The first enemy still on the board is the one that reached the bottom and cost life.
        assertTrue(enemies(s).get(0).hitBottom());
        assertTrue(s.life() < GameSession.MAX_LIFE);
    }

    @Test
    public void winningSavesStarsShowsSummaryAndAdvances() {
        GameplayActivity a = play(0).get();
        // Answers every enemy within 400 frames, which is 40 s of game time.
        answerAll(a, 400);
        assertTrue(session(a).won());
        // Level 0 becomes the highest completed level, with three stars; the star-rating test
        // shows that three stars need more than 85 life left.
        assertEquals(0, PlayerData.instance(a).highestCompletedLevel());
        assertEquals(3, PlayerData.instance(a).levelStars(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.summary_panel).getVisibility());
        assertEquals("Level 1.1 complete!", text(a, R.id.level_completed));
        // Stars count from star_0, so a full star_2 means all three stars are lit.
        assertEquals(R.drawable.star_full, shadowOf(((ImageView) a.findViewById(R.id.star_2)).getDrawable()).getCreatedFromResId());

        // Advance is pressed only after 1300 ms of clock time has passed since the win.
        idle(1300);
        a.findViewById(R.id.advance_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.summary_panel).getVisibility());
        // The same activity stays open and plays raw level 1 (level 1.2) next.
        assertEquals(1, session(a).rawLevelNumber());
        assertFalse(a.isFinishing());
    }

    @Test
    public void advancingFromTheLastLevelReturnsItToTheCaller() {
        // Raw level 35 is level 4.9, the last level.
        GameplayActivity a = play(35).get();
        // A longer level needs more frames, hence up to 1500 (150 s).
        answerAll(a, 1500);
        assertTrue(session(a).won());
        idle(1300);
        a.findViewById(R.id.advance_button).performClick();
        // With no level after 4.9, the activity finishes and hands raw level 35 back as an OK
        // result.
        assertTrue(a.isFinishing());
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(35, sa.getResultIntent().getIntExtra(GameplayActivity.RESULT_EXTRA_LEVEL_NUMBER, -1));
    }

    @Test
    public void losingShowsFailurePanelAndRetryRestartsTheLevel() {
        // Raw level 3 is level 1.4. Nothing is typed, so every enemy reaches the bottom.
        GameplayActivity a = play(3).get();
        // Allows up to 800 frames (80 s) for life to run out.
        for (int k = 0; k < 800 && !session(a).ended(); k++) frames(a, 1);
        assertFalse(session(a).won());
        assertEquals(0, session(a).life(), 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.failed_panel).getVisibility());
        // A loss records nothing: highestCompletedLevel stays -1, the value meaning no level
        // completed.
        assertEquals(-1, PlayerData.instance(a).highestCompletedLevel());

        // Retry restarts the same raw level with full life, in the same activity.
        a.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.failed_panel).getVisibility());
        assertEquals(3, session(a).rawLevelNumber());
        assertFalse(session(a).ended());
        assertEquals(GameSession.MAX_LIFE, session(a).life(), 0);
    }

    @Test
    public void pauseResumeBackAndQuit() {
        // play level 2.1 from the level select screen, as a player would
        PlayerData.instance(RuntimeEnvironment.getApplication()).setCompletedLevel(8, 3);
        ActivityController<LevelSelectActivity> ls = Robolectric.buildActivity(LevelSelectActivity.class).setup();
        ls.get().findViewById(R.id.world_button_2).performClick();
        // The 700 ms lets the world's zoom finish before a level button is pressed.
        idle(700);
        ((View) ls.get().findViewById(R.id.level_row_0).findViewById(R.id.level_button_0)).performClick();
        // The started intent is kept so the gameplay activity can be built from it and its result
        // handed back later.
        Intent started = shadowOf(ls.get()).getNextStartedActivity();
        // Level select is paused, as it would be once gameplay covers it.
        ls.pause();
        ls.get().onBackPressed(); // back to the world list behind the game
        GameplayActivity a = Robolectric.buildActivity(GameplayActivity.class, started).setup().get();
        // Raw level 9 is level 2.1, the first level of world 2.
        assertEquals(9, session(a).rawLevelNumber());

        // Six seconds of frames put at least one enemy on the board.
        frames(a, 60);
        GameSession s = session(a);
        assertFalse(enemies(s).isEmpty());
        // A running session draws text on its frame.
        assertTrue(shadowOf(frames(a, 1)).getTextHistoryCount() > 0);

        a.findViewById(R.id.pause_button).performClick();
        assertTrue(s.paused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause_panel).getVisibility());
        float elapsed = s.elapsed();
        float y = enemies(s).get(0).y;
        // While the game is paused, a frame draws no text, and neither the elapsed time nor the
        // enemy's y changes.
        assertEquals(0, shadowOf(frames(a, 10)).getTextHistoryCount());
        assertEquals(elapsed, s.elapsed(), 0);
        assertEquals(y, enemies(s).get(0).y, 0);

        a.findViewById(R.id.resume_button).performClick();
        assertFalse(s.paused());
        assertEquals(View.GONE, a.findViewById(R.id.pause_panel).getVisibility());
        frames(a, 5);
        assertTrue(s.elapsed() > elapsed);

        // Back pauses the game instead of leaving it.
        a.onBackPressed();
        assertTrue(s.paused());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.quit_button).performClick();
        assertTrue(a.isFinishing());
        // Robolectric does not deliver the result by itself, so the finished game's code and
        // intent are passed to level select by hand.
        shadowOf(ls.get()).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // After the result, level select still shows world 2's grid, with its first cell labelled
        // 2.1.
        assertEquals(View.VISIBLE, ls.get().findViewById(R.id.level_grid).getVisibility());
        View firstLevel = ls.get().findViewById(R.id.level_row_0).findViewById(R.id.level_button_0);
        assertEquals("2.1", ((TextView) firstLevel.findViewById(R.id.level_number)).getText().toString());
    }

    @Test
    public void rotationKeepsLevelLifeEntryAndPanels() {
        // The controller is kept so it can drive the configuration change.
        ActivityController<GameplayActivity> c = play(4);
        GameplayActivity a = c.get();
        GameSession s = session(a);
        // Waits until an enemy has cost life, so the kept life is not simply MAX_LIFE.
        for (int k = 0; k < 400 && s.life() == GameSession.MAX_LIFE; k++) frames(a, 1);
        type(a, "42");
        a.findViewById(R.id.pause_button).performClick();
        float life = s.life();

        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The assertions below expect the activity to handle the rotation itself: the same
        // instance, session, entry and pause panel survive instead of being rebuilt.
        c.configurationChange(land);

        assertSame(a, c.get());
        assertSame(s, session(a));
        assertEquals(life, s.life(), 0);
        assertEquals("42", text(a, R.id.number_entry));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause_panel).getVisibility());
        frames(a, 1); // the new view draws the same session
        // Drawing with the paused session leaves it paused and its life unchanged.
        assertTrue(s.paused());
        assertEquals(life, s.life(), 0);
    }
}
