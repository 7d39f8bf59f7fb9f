/*
 * Shared static helpers for logging, aborting on fatal conditions, lenient number parsing,
 * rectangle and random-number math, view entrance animations, raw-resource loading, level
 * numbering and opening the app's store page. All the helpers are stateless and take everything
 * they need as arguments. The level helpers convert between a single 0-based raw index and 1-based
 * world and level numbers, and formatLevel builds on that conversion. The log helpers are called
 * by the abort, parse and store-page helpers.
 */
package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class Utils {

    private static final String FALLBACK_URI_PREF = "http://play.google.com/store/apps/details?id=";
    private static final String MARKET_URI_PREF = "market://details?id=";

    public static final String LOG_TAG = "PF913";

    /**
     * The message is a String.format pattern, so a literal percent sign in it must be written as
     * %% or formatting throws.
     */
    public static void LOGD(String message, Object... args) {
        Log.d(LOG_TAG, String.format(message, args));
    }

    public static void LOGW(String message, Object... args) {
        Log.w(LOG_TAG, "!!!! " + String.format(message, args));
    }

    public static void LOGE(String message, Object... args) {
        Log.e(LOG_TAG, "**** " + String.format(message, args));
    }

    public static void DEBUG_ABORT_IF(boolean condition, String message, Object... args) {
        if (condition) {
            DEBUG_ABORT(message, args);
        }
    }

    /**
     * Unlike ABORT, this only logs at error level and returns, so execution continues after the
     * call.
     */
    public static void DEBUG_ABORT(String message, Object... args) {
        LOGE("DEBUG_FATAL: " + message, args);
    }

    public static void ABORT_IF(boolean condition, String message, Object... args) {
        if (condition) {
            ABORT(message, args);
        }
    }

    /**
     * The message is formatted once and then passed through "%s", so percent signs in the finished
     * text are not read as format codes again; the thrown RuntimeException carries the same text.
     */
    public static void ABORT(String message, Object... args) {
        String completeMsg = String.format(message, args);
        LOGE("%s", completeMsg);
        throw new RuntimeException("FATAL ERROR: " + completeMsg);
    }

    /**
     * Multiplies x by itself pow times using int arithmetic, so results beyond the int range wrap
     * around, and a zero or negative pow returns 1; for example intPow(3, 4) is 81.
     */
    public static int intPow(int x, int pow) {
        int result = 1;
        while (pow-- > 0) result *= x;
        return result;
    }

    public static int parseInt(String intStr, int defaultValue) {
        return parseInt(intStr, defaultValue, null);
    }

    /**
     * A warning is logged only when errPrefix is non-null; with or without it, unparseable input
     * yields defaultValue instead of an exception.
     */
    public static int parseInt(String intStr, int defaultValue, String errPrefix) {
        try {
            return Integer.parseInt(intStr);
        } catch (NumberFormatException ex) {
            if (errPrefix != null) {
                LOGW("Error parsing string to integer: %s", intStr, errPrefix);
            }
            return defaultValue;
        }
    }

    public static float parseFloat(String floatStr, float defaultValue) {
        return parseFloat(floatStr, defaultValue, null);
    }

    /**
     * Same behaviour as the int version: NaN and Infinity strings parse normally, and other bad
     * input returns defaultValue.
     */
    public static float parseFloat(String floatStr, float defaultValue, String errPrefix) {
        try {
            return Float.parseFloat(floatStr);
        } catch (NumberFormatException ex) {
            if (errPrefix != null) {
                LOGW("Error parsing string to float: %s", floatStr, errPrefix);
            }
            return defaultValue;
        }
    }

    /**
     * The rectangle passed in is overwritten through makeCenteredRect and also returned, so
     * callers that need the original must copy it first; factor 2 on a 10x4 rect centred at (5,2)
     * gives left 0, right 10, top -2, bottom 6.
     */
    public static RectF scaleRectCentered(final RectF rc, final float factor) {
        final float cx = rc.centerX();
        final float cy = rc.centerY();
        final float newW = factor * rc.width();
        final float newH = factor * rc.height();
        return makeCenteredRect(rc, cx, cy, newW, newH);
    }

    /**
     * Returns a value from a up to but excluding b, because Math.random never returns 1.
     */
    public static float randomBetween(final float a, final float b) {
        return (float) Math.random() * (b - a) + a;
    }

    public static int randomBetweenInclusive(final int a, final int b) {
        // With a=1 and b=6, a random value in [0,1) scales to [1,7), and floor gives 1 to 6; the
        // checks that follow keep the result within a and b.
        final int result = (int)Math.floor(a + Math.random() * (b - a + 1));

        if (result < a) return a;
        else if (result > b) return b;
        else return result;
    }

    public static RectF makeCenteredRect(RectF rect, final float cx, final float cy, final float w,
                                         final float h) {
        rect.left = cx - 0.5f * w;
        rect.right = cx + 0.5f * w;
        rect.top = cy - 0.5f * h;
        rect.bottom = cy + 0.5f * h;
        return rect;
    }

    /**
     * Above 85 earns three stars, 51 to 85 earns two, and anything 50 or lower, including
     * negatives, earns one.
     */
    public static int getStarRatingForLifeLeft(int lifeLeft) {
        if (lifeLeft > 85) {
            return 3;
        } else if (lifeLeft > 50) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * The view is first set to a small, transparent state so the animation grows and fades it back
     * to full size and opacity.
     */
    public static void doPopInAnimation(View view, int delay, int duration) {
        view.setScaleX(0.2f);
        view.setScaleY(0.2f);
        view.setAlpha(0.0f);
        view.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setStartDelay(delay).setDuration
                (duration).start();
    }

    public static void doFlyInAnimation(View view, int delay, int duration, int startDeltaX,
                                        int startDeltaY) {
        // The offsets are the starting displacement; the animation moves the view back to
        // translation zero while fading it in.
        view.setTranslationX(startDeltaX);
        view.setTranslationY(startDeltaY);
        view.setAlpha(0.0f);
        view.animate()
                .translationX(0).translationY(0).alpha(1).setStartDelay(delay).setDuration
                (duration).start();
    }

    public static String loadRawResourceAsString(Context context, int resId) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources()
                    .openRawResource(resId)));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so each line gets a single newline appended, and
            // the result always ends with one when the resource is non-empty.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            ABORT("IOException while reading from raw resource %d", resId);
            return ""; // unreachable
        }
    }

    // Raw levels are 0-based and laid out as 9 levels per world.
    public static int worldAndLevelToRawLevel(int worldId, int levelId) {
        // Both ids are 1-based; world 2, level 3 gives LEVELS_PER_WORLD + 2.
        return (worldId-1) * Consts.LEVELS_PER_WORLD + (levelId-1);
    }

    public static int worldForRawLevel(int lvl) {
        // Inverts the raw index by integer division; raw index 0 is world 1.
        return 1 + (lvl / Consts.LEVELS_PER_WORLD);
    }

    public static int levelForRawLevel(int lvl) {
        return 1 + (lvl % Consts.LEVELS_PER_WORLD);
    }

    public static String formatLevel(int lvl) {
        // Raw index 0 formats as "1.1"; Locale.US keeps the digits in ASCII whatever the device
        // locale is.
        return String.format(Locale.US,  "%d.%d", worldForRawLevel(lvl), levelForRawLevel(lvl));
    }

    private static final int[] WORLD_BACKGROUND = new int[] {
            R.color.theme_blue,
            R.color.theme_green_middark,
            R.color.theme_yellow_middark,
            R.color.theme_orange_middark
    };

    public static int backgroundForWorld(Context context, int world) {
        // The modulo makes worlds beyond the array reuse colours, so world 5 gets the same colour
        // as world 1; world must be at least 1 or the index goes negative.
        return context.getResources().getColor(WORLD_BACKGROUND[(world-1) % WORLD_BACKGROUND.length]);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Tries the market URI first and opens the web URL only if no activity handles it; a failure
     * of the fallback propagates to the caller.
     */
    public static void launchRateAppFlow(Activity context) {
        final String app_packageName = context.getPackageName();
        final Uri marketUri = Uri.parse(MARKET_URI_PREF+app_packageName);
        final Uri fallbackUri = Uri.parse(FALLBACK_URI_PREF+app_packageName);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
        } catch(ActivityNotFoundException anf) {
            LOGW("Could not handle market:// URI. Trying fallback.");
            context.startActivity(new Intent(Intent.ACTION_VIEW, fallbackUri));
        }
    }
}
