package br.net.velnovio.pf913;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

/**
 * Utility class for interacting with Google Analytics.
 *
 * All methods are safe to call regardless of whether any analytics are enabled
 * or not.
 */
public class Ga {

    private static Handler sHandler = null;

    private static Tracker sTracker = null;

    /**
     * Builds the tracker on first use and reuses it on later calls. The application context is
     * passed so a short-lived context such as an Activity is not the one handed to the analytics
     * singleton.
     */
    private static Tracker tracker(Context ctx) {
        if (sTracker != null) {
            return sTracker;
        }

        // retrieve an instance of the GoogleAnalytics object, pulled from xml/tracker.xml
        GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx.getApplicationContext());
        sTracker = ga.newTracker(R.xml.tracker);

        return sTracker;
    }

    // screen names
    public static String SC_MAIN_MENU = "Main Menu";
    public static String SC_SETTINGS = "Settings";
    public static String SC_LEVEL_SELECT = "Level Select";
    public static String SC_GAMEPLAY = "Gameplay";
    public static String SC_ABOUT = "About";

    /**
     * Sends analytics information for a screen view.
     * @param ctx Context used to decide the analytics tracking
     * @param name Label of the screen view.
     */
    public static void sendScreenView(Context ctx, String name) {
        // Runtime exceptions from settings or analytics are caught and only logged, so a tracking
        // problem does not interrupt the game.
        try {
            // The setting is read on every call, so turning statistics off takes effect at once.
            // The tracker is only created when sending is enabled.
            if (GameSettings.instance(ctx).sendStatistics()) {
                Utils.LOGD("ANALYTICS: SCREEN VIEW: " + name);
                Tracker tracker = tracker(ctx);
                // The screen name is set on the shared tracker, so later hits from it also carry
                // this name.
                tracker.setScreenName(name);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            } else {
                Utils.LOGD("Analytics: not sending screen view (disabled)");
            }
        } catch (RuntimeException ex) {
            Utils.LOGE("Analytics error: " + ex);
        }
    }


    // event tracking categories
    public static String CA_GAME = "Game";

    // event tracking actions in the CA_GAME category:
    public static String AC_GAME_LAUNCH = "Launch";
    public static String AC_REVIEW_REQUEST_SHOWN = "Review Request Shown";
    public static String AC_REVIEW_REQUEST_ACCEPTED = "Review Request Accepted";

    public static String CA_ORIENTATION = "Orientation";
    public static String AC_ORIENTATION_MAIN_MENU = "Main Menu Orientation";
    public static String AC_ORIENTATION_LEVEL_SELECT = "Level Select Orientation";
    public static String AC_ORIENTATION_GAMEPLAY = "Level Start Gameplay";

    public static String CA_SETTINGS_STATS = "Settings Stats";
    public static String AC_SETTINGS_STATS_SFX_AT_BOS = "SFX @bos";
    public static String AC_SETTINGS_STATS_BGM_AT_BOS = "BGM @bos";
    public static String AC_SETTINGS_STATS_KEYPAD_ON_LEFT_AT_BOS = "Keypad on left @bos";
    public static String AC_SETTINGS_STATS_INVERT_KEYPAD_AT_BOS = "Invert keypad @bos";

    /**
     * sendLevelEvent fills %s with Utils.formatLevel(levelNumber), so each level gets its own
     * category.
     */
    public static String CA_LEVEL_FMT = "ZZ Level %s";
    public static String AC_LEVEL_STARTED = "Level Started";
    public static String AC_LEVEL_COMPLETED = "Level Completed";
    public static String AC_LEVEL_FAILED = "Level Failed";
    public static String AC_LEVEL_ABORTED = "Level Aborted";
    public static String AC_LEVEL_RETRIED = "Level Retried";
    public static String AC_LEVEL_ADVANCED = "Level Advanced";
    public static String AC_LEVEL_LIFE_AT_COMPLETION = "Life at completion";
    public static String AC_LEVEL_MISTAKES_MADE = "Mistakes made";
    public static String AC_LEVEL_STARS_EARNED = "Stars earned";


    public static String CA_PROBLEM = "Math Problems";
    public static String AC_PROBLEM_SOLVED = "Problem solved[1/2]";
    public static String AC_PROBLEM_FAILED = "Problem failed";


    /**
     * Sends an analytics event.
     *
     * @param ctx Context used to decide the analytics tracking
     * @param category Category of the event.
     * @param action Action of the event.
     */
    public static void sendEvent(Context ctx, String category, String action) {
        // An empty label and a value of 0 stand for no label and no value. A value of 0 is never
        // attached to the hit.
        sendEvent(ctx, category, action, "", 0);
    }

    /**
     * Sends an analytics event.
     *
     * @param ctx Context used to decide the analytics tracking
     * @param category Category of the event.
     * @param action Action of the event.
     * @param label Label of the event.
     */
    public static void sendEvent(Context ctx, String category, String action, String label) {
        sendEvent(ctx, category, action, label, 0);
    }

    /**
     * Sends an analytics event related to a level.
     * @param ctx Context used to decide the analytics tracking
     * @param levelNumber Level number specifying the category of the event.
     * @param action Action of the event.
     */
    public static void sendLevelEvent(Context ctx, int levelNumber, String action) {
        sendLevelEvent(ctx, levelNumber, action, "", 0);
    }

    /**
     * Sends an analytics event related to a level.
     * @param ctx Context used to decide the analytics tracking
     * @param levelNumber Level number specifying the category of the event.
     * @param action Action of the event.
     * @param label Label of the event.
     */
    public static void sendLevelEvent(Context ctx, int levelNumber, String action, String label) {
        sendLevelEvent(ctx, levelNumber, action, label, 0);
    }

    /**
     * Sends an analytics event related to a level.
     * @param ctx Context used to decide the analytics tracking
     * @param levelNumber Level number specifying the category of the event.
     * @param action Action of the event.
     * @param label Label of the event.
     * @param value Value of the event, if any (only sent if larger than zero).
     */
    public static void sendLevelEvent(Context ctx, int levelNumber, String action, String label, long value) {
        // Locale.US keeps the category text the same on every device locale. The result is "ZZ
        // Level " followed by the formatted level.
        String category = String.format(Locale.US, CA_LEVEL_FMT, Utils.formatLevel(levelNumber));
        sendEvent(ctx, category, action, label, value);
    }

    /**
     * Sends an analytics event.
     *
     * @param ctx Context used to decide the analytics tracking
     * @param category Category of the event.
     * @param action Action of the event.
     * @param label Label of the event.
     * @param value Value of the event, if any (only sent if larger than zero).
     */
    public static void sendEvent(Context ctx, String category, String action, String label, long value) {
        try {
            if (GameSettings.instance(ctx).sendStatistics()) {
                Utils.LOGD("ANALYTICS: EVENT: C=" + category + ", A=" + action + ", L=" + label + ", V=" + value);
                Tracker tracker = tracker(ctx);
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label);
                // Only positive values are attached. Zero and negative values are dropped, so
                // callers pass 0 to send no value.
                if (value > 0) {
                    builder.setValue(value);
                }
                tracker.send(builder.build());
            } else {
                Utils.LOGD("Analytics: not sending event (disabled)");
            }
        } catch (RuntimeException ex) {
            Utils.LOGE("Analytics error: " + ex);
        }
    }

    /**
     * Sends an analytics event labeled with the current screen orientation.
     * @param ctx Context used to decide the analytics tracking
     * @param category Category of the event.
     * @param action Action of the event.
     */
    public static void sendScreenOrientationEvent(Context ctx, String category, String action) {
        // The label records the orientation at the moment of sending, not when the screen was
        // opened.
        sendEvent(ctx, category, action, Utils.isLandscape(ctx) ? "Landscape" : "Portrait");
    }
}
