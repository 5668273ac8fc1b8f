/*
 * Robolectric tests of the home screen and the splash step that comes before it. StandIn.splash
 * returns a row whose second and third fields are checked: one code when the service is stopped,
 * another code plus a name when it is running. The home activity is built only after splash has
 * run, and tests that need the service call StandIn.start first. Every test ends with
 * StandIn.settle through @After.
 */
package app.SPH.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class HomePageTest {

    @After
    public void settle() throws Exception {
        StandIn.settle();
    }

    @Test
    public void splashWithoutServiceStoresResourceHospital() throws Exception {
        // With the service stopped first, splash's row holds H000 instead of the H100 the running
        // service gives in the next test.
        StandIn.stop();
        String[] row = StandIn.splash();
        assertEquals("H000", row[1]);
    }

    @Test
    public void splashStoresHospitalFromService() throws Exception {
        StandIn.start();
        String[] row = StandIn.splash();
        assertEquals("H100", row[1]);
        assertEquals("Sample Park Hospital", row[2]);
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        StandIn.start();
        StandIn.splash();
        // setup() drives create, start and resume, so the buttons exist and their listeners are
        // set before any click.
        ActivityController<HomePage> controller = Robolectric.buildActivity(HomePage.class).setup();
        HomePage home = controller.get();
        // buttons and screens are parallel arrays: index i pairs a button with the activity class
        // its click must start, so both need the same length and order.
        int[] buttons = { R.id.act_homepage_guide, R.id.act_homepage_hostrecord, R.id.act_homepage_mobileregistered,
                R.id.act_homepage_news, R.id.act_homepage_notification, R.id.act_homepage_opdprogress,
                R.id.act_homepage_reportsearch, R.id.act_homepage_setting, R.id.act_homepage_traffic,
                R.id.act_homepage_aboutsph, R.id.act_homepage_healthcheck, R.id.act_homepage_messages };
        Class<?>[] screens = { app.SPH.org.Guide.Act_Guide.class, app.SPH.org.HostRecord.Act_HostRecord.class, app.SPH.org.Registered.Act_Registered.class,
                app.SPH.org.News.Act_News.class, app.SPH.org.Notification.Act_Notification.class, app.SPH.org.OPDProgress.Act_OPDProgress.class,
                app.SPH.org.ReportSearch.Act_ReportSearch.class, app.SPH.org.Setting.Act_Setting.class, app.SPH.org.Traffic.Act_Traffic.class,
                app.SPH.org.About.Act_About.class, app.SPH.org.HealthCheck.Act_HealthCheck.class, app.SPH.org.Messages.Act_Messages.class };
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the recorded intent, so each pass through the loop
            // sees only the intent its own click produced.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The screen is built from the intent the click produced, so any extras the home page
            // put on it reach the screen as they would in the app.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            StandIn.until(() -> true);
            // A screen passes when it has a content view and has not finished itself during setup.
            assertTrue(screen.findViewById(android.R.id.content) != null && !screen.isFinishing());
            // The home activity goes through pause and resume before the next button is pressed.
            controller.pause().resume();
        }
    }

    /** Started by the README's run command: the app in its host, and what its home screen shows. */
    @Test
    public void homeScreenShows() throws Exception {
        StandIn.start();
        StandIn.splash();
        Activity home = Robolectric.buildActivity(HomePage.class).setup().get();
        StringBuilder shown = new StringBuilder();
        collect(home.getWindow().getDecorView(), shown);
        // The printout lists each visible non-empty text on its own indented line; the assertion
        // only needs the guide label to be among them.
        System.out.println("Home screen:" + shown);
        assertTrue(shown.toString().contains(home.getString(R.string.guide)));
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE returns before its children are
     * visited, so its whole subtree is left out.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
