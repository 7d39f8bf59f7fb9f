/*
 * Builds the settings of one level from the raw "levels" resource: its problem list, base speed
 * and number of enemies at a time. loadData reads the resource line by line, skips blank and '#'
 * lines and hands every other line to applyDataLine. applyDataLine keeps only lines whose
 * world.level key matches the requested level and writes the named field. Matching lines are
 * applied in file order, so a later line overrides an earlier one, for example a "1.3" line after
 * a "1.*" line. Null comes back when reading fails or when no matching line set the problems.
 */
package br.net.velnovio.pf913;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LevelData {
    private static final int DEFAULT_ENEMIES_AT_A_TIME = 2;
    private static final float DEFAULT_BASE_SPEED = 0.1f;
    private static final String PARAM_PROBLEMS = "problems";
    private static final String PARAM_BASE_SPEED = "base-speed";
    private static final String PARAM_ENEMIES_AT_A_TIME = "enemies-at-a-time";

    /**
     * Stays null until a matching "problems" line is applied, and loadData treats null as a failed
     * load.
     */
    public String[] problems = null;
    public float baseSpeed = DEFAULT_BASE_SPEED;
    public int enemiesAtATime = DEFAULT_ENEMIES_AT_A_TIME;

    private LevelData() { }

    /**
     * Returns null on an IOException or when no problem set was found; the speed and enemy count
     * keep their defaults unless a matching line sets them.
     */
    public static LevelData loadData(Context ctx, int rawLevelNumber) {
        Utils.LOGD("Loading level data for level %d", rawLevelNumber);

        LevelData result = new LevelData();

        try {
            InputStream is = ctx.getResources().openRawResource(R.raw.levels);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String s;
            int lineNo = 0;
            while ((s = reader.readLine()) != null) {
                ++lineNo;
                // Trimmed only for this test; applyDataLine still gets the untrimmed line.
                if (s.trim().length() == 0 || s.trim().startsWith("#")) {
                    continue; // empty line or comment
                }
                applyDataLine(lineNo, rawLevelNumber, s, result);
            }
            reader.close();
            is.close();
        }
        catch (IOException ex) {
            Utils.DEBUG_ABORT("Error loading data for level %d", rawLevelNumber);
            return null;
        }

        if (result.problems == null) {
            Utils.DEBUG_ABORT("Level %d did not specify problem set.", rawLevelNumber);
            result = null;
        } else {
            Utils.LOGD("Successfully loaded data for level %d", rawLevelNumber);
        }

        return result;
    }

    private static void applyDataLine(int lineNumber, int relevantRawLevelNumber, String line, LevelData result) {
        // Expected form is "W.L:param:value", such as "2.*:base-speed:0.2"; splitting on every ':'
        // means a value containing ':' gives more than three fields.
        String[] parts = line.split(":");
        Utils.DEBUG_ABORT_IF(parts.length != 3,
                "Line %d: bad format, does not have 3 fields: %s", lineNumber, line);
        // The key is not trimmed, so it must be exactly three characters at the very start of the
        // line: one world digit, a dot, and a level digit or '*'.
        Utils.DEBUG_ABORT_IF(parts[0].length() != 3 || parts[0].charAt(1) != '.',
                "Line %d: not in world.level format: %s", lineNumber, line);

        int relevantWorld = Utils.worldForRawLevel(relevantRawLevelNumber);
        int relevantLevel = Utils.levelForRawLevel(relevantRawLevelNumber);

        boolean relevant = false;
        Utils.DEBUG_ABORT_IF(!Character.isDigit(parts[0].charAt(0)),
                "Line %d: can't parse world: %s", lineNumber, line);
        // A single digit, so worlds run 0 to 9 only; '3' - '0' gives 3.
        int thisWorld = parts[0].charAt(0) - '0';
        if (parts[0].charAt(2) == '*') {
            // any level in that world
            relevant = (thisWorld == relevantWorld);
        } else {
            // specific level
            Utils.DEBUG_ABORT_IF(!Character.isDigit(parts[0].charAt(2)),
                    "Line %d: can't parse level: %s", lineNumber, line);
            int thisLevel = parts[0].charAt(2) - '0';
            relevant = (thisWorld == relevantWorld && thisLevel == relevantLevel);
        }

        if (!relevant) return; // not for us

        Utils.LOGD("Found relevant line for level %d.%d: %s",
                relevantWorld, relevantLevel, line);

        // The parameter name is matched case-insensitively, while the value keeps its case.
        String param = parts[1].trim().toLowerCase();
        String value = parts[2].trim();

        if (param.equals(PARAM_ENEMIES_AT_A_TIME)) {
            // The -1 fallback marks a parse failure, which the next check catches along with
            // negative counts.
            result.enemiesAtATime = Utils.parseInt(value, -1,
                    "Error parsing " + PARAM_ENEMIES_AT_A_TIME + " parameter value: " + value);
            Utils.DEBUG_ABORT_IF(result.enemiesAtATime < 0,
                    "Error parsing " + PARAM_ENEMIES_AT_A_TIME + " parameter on line %d: %s", lineNumber, value);
            Utils.LOGD("Enemies at a time set to %d", result.enemiesAtATime);
        } else if (param.equals(PARAM_BASE_SPEED)) {
            // NaN marks a failed parse for the check that follows.
            result.baseSpeed = Utils.parseFloat(value, Float.NaN,
                    "Error parsing parameter value: " + value);
            Utils.DEBUG_ABORT_IF(Float.isNaN(result.baseSpeed),
                    "Error parsing " + PARAM_BASE_SPEED + " parameter value on line %d: %s", lineNumber, value);
            Utils.LOGD("Base speed set to %f", result.baseSpeed);
        } else if (param.equals(PARAM_PROBLEMS)) {
            Utils.LOGD("Problems: " + value);
            // Problems are separated by spaces, and a later matching problems line replaces the
            // whole earlier list rather than adding to it.
            String[] pset = value.split(" ");
            result.problems = new String[pset.length];
            for (int i = 0; i < pset.length; i++) {
                result.problems[i] = pset[i].trim();
            }
        } else {
            Utils.DEBUG_ABORT("Invalid level parameter '%s' on line %d", param, lineNumber);
        }
    }
}
