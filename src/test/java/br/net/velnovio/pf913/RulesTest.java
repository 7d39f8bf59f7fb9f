/*
 * Tests the game's rules below the screens: level data files and their error logging, problem
 * generation, the session's spawn, win and loss cycle, level numbering and star ratings, hits sent
 * through Ga and the statistics switch, music ownership across activities, and saved progress.
 * Most cases call the app's classes directly with the application context. Level data parsing is
 * reached by reflection so that single bad lines can be fed in. Hits and log lines are read back
 * from ShadowLog, the hits under the analytics Tracker's tag.
 */
package br.net.velnovio.pf913;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import static br.net.velnovio.pf913.Game.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "br.net.velnovio.pf913")
public class RulesTest {
    private Application mApp;

    @Before
    public void setUp() {
        freshProcess();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Counts the hits that contain the given text, so a test can check an event was sent exactly
     * once.
     */
    private static int count(List<String> hits, String part) {
        int n = 0;
        for (String h : hits) if (h.contains(part)) n++;
        return n;
    }

    /**
     * True if any line logged under the app's tag contains the text.
     */
    private static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Utils.LOG_TAG)) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void levelDataAppliesWorldLinesThenLevelLines() {
        // Level 1.2 (raw 1) ends with speed 0.05, two enemies at a time and eight problems.
        LevelData l12 = LevelData.loadData(mApp, Utils.worldAndLevelToRawLevel(1, 2));
        assertEquals(0.05f, l12.baseSpeed, 0);
        assertEquals(2, l12.enemiesAtATime);
        assertEquals(8, l12.problems.length);
        // Level 1.1 keeps one enemy at a time and level 1.6 has a speed of 0.06, so the values
        // really differ by level.
        assertEquals(1, LevelData.loadData(mApp, 0).enemiesAtATime);
        assertEquals(0.06f, LevelData.loadData(mApp, Utils.worldAndLevelToRawLevel(1, 6)).baseSpeed, 0);
        // No line in the real data files may log a DEBUG_FATAL parse error.
        assertFalse(logged("DEBUG_FATAL"));
    }

    @Test
    public void levelDataLogsBadLinesAndValues() throws Exception {
        // The no-argument constructor and applyDataLine are private, so reflection reaches them to
        // feed one line at a time.
        Constructor<LevelData> make = LevelData.class.getDeclaredConstructor();
        make.setAccessible(true);
        LevelData data = make.newInstance();
        Method apply = LevelData.class.getDeclaredMethod("applyDataLine", int.class, int.class, String.class, LevelData.class);
        apply.setAccessible(true);

        // A speed that is not a number leaves baseSpeed as NaN and logs the line number it was
        // given.
        apply.invoke(null, 1, 0, "1.1:base-speed:fast", data);
        assertTrue(Float.isNaN(data.baseSpeed));
        assertTrue(logged("DEBUG_FATAL: Error parsing base-speed parameter value on line 1"));
        apply.invoke(null, 2, 0, "1.*:enemies-at-a-time:many", data);
        assertTrue(logged("DEBUG_FATAL: Error parsing enemies-at-a-time parameter on line 2"));
        apply.invoke(null, 3, 0, "1.1:speed:3", data);
        assertTrue(logged("Invalid level parameter 'speed' on line 3"));
        // A line with four colon-separated fields is rejected for not having three.
        apply.invoke(null, 4, 0, "1.1:problems:+0:+1", data);
        assertTrue(logged("Line 4: bad format, does not have 3 fields"));
        apply.invoke(null, 5, 0, "2.1:problems:-0", data);
        assertArrayEquals(new String[] { "+0" }, data.problems);
    }

    @Test
    public void everyLevelLoadsAndBringsInItsWorldsOperation() {
        String ops = "+-*/";
        for (int raw = 0; raw < Consts.TOTAL_LEVELS; raw++) {
            LevelData data = LevelData.loadData(mApp, raw);
            assertNotNull("level " + raw, data);
            boolean own = false;
            for (String p : data.problems) {
                assertTrue(p, p.length() == 2 && ops.indexOf(p.charAt(0)) >= 0 && Character.isDigit(p.charAt(1)));
                // Each level must include its world's operator, found with ops.charAt(world - 1):
                // + for world 1, - for world 2, * for world 3 and / for world 4.
                own |= p.charAt(0) == ops.charAt(Utils.worldForRawLevel(raw) - 1);
            }
            assertTrue("level " + raw, own);
        }
    }

    @Test
    public void problemsHaveRightAnswers() {
        ProblemGen.ProblemGenResult r = new ProblemGen.ProblemGenResult();
        // Repeats 300 times to cover many generated problems for each kind.
        for (int i = 0; i < 300; i++) {
            for (int d = 0; d <= 4; d++) {
                ProblemGen.generateProblem("+" + d, r);
                int a = Integer.parseInt(r.leftOp), b = Integer.parseInt(r.rightOp);
                assertEquals(a + b, r.answer);
                assertEquals(ProblemGen.OPERATION_ADD, r.operation);
                // Kind +1 means no carry in the ones: 23+45 passes because 3+5 <= 9, while 27+45
                // would fail.
                if (d == 1) assertTrue(a + "+" + b, a % 10 + b % 10 <= 9);
            }
            for (int d = 0; d <= 3; d++) {
                ProblemGen.generateProblem("-" + d, r);
                int a = Integer.parseInt(r.leftOp), b = Integer.parseInt(r.rightOp);
                assertEquals(a - b, r.answer);
                assertTrue(r.answer >= 0);
                // Kind -1 means no borrow in the ones: 47-25 passes, while 42-25 would fail.
                if (d == 1) assertTrue(a + "-" + b, a % 10 >= b % 10);

                ProblemGen.generateProblem("*" + d, r);
                assertEquals(Integer.parseInt(r.leftOp) * Integer.parseInt(r.rightOp), r.answer);
                assertEquals(ProblemGen.OPERATION_MUL, r.operation);

                ProblemGen.generateProblem("/" + d, r);
                // Division is checked as left = answer * right, so every quotient must be exact.
                assertEquals(Integer.parseInt(r.leftOp), r.answer * Integer.parseInt(r.rightOp));
                assertEquals(ProblemGen.OPERATION_DIV, r.operation);
            }
        }
    }

    @Test
    public void sessionSpawnsAfterTheWaitUpToItsLimitAndWinsOnce() {
        // Level 1.8 is raw level 7, whose problem count is read below.
        GameSession s = new GameSession(mApp, Utils.worldAndLevelToRawLevel(1, 8));
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        int most = 0;
        // The first 46 frames, which span 4.5 s, bring no enemy.
        for (int k = 0; k < 46; k++, idle(100)) s.doFrame(canvas);
        assertTrue(enemies(s).isEmpty());
        for (int k = 0; k < 200; k++, idle(100)) {
            s.doFrame(canvas);
            most = Math.max(most, enemies(s).size());
        }
        // This level holds at most three enemies at once.
        assertEquals(3, most);

        // answer all but the last problem: the board empties, but the level is not won
        int spawned = 3, problems = LevelData.loadData(mApp, 7).problems.length;
        while (spawned < problems) {
            for (Enemy e : enemies(s)) s.submitAnswer(e.answer);
            s.doFrame(canvas);
            idle(100);
            // mTotalEnemiesSpawned is private, so it is read through Game.get.
            spawned = (Integer) get(s, "mTotalEnemiesSpawned");
        }
        // Spawning the last enemy does not yet end the level.
        assertFalse(s.ended());
        while (!enemies(s).isEmpty()) {
            for (Enemy e : enemies(s)) s.submitAnswer(e.answer);
        }
        // Even with the board empty, the level is not over 8 frames (0.8 s) later; the next 20
        // frames end it as a win.
        for (int k = 0; k < 8; k++, idle(100)) s.doFrame(canvas);
        assertFalse(s.ended());
        for (int k = 0; k < 20; k++, idle(100)) s.doFrame(canvas);
        assertTrue(s.won());
        // Exactly one Level Completed hit is sent, even though frames keep running.
        assertEquals(1, count(hits(), "action=Level Completed"));
    }

    @Test
    public void sessionLosesOnce() {
        // Raw level 0 with no answers given, so enemies reach the bottom until life runs out.
        GameSession s = new GameSession(mApp, 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        for (int k = 0; k < 800 && !s.ended(); k++, idle(100)) s.doFrame(canvas);
        assertTrue(s.ended());
        assertFalse(s.won());
        // Fifty more frames after the end must not send a second Level Failed hit.
        for (int k = 0; k < 50; k++, idle(100)) s.doFrame(canvas);
        assertEquals(1, count(hits(), "action=Level Failed"));
        // An ended session rejects any answer.
        assertFalse(s.submitAnswer(-5));
    }

    @Test
    public void utilsRatesStarsAndNumbersLevels() {
        // More than 85 life left gives three stars, 51 to 85 gives two, and 50 or less gives one.
        assertEquals(3, Utils.getStarRatingForLifeLeft(100));
        assertEquals(3, Utils.getStarRatingForLifeLeft(86));
        assertEquals(2, Utils.getStarRatingForLifeLeft(85));
        assertEquals(2, Utils.getStarRatingForLifeLeft(51));
        assertEquals(1, Utils.getStarRatingForLifeLeft(50));
        assertEquals(1, Utils.getStarRatingForLifeLeft(0));
        // Each world and level round-trips through the raw number and is formatted as world.level.
        for (int w = 1; w <= Consts.NUM_WORLDS; w++) {
            for (int l = 1; l <= Consts.LEVELS_PER_WORLD; l++) {
                int raw = Utils.worldAndLevelToRawLevel(w, l);
                assertEquals(w, Utils.worldForRawLevel(raw));
                assertEquals(l, Utils.levelForRawLevel(raw));
                assertEquals(w + "." + l, Utils.formatLevel(raw));
            }
        }
        // Raw numbers count from 0 with nine levels per world: 2.3 is 9 + 2 = 11, and 4.9 is 27 +
        // 8 = 35.
        assertEquals(11, Utils.worldAndLevelToRawLevel(2, 3));
        assertEquals(35, Utils.worldAndLevelToRawLevel(4, 9));
    }

    @Test
    public void analyticsNamesTheLevelSendsOnlyPositiveValuesAndStopsWhenOff() {
        // A level event takes its category from the level's formatted number, so raw 11 becomes
        // Level 2.3.
        Ga.sendLevelEvent(mApp, 11, Ga.AC_LEVEL_STARTED);
        Ga.sendLevelEvent(mApp, 11, Ga.AC_LEVEL_FAILED, "x", 5);
        // A value of -3 leaves no value field in the hit.
        Ga.sendEvent(mApp, Ga.CA_GAME, Ga.AC_GAME_LAUNCH, "", -3);
        List<String> hits = hits();
        assertEquals(3, hits.size());
        assertTrue(hits.get(0).contains("category=ZZ Level 2.3, action=Level Started, label=}"));
        assertTrue(hits.get(1).contains("action=Level Failed, label=x, value=5}"));
        assertFalse(hits.get(2).contains("value"));

        // With the statistics switch off in the default shared preferences, neither screen views
        // nor events add hits.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(GameSettings.PREF_SEND_STATISTICS, false).commit();
        Ga.sendScreenView(mApp, Ga.SC_GAMEPLAY);
        Ga.sendEvent(mApp, Ga.CA_GAME, Ga.AC_GAME_LAUNCH);
        assertEquals(3, hits().size());
    }

    @Test
    public void musicPlaysOnlyForTheResumedFocusedOwnerThatEnabledIt() {
        // setup brings the activity to resumed; window focus is then given by hand.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().onWindowFocusChanged(true);
        idle(100);
        // The music player is private inside the SfxManager singleton, so it is read by
        // reflection.
        MediaPlayer music = (MediaPlayer) get(SfxManager.instance(mApp), "mMediaPlayer");
        assertTrue(music.isPlaying());
        main.get().onWindowFocusChanged(false);
        assertFalse(music.isPlaying());
        main.get().onWindowFocusChanged(true);
        assertTrue(music.isPlaying());
        // Pausing the owner stops the music even while its window has focus.
        main.pause();
        assertFalse(music.isPlaying());

        // Play keeps the music through the move to the level select screen
        main.resume();
        // 2600 ms of clock time passes before Play is clicked.
        idle(2600);
        main.get().findViewById(R.id.play_button).performClick();
        main.pause();
        assertTrue(music.isPlaying());
        ActivityController<LevelSelectActivity> ls = Robolectric.buildActivity(LevelSelectActivity.class).setup();
        assertFalse(music.isPlaying()); // resumed, not yet focused
        ls.get().onWindowFocusChanged(true);
        assertTrue(music.isPlaying());
        main.get().onWindowFocusChanged(false); // the screen behind is not the owner
        assertTrue(music.isPlaying());
    }

    @Test
    public void changingMusicLeavesNoTrackFileOpen() {
        // The reset clears earlier errors, so any track file left unclosed by setBgm would show up
        // here.
        ShadowCloseGuard.reset();
        SfxManager.instance(mApp).setBgm(SfxManager.BGM_GAMEPLAY_A);
        SfxManager.instance(mApp).setBgm(SfxManager.BGM_MAIN_TITLE);
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void progressPersists() {
        // Saves raw level 4 three times, with 2, 3 and then 1 stars, saves raw level 2 once, and
        // uses one review request.
        PlayerData data = PlayerData.instance(mApp);
        data.setCompletedLevel(4, 2);
        data.setCompletedLevel(4, 3);
        data.setCompletedLevel(4, 1);
        data.setCompletedLevel(2, 1);
        data.consumeReviewRequestImpression();

        // A second freshProcess drops the singleton, so the next instance reloads what was saved.
        freshProcess();
        PlayerData again = PlayerData.instance(mApp);
        assertNotSame(data, again);
        // The highest completed level is raw 4, its best result of three stars is kept, and raw 3,
        // never completed, has 0 stars.
        assertEquals(4, again.highestCompletedLevel());
        assertEquals(3, again.levelStars(4));
        assertEquals(1, again.levelStars(2));
        assertEquals(0, again.levelStars(3));
        // Consuming one impression leaves two.
        assertEquals(2, again.reviewRequestImpressionsLeft());
    }
}
