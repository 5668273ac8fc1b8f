/*
 * Robolectric tests of the screens that show web pages. On each menu, a button pushes a
 * Frag_WebFrame tagged WebFrame that loads the button's link. Previous pops that page back to the
 * menu, and pressing it again finishes the screen. Further tests cover a rotation with a page
 * open, how the web client treats the lab-login and tel links, the home payment button choosing
 * between an installed app and its store page, the map button, and the About version. The open,
 * click and confirm helpers each idle the main looper, so fragment commits and posted work finish
 * before anything is asserted.
 */
package app.SPH.org.Info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.SPH.org.About.Act_About;
import app.SPH.org.Guide.Act_Guide;
import app.SPH.org.Guide.Frag_WebFrame;
import app.SPH.org.HealthCheck.Act_HealthCheck;
import app.SPH.org.HomePage;
import app.SPH.org.Messages.Act_Messages;
import app.SPH.org.News.Act_News;
import app.SPH.org.R;
import app.SPH.org.ReportSearch.Act_ReportSearch;
import app.SPH.org.StandIn;
import app.SPH.org.Traffic.Act_Traffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class InfoPagesTest {
    /**
     * The URL the web client must hand to an external browser instead of loading it in the page.
     */
    private static final String LAB_LOGIN = "http://records.hospital.example/records/labdata/login.asp";

    /** No screen here calls the web service, so the stand-in is not started (its port is shared). */
    @Before
    public void start() throws Exception {
        StandIn.splash();
    }

    /** Each row: the screen, its menu title, then button, page and page title for each of its buttons. */
    @Test
    public void eachButtonOpensItsPageAndPreviousComesBack() {
        // Rows vary in length: after the class and the menu title come triples, so the inner loop
        // starts at 2 and steps by 3.
        Object[][] screens = {
            { Act_Guide.class, R.string.guide,
                R.id.frag_guide_checkin, R.string.link_checkin, R.string.reg_checkin,
                R.id.frag_guide_disease, R.string.link_disease, R.string.disease_refer,
                R.id.frag_guide_referral, R.string.link_referral, R.string.referral,
                R.id.frag_guide_checkserviec, R.string.link_checkservice, R.string.check_service,
                R.id.frag_guide_fileapply, R.string.link_fileapply, R.string.file_apply,
                R.id.frag_patientguide, R.string.link_patientguide, R.string.patientguide,
                R.id.frag_service_line, R.string.link_serviceLine, R.string.service_line },
            { Act_News.class, R.string.news,
                R.id.frag_news_news, R.string.link_news, R.string.news,
                R.id.frag_news_behavior, R.string.link_behavior, R.string.behavior },
            { Act_Traffic.class, R.string.traffic,
                R.id.frag_traffic_map, R.string.link_trafficmap, R.string.trafficmap,
                R.id.frag_traffic_table, R.string.link_traffictable, R.string.traffictable,
                R.id.frag_traffic_time, R.string.link_trafficguide, R.string.trafficguide },
            { Act_About.class, R.string.aboutsystem,
                R.id.frag_about_cidt, R.string.link_cidt, R.string.aboutsystem,
                R.id.frag_about_regking, R.string.link_regking, R.string.aboutsystem },
            { Act_ReportSearch.class, R.string.reportsearch,
                R.id.frag_reportsearch_search, R.string.link_reportsearch, R.string.reportsearch,
                R.id.frag_reportsearch_bloodcheck, R.string.link_bloodcheck, R.string.reportsearch },
        };
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            FragmentActivity act = open((Class<? extends FragmentActivity>) s[0]);
            String menuTitle = act.getString((Integer) s[1]);
            for (int i = 2; i < s.length; i += 3) {
                // The button's resource entry name labels each assertion, so a failure names the
                // button.
                String button = act.getResources().getResourceEntryName((Integer) s[i]);
                click(act, (Integer) s[i]);
                // The URL is read from the pushed fragment's WebView and the title from the base
                // frame's title view, which shows the page title while the page is open.
                assertEquals(button, act.getString((Integer) s[i + 1]), pageUrl(act));
                assertEquals(button, act.getString((Integer) s[i + 2]), title(act));
                // Previous pops the page: no fragment is tagged WebFrame any more and the menu
                // title is back.
                click(act, R.id.act_baseframe_previous);
                assertNull(button, act.getSupportFragmentManager().findFragmentByTag("WebFrame"));
                assertEquals(button, menuTitle, title(act));
            }
            // A second previous, pressed on the menu itself, finishes the activity.
            click(act, R.id.act_baseframe_previous);
            assertTrue(act.isFinishing());
        }
    }

    /** Each row: the screen, its menu title, then a button and its page. */
    @Test
    public void pageOpenAcrossARotationStaysAndPreviousComesBack() {
        Object[][] screens = {
            { Act_Guide.class, R.string.guide, R.id.frag_guide_referral, R.string.link_referral },
            { Act_News.class, R.string.news, R.id.frag_news_behavior, R.string.link_behavior },
            { Act_Traffic.class, R.string.traffic, R.id.frag_traffic_table, R.string.link_traffictable },
            { Act_About.class, R.string.aboutsystem, R.id.frag_about_cidt, R.string.link_cidt },
            { Act_ReportSearch.class, R.string.reportsearch, R.id.frag_reportsearch_bloodcheck, R.string.link_bloodcheck },
        };
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends FragmentActivity> c = Robolectric.buildActivity((Class<? extends FragmentActivity>) s[0]).setup();
            // Idling after setup lets the menu fragment commit before the button is looked up.
            ShadowLooper.idleMainLooper();
            click(c.get(), (Integer) s[2]);
            // recreate destroys and rebuilds the activity; c.get() then returns the new instance,
            // so act is read again after it.
            c.recreate();
            ShadowLooper.idleMainLooper();
            FragmentActivity act = c.get();
            assertEquals(act.getString((Integer) s[3]), pageUrl(act));
            // The restored page is the only back-stack entry, so one press of previous brings back
            // Fragment0, the menu.
            assertEquals(1, act.getSupportFragmentManager().getBackStackEntryCount());
            click(act, R.id.act_baseframe_previous);
            assertNull(act.getSupportFragmentManager().findFragmentByTag("WebFrame"));
            assertTrue(act.getSupportFragmentManager().findFragmentByTag("Fragment0").isVisible());
            assertEquals(act.getString((Integer) s[1]), title(act));
            click(act, R.id.act_baseframe_previous);
            assertTrue(act.isFinishing());
        }
    }

    @Test
    public void reportSearchShowsItsEmbeddedPage() {
        FragmentActivity act = open(Act_ReportSearch.class);
        // Report search also has a WebView of its own on the menu, which loads reportsearch_url
        // without any button press.
        assertEquals(act.getString(R.string.reportsearch_url), shadowOf((WebView) act.findViewById(R.id.frag_reportsearch_webView)).getLastLoadedUrl());
    }

    @Test
    public void messagesAndHealthCheckLoadTheirLinks() {
        // Messages and HealthCheck load their links into the webframe view as soon as they open,
        // with no menu in between.
        FragmentActivity messages = open(Act_Messages.class);
        assertEquals(messages.getString(R.string.link_messages), loadedUrl(messages));
        assertEquals(messages.getString(R.string.messages), title(messages));
        FragmentActivity health = open(Act_HealthCheck.class);
        assertEquals(health.getString(R.string.link_healthcheck), loadedUrl(health));
        // One press of previous finishes HealthCheck, since there is no pushed page to pop.
        click(health, R.id.act_baseframe_previous);
        assertTrue(health.isFinishing());
    }

    @Test
    public void webFrameSendsLabLoginToTheBrowserAndTelToADialer() {
        FragmentActivity act = open(Act_News.class);
        click(act, R.id.frag_news_news);
        WebView web = (WebView) act.findViewById(R.id.frag_webframe_webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false leaves an ordinary page to the WebView, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/pages/behavior"));
        assertNull(shadowOf(act).getNextStartedActivity());

        // The lab-login URL is taken over: true is returned and a view intent with exactly that
        // URI starts.
        assertTrue(client.shouldOverrideUrlLoading(web, LAB_LOGIN));
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(LAB_LOGIN), browser.getData());

        // tel links are always consumed; while nothing can resolve the dial intent, no activity
        // starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertNull(shadowOf(act).getNextStartedActivity());
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0212345678"));
        // A made-up dialer activity registered as the handler for the tel view intent gives the
        // link a target, so the same link now starts an activity carrying the tel URI.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = shadowOf(act.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.dialer", "org.example.dialer.Dial"));
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertEquals(dial.getData(), shadowOf(act).getNextStartedActivity().getData());
    }

    @Test
    public void paymentStartsTheInstalledAppOrItsStorePage() {
        // At first no app with the payment package is known to the package manager.
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        String pkg = home.getString(R.string.PACKAGE_EHEALTHPAY);
        click(home, R.id.act_homepage_payment);
        // With the package absent, the dialog offers the store, and confirming starts a market
        // view intent for that package.
        assertEquals(home.getString(R.string.ALERT_GO_GOOGLE_PLAY, home.getString(R.string.APP_EHEALTHPAY)), confirm(home));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + pkg), store.getData());

        // Adding a main activity with a MAIN/LAUNCHER filter makes the package known and
        // launchable, so the same button now offers to start the app.
        ShadowPackageManager pm = shadowOf(home.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        click(home, R.id.act_homepage_payment);
        assertEquals(home.getString(R.string.ALERT_SHOW_APP_START, home.getString(R.string.APP_EHEALTHPAY)), confirm(home));
        assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
        // After the app's main component nothing else is queued, so exactly one activity started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void mapButtonStartsDirectionsAndPushesNoPage() {
        FragmentActivity act = open(Act_Traffic.class);
        // The map button starts a view intent whose destination query is the hospital address.
        click(act, R.id.frag_traffic_google);
        Intent map = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(act.getString(R.string.hospital_address), map.getData().getQueryParameter("destination"));
        assertNull(shadowOf(act).getNextStartedActivity());
        // No page is pushed: the back stack is empty and the menu, with its title, stays visible.
        assertEquals(0, act.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("Fragment0").isVisible());
        assertEquals(act.getString(R.string.traffic), title(act));
        // The menu still works after the map intent, and the table button pushes its page as
        // usual.
        click(act, R.id.frag_traffic_table);
        assertEquals(act.getString(R.string.link_traffictable), pageUrl(act));
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        FragmentActivity act = open(Act_About.class);
        String version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        // The manifest version is fixed here, and the About screen must show the same string.
        assertEquals("1.0", version);
        assertEquals(version, ((TextView) act.findViewById(R.id.frag_about_version)).getText().toString());
    }

    private static FragmentActivity open(Class<? extends FragmentActivity> screen) {
        FragmentActivity act = Robolectric.buildActivity(screen).setup().get();
        // idleMainLooper runs posted tasks and pending fragment commits, so the screen is fully
        // shown when this returns.
        ShadowLooper.idleMainLooper();
        return act;
    }

    private static void click(FragmentActivity act, int id) {
        act.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The URL the pushed Frag_WebFrame asked its WebView to load. */
    private static String pageUrl(FragmentActivity act) {
        Fragment page = act.getSupportFragmentManager().findFragmentByTag("WebFrame");
        // Fails unless the WebFrame fragment exists, is a Frag_WebFrame and is visible, so a URL
        // is never read from a hidden or missing page.
        assertTrue(page instanceof Frag_WebFrame && page.isVisible());
        return shadowOf((WebView) page.getView().findViewById(R.id.frag_webframe_webView)).getLastLoadedUrl();
    }

    private static String loadedUrl(FragmentActivity act) {
        // Unlike pageUrl, finds the webframe view on the activity without checking any fragment,
        // for screens that show it directly.
        return shadowOf((WebView) act.findViewById(R.id.frag_webframe_webView)).getLastLoadedUrl();
    }

    private static String title(FragmentActivity act) {
        return ((TextView) act.findViewById(R.id.act_baseframe_title)).getText().toString();
    }

    /** Presses confirm on the message dialog and returns the message it showed. */
    private static String confirm(FragmentActivity act) {
        // Always reads the dialog tagged MessageDialogFragment0, and takes its message before the
        // click closes it.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment0")).getDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }
}
