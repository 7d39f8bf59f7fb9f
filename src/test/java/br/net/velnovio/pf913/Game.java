package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a fresh process for each test, and a player's hands on the game. */
final class Game {
    static final int[] ROWS = { R.id.digit_row_0, R.id.digit_row_1, R.id.digit_row_2, R.id.digit_row_3 };
    static final int[] KEYS = { R.id.digit_button_0, R.id.digit_button_1, R.id.digit_button_2 };
    /** GameplayActivity's private extra for the level to play. */
    static final String EXTRA_LEVEL = "br.net.velnovio.pf913.EXTRA_LEVEL_NUMBER";

    /**
     * Robolectric keeps static fields between tests: clear the app's singletons as a new process
     * would. Frames come only as the clock is advanced: the running choreographer loops forever
     * on endless animations in a sandbox that fakes the app's clock.
     */
    static void freshProcess() {
        ShadowChoreographer.setPaused(true);
        set(GameSettings.class, "sInstance", null);
        set(PlayerData.class, "sInstance", null);
        set(SfxManager.class, "sInstance", null);
        set(Ga.class, "sTracker", null);
        set(OurActivity.class, "sSoundOwner", null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowLog.clear();
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ActivityController<GameplayActivity> play(int rawLevel) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameplayActivity.class)
                .putExtra(EXTRA_LEVEL, rawLevel);
        return Robolectric.buildActivity(GameplayActivity.class, i).setup();
    }

    static GameSession session(GameplayActivity a) {
        return (GameSession) get(a, "mSession");
    }

    static List<Enemy> enemies(GameSession s) {
        List<Enemy> live = new ArrayList<Enemy>();
        for (Enemy e : (Enemy[]) get(s, "mEnemies")) {
            if (e.isSome()) live.add(e);
        }
        return live;
    }

    /** Runs n frames of 100 ms through the gameplay view. */
    static Canvas frames(Activity a, int n) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        for (int k = 0; k < n; k++) {
            idle(100);
            a.findViewById(R.id.gameplay_view).draw(canvas);
        }
        return canvas;
    }

    /** Presses the keys with these labels, e.g. "12" then "\u23ce". */
    static void type(Activity a, String labels) {
        for (char c : labels.toCharArray()) {
            key(a, String.valueOf(c)).performClick();
        }
    }

    static ViewGroup key(Activity a, String label) {
        for (int row : ROWS) {
            for (int key : KEYS) {
                ViewGroup k = (ViewGroup) a.findViewById(row).findViewById(key);
                if (label.equals(((TextView) k.findViewById(R.id.digit_button_text)).getText().toString())) {
                    return k;
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Answers each enemy as it comes, until the level ends or the frames run out. */
    static void answerAll(GameplayActivity a, int maxFrames) {
        for (int k = 0; k < maxFrames && !session(a).ended(); k++) {
            frames(a, 1);
            for (Enemy e : enemies(session(a))) {
                type(a, e.answer + "\u23ce");
            }
        }
    }

    /** The analytics hits written so far. */
    static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.LOG_TAG)) {
            hits.add(item.msg);
        }
        return hits;
    }
}
