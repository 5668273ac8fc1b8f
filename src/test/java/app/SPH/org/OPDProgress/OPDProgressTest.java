/*
 * Tests Act_OPDProgress, which shows how far each consultation session has progressed. The tests
 * cover both tabs: a saved friend's sessions for today, and a department's rooms for a chosen
 * session. They also check the screen's refusal messages and its handling of late or abandoned
 * answers. Registrations are added to the HospitalService returned by StandIn.start, and clock
 * pins that service's time to a given hour of DAY, which fixes the numbers it reports as called.
 * Two tests hold the service's monitor from the test or from another thread, so that answers
 * arrive only after a chosen user step. Rows are read through each list's adapter, and text reads
 * a TextView's string.
 */
package app.SPH.org.OPDProgress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Registered.Frag_DeptList;
import app.SPH.org.Setting.Frag_FriendList;
import app.SPH.org.StandIn;
import app.SPH.org.Utility.Database;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import hospital.HospitalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class OPDProgressTest {
    /** The stand-in's "today", a Monday; each test pins the hour its called numbers rest on. */
    private static final LocalDate DAY = LocalDate.of(2030, 1, 7);

    private HospitalService service;
    private Database db;
    /**
     * Set by open; every helper that reads views goes through it.
     */
    private Act_OPDProgress screen;

    @After
    public void settle() throws Exception {
        StandIn.settle();
    }

    @Before
    public void setUp() throws Exception {
        service = StandIn.start();
        StandIn.splash();
        db = new Database(RuntimeEnvironment.getApplication());
    }

    @Test
    public void friendGetsTodaysRowsAndUpdateRefreshesRowsAndCount() throws Exception {
        clock(8, 35);                                   // morning called 2; afternoon not started
        // Four patients in the morning session (1). 1000001 is registered last, so its number is
        // 4.
        for (String p : new String[] { "1000002", "1000003", "1000004", "1000001" }) register(p, 1);
        register("1000003", 2);
        // In the afternoon 1000001 gets number 2, after 1000003.
        register("1000001", 2);
        // A friends row whose id matches patient 1000001, the patient registered above; the
        // remaining fields are empty.
        db.insert("friends", new String[] { null, "Chen Da-Ming", "1/1000001", "19800115", "", "", "", "" });
        open();
        assertFalse(screen.findViewById(R.id.act_2buttonframe_bottomleft).isEnabled());   // friends tab
        ListView friends = (ListView) screen.findViewById(R.id.frag_ListView);
        // populateItems creates the list's item views so that performItemClick can reach the click
        // listener.
        shadowOf(friends).populateItems();
        shadowOf(friends).performItemClick(0);
        // The friend's count is the number of sessions that patient has today (2 here), and the
        // title changes to the friend's name.
        assertTrue(StandIn.until(() -> screen.findViewById(R.id.opdprogress_friend_count) != null
                && "2".equals(text(screen.getWindow().getDecorView(), R.id.opdprogress_friend_count))
                && "Chen Da-Ming".equals(text(screen.getWindow().getDecorView(), R.id.act_2buttonframe_title))));
        View morning = row(R.id.opdprogress_friend_listview, 0);
        assertEquals("Internal Medicine", text(morning, R.id.opdprogress_listitem_deptname));
        assertEquals("Dr. Alice Chen", text(morning, R.id.opdprogress_listitem_doctor));
        assertEquals("1F, Building A", text(morning, R.id.opdprogress_listitem_roomname));
        assertEquals("4", text(morning, R.id.opdprogress_listitem_yourreg));
        assertEquals("2", text(morning, R.id.opdprogress_listitem_nowreg));
        // With number 2 called and the friend holding 4, one number (3) is still waiting ahead.
        assertEquals("1", text(morning, R.id.opdprogress_listitem_unseereg));
        assertEquals(screen.getString(R.string.morning), text(morning, R.id.opdprogress_listitem_opdtime));
        View afternoon = row(R.id.opdprogress_friend_listview, 1);
        assertEquals("2", text(afternoon, R.id.opdprogress_listitem_yourreg));
        // The afternoon has not started, so nothing is called yet, and one number (1) is ahead of
        // the friend's 2.
        assertEquals("0", text(afternoon, R.id.opdprogress_listitem_nowreg));
        assertEquals("1", text(afternoon, R.id.opdprogress_listitem_unseereg));

        // Registered after the view is shown, so only the update button can bring it in: the count
        // moves from 2 to 3, and a night row appears third.
        register("1000001", 3);
        screen.findViewById(R.id.opdprogress_friend_update).performClick();
        assertTrue(StandIn.until(() -> "3".equals(text(screen.getWindow().getDecorView(), R.id.opdprogress_friend_count))));
        assertEquals(3, ((ListView) screen.findViewById(R.id.opdprogress_friend_listview)).getAdapter().getCount());
        assertEquals(screen.getString(R.string.night), text(row(R.id.opdprogress_friend_listview, 2), R.id.opdprogress_listitem_opdtime));

        screen.findViewById(R.id.act_2buttonframe_previous).performClick();              // back to the list
        StandIn.until(() -> true);
        // Back brings the list fragment, tagged "opdprogress", into view again with its title and
        // the bottom tabs.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("opdprogress").isVisible());
        assertEquals(screen.getString(R.string.opdprogress), text(screen.getWindow().getDecorView(), R.id.act_2buttonframe_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.act_2buttonframe_bottomlayout).getVisibility());
    }

    @Test
    public void refusalForAFriendShowsItsMessage() throws Exception {
        // Points sysdata row 0 at hospital H999. The service then refuses with "Unknown hospital
        // H999." and the friend's page is never added.
        db.update("sysdata", "hos_id", "H999", "no", "0");
        db.insert("friends", new String[] { null, "Chen Da-Ming", "1/1000001", "19800115", "", "", "", "" });
        open();
        ListView friends = (ListView) screen.findViewById(R.id.frag_ListView);
        shadowOf(friends).populateItems();
        shadowOf(friends).performItemClick(0);
        assertTrue(StandIn.until(() -> screen.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment0") != null));
        DialogFragment d = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment0");
        assertEquals("Unknown hospital H999.", shadowOf((AlertDialog) d.getDialog()).getMessage().toString());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("Frag_OPDProgress_Friend"));
    }

    @Test
    public void withoutFriendsOpensOnDepartmentsAndTabsSwitch() throws Exception {
        open();
        // With no friends saved the screen opens on the department list, and the departments
        // button (bottomright) is disabled as the current tab.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("opdprogress") instanceof Frag_DeptList);
        assertFalse(screen.findViewById(R.id.act_2buttonframe_bottomright).isEnabled());
        screen.findViewById(R.id.act_2buttonframe_bottomleft).performClick();
        StandIn.until(() -> true);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("opdprogress") instanceof Frag_FriendList);
        assertFalse(screen.findViewById(R.id.act_2buttonframe_bottomleft).isEnabled());
        screen.findViewById(R.id.act_2buttonframe_bottomright).performClick();
        StandIn.until(() -> true);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("opdprogress") instanceof Frag_DeptList);
    }

    @Test
    public void departmentShowsTheChosenSessionsRoomsAndAnotherSessionLoadsIt() throws Exception {
        clock(14, 0);                                   // dawn called up to its last number; afternoon 7
        // Three patients in the dawn session (0), so its last number is 3.
        for (String p : new String[] { "1000002", "1000003", "1000004" }) register(p, 0);
        register("1000002", 2);
        register("1000003", 2);
        open();
        ExpandableListView depts = (ExpandableListView) screen.findViewById(R.id.exlistview_ListView);
        assertTrue(StandIn.until(() -> depts.getExpandableListAdapter().getGroupCount() > 0));
        depts.expandGroup(0);                           // Medicine: Internal Medicine first
        shadowOf(depts).populateItems();
        // Position 0 is the expanded group's header, so 1 is its first child.
        shadowOf(depts).performItemClick(1);
        assertTrue(StandIn.until(() -> screen.findViewById(R.id.opdprogress_dept_dawn) != null));
        assertEquals("Internal Medicine", text(screen.getWindow().getDecorView(), R.id.act_2buttonframe_title));

        View morning = screen.findViewById(R.id.opdprogress_dept_morning);
        View afternoon = screen.findViewById(R.id.opdprogress_dept_afternoon);
        View night = screen.findViewById(R.id.opdprogress_dept_night);
        // The dawn button becomes disabled and the other session buttons enabled once the dawn
        // press has been taken, as press waits for.
        press(R.id.opdprogress_dept_dawn, () -> morning.isEnabled() && afternoon.isEnabled() && night.isEnabled());
        // Dawn shows one room, R101, with its last number, 3, as the called number.
        assertTrue(StandIn.until(() -> rows() == 1 && "3".equals(text(row(R.id.opdprogress_dept_listview, 0),
                R.id.opdprogress_dept_listitem_regnumber))));
        assertEquals("Dr. Alice Chen", text(row(R.id.opdprogress_dept_listview, 0), R.id.opdprogress_dept_listitem_doctor));

        // The afternoon lists both of the department's rooms: R101 at number 2, and R102 with
        // nothing called yet.
        press(R.id.opdprogress_dept_afternoon, () -> !afternoon.isEnabled());
        assertTrue(StandIn.until(() -> rows() == 2));
        View r101 = row(R.id.opdprogress_dept_listview, 0), r102 = row(R.id.opdprogress_dept_listview, 1);
        assertEquals("2", text(r101, R.id.opdprogress_dept_listitem_regnumber));
        assertEquals("1F, Building A", text(r101, R.id.opdprogress_dept_listitem_roomname));
        assertEquals("0", text(r102, R.id.opdprogress_dept_listitem_regnumber));
        assertEquals("Dr. Brian Wang", text(r102, R.id.opdprogress_dept_listitem_doctor));
    }

    @Test
    public void aFriendLookupAfterATimedOutDepartmentListGetsItsOwnReplyAndBackBringsTheTabsBack() throws Exception {
        clock(8, 35);
        register("1000001", 1);
        db.insert("friends", new String[] { null, "Chen Da-Ming", "1/1000001", "19800115", "", "", "", "" });
        open();
        // The holder thread takes the service's monitor first, and the latch makes the test wait
        // until it has. It then keeps the monitor until some thread is inside getWebServiceData,
        // or for at most 60 seconds, so every answer waits for the friend's call.
        CountDownLatch held = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (service) {                    // the stand-in answers nothing until the friend's call has begun
                held.countDown();
                for (long end = System.nanoTime() + 60_000_000_000L; !inWebCall() && System.nanoTime() < end; ) {
                    LockSupport.parkNanos(5_000_000);
                }
            }
        });
        holder.start();
        held.await();
        // The department list's call starts while the service is held and cannot be answered.
        screen.findViewById(R.id.act_2buttonframe_bottomright).performClick();
        assertTrue(StandIn.until(() -> screen.findViewById(R.id.exlistview_empty_progressBar) != null
                && screen.findViewById(R.id.exlistview_empty_progressBar).getVisibility() == View.GONE));   // gave up after 6 s
        screen.findViewById(R.id.act_2buttonframe_bottomleft).performClick();
        StandIn.until(() -> true);
        // Tapping the friend puts its call inside getWebServiceData, which lets the holder release
        // the monitor. The department's stale reply then arrives while the friend's page is
        // waiting.
        tapFriend(0);                                   // the late department reply comes while the friend's call waits
        holder.join();
        // The friend's page still ends up with its own count (1 session), so the late department
        // reply did not take its place.
        assertTrue(StandIn.until(() -> screen.findViewById(R.id.opdprogress_friend_count) != null
                && "1".equals(text(screen.getWindow().getDecorView(), R.id.opdprogress_friend_count))));
        assertEquals("Chen Da-Ming", text(screen.getWindow().getDecorView(), R.id.act_2buttonframe_title));
        // The friend's page hides the bottom tabs, and back shows them again.
        assertEquals(View.GONE, screen.findViewById(R.id.act_2buttonframe_bottomlayout).getVisibility());
        screen.onBackPressed();
        StandIn.until(() -> true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.act_2buttonframe_bottomlayout).getVisibility());
    }

    @Test
    public void leavingADepartmentWhileItLoadsClosesItsLoadingDialog() throws Exception {
        open();
        ExpandableListView depts = (ExpandableListView) screen.findViewById(R.id.exlistview_ListView);
        assertTrue(StandIn.until(() -> depts.getExpandableListAdapter().getGroupCount() > 0));
        depts.expandGroup(0);
        shadowOf(depts).populateItems();
        // The first pass keeps the hospital, so the late answer is a reply. The second pass uses
        // H999, so the late answer is a refusal.
        for (String hospital : new String[] { null, "H999" }) {   // a reply, then a refusal, after the page is left
            if (hospital != null) db.update("sysdata", "hos_id", hospital, "no", "0");
            // While the test holds the service's monitor the fetch cannot finish, so the loading
            // dialog (MessageDialogFragment3) is still up when previous is pressed.
            synchronized (service) {
                shadowOf(depts).performItemClick(1);
                assertTrue(StandIn.until(() -> dialog("MessageDialogFragment3") != null));
                screen.findViewById(R.id.act_2buttonframe_previous).performClick();
                StandIn.until(() -> true);
            }
            // Once the monitor is released, the late answer arrives and the loading dialog must be
            // gone, with the department list visible.
            assertTrue(StandIn.until(() -> dialog("MessageDialogFragment3") == null));
            assertTrue(screen.getSupportFragmentManager().findFragmentByTag("opdprogress").isVisible());
        }
    }

    // ------------------------------------------------------------ helpers

    private void clock(int hour, int minute) {
        ZoneId zone = ZoneId.systemDefault();
        // Clock.fixed in the system zone at the given hour of DAY; all of the service's called
        // numbers are computed from this time.
        service.setClock(Clock.fixed(DAY.atTime(hour, minute).atZone(zone).toInstant(), zone));
    }

    /** A registration of a known patient at Internal Medicine, room R101 (Dr. Alice Chen), today. */
    private void register(String patNumber, int session) {
        service.addRegistration(patNumber, "0100", DAY, session, "R101", "D01");
    }

    private void open() throws Exception {
        screen = Robolectric.buildActivity(Act_OPDProgress.class).setup().get();
        StandIn.until(() -> true);
    }

    /** Presses a session button until the screen takes the press (it ignores presses while a fetch runs). */
    private void press(int id, BooleanSupplier taken) throws Exception {
        assertTrue(StandIn.until(() -> {
            // The button is clicked only while the press has not been taken, and until retries the
            // whole check, so presses ignored during a running fetch are repeated.
            if (!taken.getAsBoolean()) screen.findViewById(id).performClick();
            return taken.getAsBoolean();
        }));
    }

    private void tapFriend(int position) {
        ListView friends = (ListView) screen.findViewById(R.id.frag_ListView);
        shadowOf(friends).populateItems();
        shadowOf(friends).performItemClick(position);
    }

    /** Whether one of the app's threads is inside a web call that shows the loading dialog. */
    private static boolean inWebCall() {
        // Scans every thread's stack for a frame of that method name, in any class; a match means
        // the call has started and not yet returned.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getMethodName().equals("getWebServiceData"));
    }

    private android.support.v4.app.Fragment dialog(String tag) {
        // Null when no fragment has that tag, which the loading-dialog checks rely on.
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private int rows() {
        return ((ListView) screen.findViewById(R.id.opdprogress_dept_listview)).getAdapter().getCount();
    }

    /** A row as the list's adapter draws it (the rows are replaced from the app's worker thread). */
    private View row(int list, int position) {
        ListView l = (ListView) screen.findViewById(list);
        // getView with no view to reuse draws the row from the adapter's current data instead of
        // relying on laid-out children.
        return l.getAdapter().getView(position, null, l);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
