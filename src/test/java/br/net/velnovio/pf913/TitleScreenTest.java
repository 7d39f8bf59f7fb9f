/*
 * Drives MainActivity and AboutActivity through Robolectric lifecycles, advancing time with the
 * idle helper between checks. The tests then assert on view visibility, started intents and
 * PlayerData counters. Each test builds its own activities after freshProcess runs in setUp.
 * PlayerData is taken from the application, so a change made to it inside a test is seen by the
 * activity on its next resume.
 */
package br.net.velnovio.pf913;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static br.net.velnovio.pf913.Game.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "br.net.velnovio.pf913")
public class TitleScreenTest {
    @Before
    public void setUp() {
        freshProcess();
    }

    @Test
    public void menuOpensLevelSelectSettingsAndAbout() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The play button stays hidden while the splash runs and is shown once 2600 ms have been
        // idled.
        assertEquals(View.GONE, a.findViewById(R.id.play_button).getVisibility());
        idle(2600);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_button).getVisibility());

        a.findViewById(R.id.play_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the click just before it.
        assertEquals(LevelSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.settings_button).performClick();
        assertEquals(GameSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.info_button).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDuringTheSplashLeavesNothingRunningOnTheOldScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        // The activity is torn down 1000 ms into the splash, before the play button would appear.
        c.pause().stop().destroy();
        ImageView lineup = c.get().findViewById(R.id.monster_lineup);
        int frame = shadowOf(lineup.getDrawable()).getCreatedFromResId();
        idle(2000);
        // Idling 2000 ms more passes the 2600 ms mark, yet the lineup keeps the frame resource it
        // had and the button stays hidden, which shows nothing scheduled by the old screen ran.
        assertEquals(frame, shadowOf(lineup.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, c.get().findViewById(R.id.play_button).getVisibility());
    }

    @Test
    public void aboutShowsItsText() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(text(a, R.id.about_text).contains("arithmetic game"));
    }

    @Test
    public void reviewRequestShowsFromLevelTwoAtMostThreeTimesAndHalfAnHourApart() {
        PlayerData data = PlayerData.instance(RuntimeEnvironment.getApplication());
        data.setCompletedLevel(1, 3);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // With only level 1 completed the request stays hidden and no impression is spent.
        assertEquals(View.GONE, c.get().findViewById(R.id.review_request).getVisibility());
        assertEquals(3, data.reviewRequestImpressionsLeft());

        data.setCompletedLevel(2, 3);
        // Resuming after level 2 is completed shows the request and spends one impression, taking
        // the count from 3 to 2.
        c.pause().resume();
        View request = c.get().findViewById(R.id.review_request);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals(2, data.reviewRequestImpressionsLeft());

        // Timeline from the first showing: at 29 minutes it stays hidden, at 31 it shows with 1
        // left, at 62 it shows with 0 left, and at 93 it is hidden because none remain.
        idle(29 * 60 * 1000);
        c.pause().resume();
        assertEquals(View.GONE, request.getVisibility());
        idle(2 * 60 * 1000);
        c.pause().resume();
        assertEquals(View.VISIBLE, request.getVisibility());
        idle(31 * 60 * 1000);
        c.pause().resume();
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals(0, data.reviewRequestImpressionsLeft());
        idle(31 * 60 * 1000);
        c.pause().resume();
        assertEquals(View.GONE, request.getVisibility());

        // a fresh start with an impression left: tapping it opens the store and ends the requests
        data.setReviewRequestImpressionsLeft(1);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.review_request).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        // Only the action and the market URI naming the package are checked, not which app handles
        // the intent.
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=br.net.velnovio.pf913"), market.getData());
        assertEquals(0, data.reviewRequestImpressionsLeft());
    }
}
