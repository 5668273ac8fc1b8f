/*
 * Drives Act_Registered and Act_RegComplete against the HospitalService that StandIn.start()
 * returns. That service's clock is fixed at DAY 10:00, so the timetables and the reminders all
 * count from DAY. A typical test opens a department through open and openDept, finds a timetable
 * slot with cell from the row array in its tag, fills Frag_Regaction with fillForm and submits
 * with send. It then checks the service's registrations and patients, the local Database tables
 * and the intent the activity starts. Every wait is a condition handed to StandIn.until, and its
 * result is asserted wherever the test depends on it.
 */
package app.SPH.org.Registered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import app.SPH.org.HomePage;
import app.SPH.org.R;
import app.SPH.org.StandIn;
import app.SPH.org.Utility.Database;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import hospital.HospitalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class RegistrationTest {
    /** The stand-in's "today", pinned to a Monday: the app takes every date from the stand-in's answers. */
    static final LocalDate DAY = LocalDate.of(2030, 1, 7);
    /**
     * DAY in the compact yyyyMMdd form the app uses for opddate and for the date field of
     * timetable rows; it must change together with DAY.
     */
    static final String YMD = "20300107";
    /**
     * The fixed clock and the alarm check both use this zone, so the epoch seconds they produce
     * compare equal.
     */
    static final ZoneId ZONE = ZoneId.systemDefault();

    HospitalService service;
    Database db;
    Act_Registered act;

    /**
     * JUnit runs this after every test, failing ones included, so StandIn state is settled before
     * the next setUp.
     */
    @After
    public void settle() throws Exception {
        StandIn.settle();
    }

    @Before
    public void setUp() throws Exception {
        service = StandIn.start();
        // The clock is pinned before StandIn.splash and before any activity is built, so every
        // date the service answers with is counted from DAY.
        service.setClock(Clock.fixed(DAY.atTime(10, 0).atZone(ZONE).toInstant(), ZONE));
        StandIn.splash();
        // Reads back patdata, alarmdata and friends rows, and seeds sysdata and friends before a
        // test builds its activity.
        db = new Database(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deptListGroupsDepartmentsAndRetriesAfterAFailedLoad() throws Exception {
        // With the service stopped before the activity exists, the first department load fails and
        // the empty layout with its retry button is shown.
        StandIn.stop();
        act = Robolectric.buildActivity(Act_Registered.class).setup().get();
        View retry = act.findViewById(R.id.exlistview_empty_layout);
        Thread.sleep(6000);   // ws02's own timeout
        assertTrue(StandIn.until(() -> retry.getVisibility() == View.VISIBLE));

        // The service is restarted before retry is clicked, so the reload succeeds and replaces
        // the empty view with two groups.
        StandIn.start();
        act.findViewById(R.id.exlistview_empty_retry).performClick();
        ExpandableListView list = act.findViewById(R.id.exlistview_ListView);
        assertTrue(StandIn.until(() -> list.getExpandableListAdapter().getGroupCount() == 2));
        assertEquals(View.GONE, act.findViewById(R.id.exlistview_empty).getVisibility());
        ExpandableListAdapter a = list.getExpandableListAdapter();
        assertEquals("Medicine", a.getGroup(0));
        assertEquals("Surgery", a.getGroup(1));
        assertEquals(2, a.getChildrenCount(0));
        // Each child is a String[] row whose index 1 holds the department name; openDept matches
        // on the same index.
        assertEquals("Internal Medicine", ((String[]) a.getChild(0, 0))[1]);
        assertEquals("Ophthalmology", ((String[]) a.getChild(1, 1))[1]);
        // Expanding group 1 after group 0 leaves group 0 collapsed, so the list keeps only the
        // last group it opened expanded.
        list.expandGroup(0);
        list.expandGroup(1);
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void timetableShowsPeriodsAndSlotsAndFollowsTheDayPages() throws Exception {
        // With fourteen-day periods, the first spinner entry spans DAY to thirteen days later, and
        // both pagers hold 14 pages.
        service.setPeriodDays(14);
        // Two registrations already in R301's session 1 on DAY are enough for the app to show that
        // morning cell as full and disabled.
        service.addRegistration("1000002", "0300", DAY, 1, "R301", "D06");
        service.addRegistration("1000003", "0300", DAY, 1, "R301", "D06");
        open("General Surgery");
        Spinner periods = act.findViewById(R.id.frag_classtable_spinner);
        assertEquals(2, periods.getCount());
        assertEquals("2030/01/07~2030/01/20", periods.getItemAtPosition(0));
        ViewPager strip = act.findViewById(R.id.frag_classtable_viewPager_date);
        assertEquals(14, strip.getAdapter().getCount());
        // Strip items are tagged with their page index, so tag 0 is DAY's item.
        assertEquals("01/07", text(strip.findViewWithTag(0), R.id.frag_classtable_date_view_day));
        View full = cell(YMD, "R301", R.id.frag_classtable_tablelist_morning);
        assertEquals(act.getString(R.string.isfull), text(full, R.id.frag_classtable_tablelist_morning2));
        assertFalse(full.isEnabled());

        ViewPager days = act.findViewById(R.id.frag_classtable_viewPager);
        // The listener stores the latest scroll state in a one-element array; the wait below needs
        // both the new page and IDLE, so the next drag starts only after the settle.
        int[] state = { ViewPager.SCROLL_STATE_IDLE };
        days.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int s) {
                state[0] = s;
            }
        });
        for (int i = 1; i < 14; i++) {
            final int page = i;
            assertTrue(days.beginFakeDrag());
            // Dragging left by 70% of the width pushes past the threshold, so the pager settles on
            // the next page, once for each of pages 1 to 13.
            days.fakeDragBy(-days.getWidth() * 0.7f);
            days.endFakeDrag();
            // Robolectric does not draw: the settling scroll is stepped as each frame would step it.
            assertTrue(StandIn.until(() -> {
                days.computeScroll();
                return days.getCurrentItem() == page && state[0] == ViewPager.SCROLL_STATE_IDLE;
            }));
        }
        // After page 13, strip item 11 is current, so items 11, 12 and 13 are on screen.
        assertEquals(11, strip.getCurrentItem());   // the last three dates
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            // Exactly the item tagged 13, the current day page, carries the list_pager_click
            // background.
            assertEquals(item.getTag().equals(13), shadowOf(item.getBackground()).getCreatedFromResId() == R.drawable.list_pager_click);
        }

        // Next on the last page leaves the strip unchanged, while Prev moves it back by one item,
        // to 10.
        act.findViewById(R.id.frag_classtable_button_next).performClick();
        assertEquals(11, strip.getCurrentItem());
        act.findViewById(R.id.frag_classtable_button_prev).performClick();
        assertEquals(10, strip.getCurrentItem());

        TextView title = act.findViewById(R.id.act_2buttonframe_title);
        View titleButton = act.findViewById(R.id.act_2buttonframe_titlebutton);
        // The title button swaps in the precautions page and its title; confirming it restores the
        // timetable, the title button and the department's name.
        titleButton.performClick();
        assertTrue(StandIn.until(() -> act.findViewById(R.id.frag_precautions_confirm) != null));
        assertEquals(act.getString(R.string.precautions), title.getText().toString());
        act.findViewById(R.id.frag_precautions_confirm).performClick();
        assertTrue(StandIn.until(() -> titleButton.getVisibility() == View.VISIBLE
                && act.findViewById(R.id.frag_classtable_progressBar).getVisibility() == View.GONE));
        assertEquals("General Surgery", title.getText().toString());

        // Previous returns to the department list, which shows the bottom tab bar, so a second
        // department can be opened in the same activity.
        act.findViewById(R.id.act_2buttonframe_previous).performClick();
        assertTrue(StandIn.until(() -> act.findViewById(R.id.act_2buttonframe_bottomleft).getVisibility() == View.VISIBLE));
        openDept("Cardiology");
        View closed = cell(YMD, "R202", R.id.frag_classtable_tablelist_afternoon);
        assertEquals("Dr. Emily Lin is on leave this month", text(closed, R.id.frag_classtable_tablelist_afternoon2));
        assertFalse(closed.isEnabled());
    }

    @Test
    public void knownPatientRegistersAndTheRecordIsSaved() throws Exception {
        open("Internal Medicine");
        View sub = cell(YMD, "R102", R.id.frag_classtable_tablelist_afternoon);
        // A substituting doctor is shown with R.string.substitute appended to the name.
        assertEquals("Dr. Carol Huang" + act.getString(R.string.substitute), text(sub, R.id.frag_classtable_tablelist_afternoon3));
        View slot = cell(YMD, "R101", R.id.frag_classtable_tablelist_morning);
        assertTrue(slot.isEnabled());
        // An open slot is enabled and its first line is drawn in blue; a full or closed one, as
        // above, is disabled.
        assertEquals(Color.BLUE, ((TextView) slot.findViewById(R.id.frag_classtable_tablelist_morning1)).getCurrentTextColor());
        slot.performClick();
        // Spinner position 0 with a known national id; the birthday month is zero-based, as
        // DatePicker expects.
        fillForm(0, "A123456789", 1980, 0, 15);
        send();

        Intent done = started();
        assertEquals(Act_RegComplete.class.getName(), done.getComponent().getClassName());
        assertEquals(1, service.registrations().size());
        HospitalService.Registration r = service.registrations().get(0);
        assertEquals("1000001", r.patNumber());
        String[] reg = done.getStringArrayExtra("reg");
        // The "reg" extra is a String[] with the registration number at index 16, the estimated
        // time at 6 and the id at 20 as "type/number"; complete() builds the same layout.
        assertEquals(String.valueOf(r.regNumber()), reg[16]);
        assertEquals(r.estiTime(), reg[6]);
        // Spinner position 0 is sent as type 2; the other tests show that position 1 becomes "1/"
        // and position 2 becomes "3/".
        assertEquals("2/A123456789", reg[20]);
        String[][] saved = db.search("patdata", new String[] { "opddate", "regnumber", "id", "birthday" }, "");
        assertEquals(1, saved.length);
        // The picker's zero-based month index 0 is stored as month 01 in the yyyyMMdd birthday.
        assertEquals(List.of(YMD, reg[16], "2/A123456789", "19800115"), List.of(saved[0]));
        // Once it has handed over to Act_RegComplete, the registration activity finishes.
        assertTrue(StandIn.until(act::isFinishing));
    }

    @Test
    public void firstVisitFillsTheFirstVisitFormAndRegistersThroughWs06() throws Exception {
        open("Internal Medicine");
        cell(YMD, "R101", R.id.frag_classtable_tablelist_night).performClick();
        fillForm(2, "P1234567", 1990, 6, 4);   // passport
        send();
        // A passport that no patient has leads to the first-visit question; accepting it switches
        // Frag_Regaction from its regshow part to its firstlay part.
        AlertDialog ask = dialog("MessageDialogFragment0");
        assertEquals(act.getString(R.string.firsttimeworming), shadowOf(ask).getMessage().toString());
        click(ask);
        assertEquals(View.VISIBLE, act.findViewById(R.id.frag_regaction_firstlay).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.frag_regaction_regshow).getVisibility());
        ((EditText) act.findViewById(R.id.frag_regaction_telephone)).setText("02-1111-2222");
        ((EditText) act.findViewById(R.id.frag_regaction_cellphone)).setText("0911-222-333");
        ((EditText) act.findViewById(R.id.frag_regaction_address)).setText("1 Test Road");
        // The second send carries the phone numbers and the address, and the first-visit path
        // creates the patient before registering.
        send();

        Intent done = started();
        assertEquals(Act_RegComplete.class.getName(), done.getComponent().getClassName());
        // The new patient is the last in service.patients(); spinner position 2 gives type "3",
        // and month index 6 becomes 07 in the birthday.
        HospitalService.Patient p = service.patients().get(service.patients().size() - 1);
        assertEquals(List.of("P1234567", "3", "19900704", "02-1111-2222", "0911-222-333", "1 Test Road"),
                List.of(p.idNumber(), p.idType(), p.birthday(), p.telephone(), p.cellphone(), p.address()));
        assertEquals(p.patNumber(), service.registrations().get(0).patNumber());
        assertEquals("3/P1234567", done.getStringArrayExtra("reg")[20]);
    }

    @Test
    public void completeStoresTheReminderAddsTheFriendAndGoesHome() throws Exception {
        Act_RegComplete done = complete();
        ToggleButton reminder = done.findViewById(R.id.act_regcomplete_showname);
        TextView time = done.findViewById(R.id.act_regcomplete_weaktime);
        assertEquals("7", ((TextView) done.findViewById(R.id.act_regcomplete_regnumber)).getText().toString());
        // The reminder toggle starts on because the sysdata autoweak setting is left at its
        // default here; the next test turns it off.
        assertTrue(reminder.isChecked());
        // The reminder defaults to 09:00 on the visit day, shown with the weekday name; DAY is a
        // Monday.
        assertEquals("2030/01/07(" + done.getString(R.string.monday) + ") 09:00", time.getText().toString());
        time.performClick();
        // The reminder time picker is the AlertDialog tagged MessageDialogFragment2, and accepting
        // it rewrites the shown time.
        AlertDialog picker = dialog(done, "MessageDialogFragment2");
        TimePicker clock = picker.findViewById(R.id.timePicker);
        clock.setHour(8);
        clock.setMinute(15);
        click(picker);
        assertEquals("2030/01/07(" + done.getString(R.string.monday) + ") 08:15", time.getText().toString());

        // Completing writes an alarmdata row with isweak "1", the slashed weaktime and
        // registration number 7, then schedules the alarm.
        done.findViewById(R.id.act_regcomplete_complete).performClick();
        String[][] alarm = db.search("alarmdata", new String[] { "opddate", "isweak", "weaktime", "regnumber" }, "");
        assertEquals(List.of(YMD, "1", "2030/01/07 08:15", "7"), List.of(alarm[0]));
        AlarmManager alarms = (AlarmManager) done.getSystemService(Context.ALARM_SERVICE);
        // triggerAtTime is in milliseconds, so dividing by 1000 lets it be compared with the epoch
        // seconds of DAY at 08:15 in ZONE.
        assertEquals(DAY.atTime(8, 15).atZone(ZONE).toEpochSecond(),
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime / 1000);
        // After the alarm is stored, the app asks whether to add the patient as a friend; yes
        // writes a friends row from reg[19..21] and then starts HomePage.
        AlertDialog ask = dialog(done, "MessageDialogFragment0");
        assertEquals(done.getString(R.string.isaddfriend), shadowOf(ask).getMessage().toString());
        click(ask);
        String[][] friend = db.search("friends", new String[] { "name", "id", "birthday" }, "");
        assertEquals(List.of("Chen Da-Ming", "2/A123456789", "19800115"), List.of(friend[0]));
        assertEquals(HomePage.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderOffAndAKnownFriendGoStraightHome() throws Exception {
        // Switches the sysdata autoweak setting off, so the reminder toggle starts unchecked and
        // the time view is disabled.
        db.update("sysdata", "autoweak", "0", "no", "0");
        // This friends row matches complete()'s name, id and birthday, so no add-friend question
        // is asked and completion goes straight to HomePage.
        db.insert("friends", new String[] { null, "Chen Da-Ming", "2/A123456789", "19800115", "", "", "", "" });
        Act_RegComplete done = complete();
        assertFalse(((ToggleButton) done.findViewById(R.id.act_regcomplete_showname)).isChecked());
        assertFalse(done.findViewById(R.id.act_regcomplete_weaktime).isEnabled());
        done.findViewById(R.id.act_regcomplete_complete).performClick();
        // Database.search answers null, not an empty array, when no row matches.
        assertNull(db.search("alarmdata"));
        AlarmManager alarms = (AlarmManager) done.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(HomePage.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertNull(done.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment0"));
    }

    @Test
    public void missingBirthdayBadIdAndAFullSessionRegisterNothing() throws Exception {
        open("General Surgery");
        cell(YMD, "R301", R.id.frag_classtable_tablelist_morning).performClick();
        assertTrue(StandIn.until(() -> act.findViewById(R.id.frag_regaction_sent) != null));
        ((EditText) act.findViewById(R.id.frag_regaction_idnumber)).setText("A123456789");
        send();
        assertEquals(act.getString(R.string.noinputdata), ShadowToast.getTextOfLatestToast());

        // The changed last digit fails the id check, which yields the iderror toast, and the form
        // stays open for the next attempt.
        fillForm(0, "A123456788", 1980, 0, 15);
        send();
        assertEquals(act.getString(R.string.iderror), ShadowToast.getTextOfLatestToast());

        // The session fills only after the form was opened, so the cell was enabled but the
        // service refuses at send, and its message is shown in a dialog.
        service.addRegistration("1000002", "0300", DAY, 1, "R301", "D06");
        service.addRegistration("1000003", "0300", DAY, 1, "R301", "D06");
        ((EditText) act.findViewById(R.id.frag_regaction_idnumber)).setText("A123456789");
        send();
        AlertDialog refused = dialog("MessageDialogFragment0");
        assertEquals("That session is full.", shadowOf(refused).getMessage().toString());
        // The refusal leaves the two seeded registrations, no started activity and no patdata row.
        assertEquals(2, service.registrations().size());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertNull(db.search("patdata"));
    }

    @Test
    public void aCorrectedIdOrChartNumberIsSentOnTheNextSubmit() throws Exception {
        open("Internal Medicine");
        cell(YMD, "R101", R.id.frag_classtable_tablelist_morning).performClick();
        fillForm(0, "A123456707", 1980, 0, 15);   // a valid national id of no patient
        send();
        // Declining the first-visit question keeps the form; the next send must use the corrected
        // number, not the one from this attempt.
        decline(dialog("MessageDialogFragment0"));
        ((EditText) act.findViewById(R.id.frag_regaction_idnumber)).setText("A123456789");
        send();
        assertEquals("2/A123456789", started().getStringArrayExtra("reg")[20]);

        // A fresh activity is built, so the second round also goes through the department list.
        open("Internal Medicine");
        cell(YMD, "R101", R.id.frag_classtable_tablelist_night).performClick();
        fillForm(1, "1000009", 1980, 0, 15);      // a chart number of no patient
        send();
        decline(dialog("MessageDialogFragment0"));
        ((EditText) act.findViewById(R.id.frag_regaction_idnumber)).setText("1000001");
        send();
        assertEquals("1/1000001", started().getStringArrayExtra("reg")[20]);
        // A123456789 and chart number 1000001 both resolve to patient 1000001, so both
        // registrations belong to that patient.
        assertEquals(List.of("1000001", "1000001"), service.registrations().stream().map(HospitalService.Registration::patNumber).toList());
    }

    @Test
    public void theStripKeepsThePickedDateHighlightedWhenItsItemIsMadeAgain() throws Exception {
        service.setPeriodDays(14);
        open("General Surgery");
        ViewPager strip = act.findViewById(R.id.frag_classtable_viewPager_date);
        ViewPager days = act.findViewById(R.id.frag_classtable_viewPager);
        // Clicking a strip item moves the day pager to that page.
        strip.findViewWithTag(2).performClick();
        assertEquals(2, days.getCurrentItem());
        // Eleven Nexts scroll the strip far enough that item 0 is destroyed, and eleven Prevs
        // build it and its neighbours again.
        for (int i = 0; i < 11; i++) act.findViewById(R.id.frag_classtable_button_next).performClick();
        assertNull(strip.findViewWithTag(0));   // the first dates' items are gone
        for (int i = 0; i < 11; i++) act.findViewById(R.id.frag_classtable_button_prev).performClick();
        assertEquals(0, strip.getCurrentItem());
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            // A recreated item may have no background at all, so null counts as not highlighted;
            // only item 2, the picked date, must be lit.
            boolean lit = item.getBackground() != null
                    && shadowOf(item.getBackground()).getCreatedFromResId() == R.drawable.list_pager_click;
            assertEquals(item.getTag().equals(2), lit);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the registration screen and a department's timetable. */
    void open(String dept) throws Exception {
        // setup() takes the activity through create, start and resume, so its department load has
        // begun when this returns.
        act = Robolectric.buildActivity(Act_Registered.class).setup().get();
        openDept(dept);
    }

    void openDept(String name) throws Exception {
        ExpandableListView list = act.findViewById(R.id.exlistview_ListView);
        // Waits for the asynchronous department load to produce at least one group.
        assertTrue(StandIn.until(() -> list.getExpandableListAdapter().getGroupCount() > 0));
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                if (!name.equals(((String[]) a.getChild(g, c))[1])) continue;
                list.expandGroup(g);
                // Child positions are converted to flat list positions, and the child view index
                // is taken relative to the first visible position, because getChildAt counts only
                // attached rows.
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                assertTrue(StandIn.until(() -> list.getChildAt(flat - list.getFirstVisiblePosition()) != null));
                list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, c);
                // The timetable counts as shown once the day pager holds at least one dawn cell.
                assertTrue(StandIn.until(() -> !find(act.findViewById(R.id.frag_classtable_viewPager),
                        R.id.frag_classtable_tablelist_dawn).isEmpty()));
                return;
            }
        }
        // Reached only when no child row's index 1 equals the name.
        throw new AssertionError("no department " + name);
    }

    /** The slot cell of a room's row on a date's day page. */
    View cell(String date, String room, int slot) {
        // Only cells attached in the day pager are searched, so the page for the date must already
        // be built.
        for (View v : find(act.findViewById(R.id.frag_classtable_viewPager), slot)) {
            String[] row = (String[]) v.getTag();
            // The cell's tag row holds the date at index 2 and the room at index 5; untagged cells
            // are skipped.
            if (row != null && row[2].equals(date) && row[5].equals(room)) return v;
        }
        throw new AssertionError("no cell " + date + " " + room);
    }

    /**
     * Depth-first collection of every view with the id, the root included; a null root gives an
     * empty list.
     */
    static List<View> find(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root == null) return out;
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** On Frag_Regaction: ID type (spinner position), number, and the birthday through the date picker. */
    void fillForm(int type, String number, int year, int month, int day) throws Exception {
        assertTrue(StandIn.until(() -> act.findViewById(R.id.frag_regaction_idtype) != null));
        Spinner types = act.findViewById(R.id.frag_regaction_idtype);
        types.setSelection(type);
        // Called only to wait, with the result ignored, between selecting the id type and typing
        // the number.
        StandIn.until(() -> true);
        ((EditText) act.findViewById(R.id.frag_regaction_idnumber)).setText(number);
        act.findViewById(R.id.frag_regaction_birthday).performClick();
        // The birthday picker is the DatePickerDialog tagged MessageDialogFragment1; positive
        // applies the picked date to the form.
        DatePickerDialog picker = (DatePickerDialog) dialog("MessageDialogFragment1");
        picker.updateDate(year, month, day);
        click(picker);
    }

    void send() throws Exception {
        View send = act.findViewById(R.id.frag_regaction_sent);
        // The send button is clicked only after it reports itself enabled.
        assertTrue(StandIn.until(send::isEnabled));
        send.performClick();
    }

    /** The dialog's positive button; AlertDialog hands the click on through the main looper. */
    static void click(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's negative button. */
    static void decline(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() throws Exception {
        // Waits with peek, which leaves the intent queued, then takes it with get, so the next
        // call sees the following started intent.
        assertTrue(StandIn.until(() -> shadowOf(act).peekNextStartedActivity() != null));
        return shadowOf(act).getNextStartedActivity();
    }

    AlertDialog dialog(String tag) throws Exception {
        return dialog(act, tag);
    }

    static AlertDialog dialog(android.support.v4.app.FragmentActivity a, String tag) throws Exception {
        // A dialog counts as shown only once its fragment exists, has created its Dialog and that
        // Dialog is showing; DatePickerDialog passes the AlertDialog cast as a subclass.
        assertTrue(StandIn.until(() -> {
            DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        }));
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Act_RegComplete for registration no. 7, morning of DAY, as Frag_Regaction hands it over. */
    static Act_RegComplete complete() {
        // Index 16 holds the registration number "7", 19 to 21 the name, the id and the birthday,
        // 4 the date, 5 the session and 6 the time; the tests read these indexes.
        String[] reg = { null, "1", "0100", "Internal Medicine", YMD, "1", "09:00", "R101", "Room 101", "1F, Building A",
                "", "", "D01", "Dr. Alice Chen", "", "", "7", "", "N", "Chen Da-Ming", "2/A123456789", "19800115",
                null, null, "", "" };
        Intent it = new Intent(RuntimeEnvironment.getApplication(), Act_RegComplete.class).putExtra("reg", reg);
        return Robolectric.buildActivity(Act_RegComplete.class, it).setup().get();
    }
}
