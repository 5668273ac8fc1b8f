/*
 * Covers the search tab of Act_Registered: the Frag_search form, the Frag_search_list results and
 * the Frag_search_result reminder and cancel screen. setUp gives patient 1000001 two Internal
 * Medicine registrations, one and two days from LocalDate.now() in sessions 1 and 3, lets the
 * department tab load and then switches to the search tab. Screens are found by fragment tag:
 * fragment0 for the tab content, then search_list, search_result, FriendList and the
 * MessageDialogFragment dialogs. Outcomes are read from patdata and alarmdata rows and from
 * scheduled alarms matched by intent category. Several tests stop the service, switch tabs or
 * background the activity while the form's worker thread runs, and assert it throws nothing.
 */
package app.SPH.org.Registered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.SPH.org.R;
import app.SPH.org.StandIn;
import app.SPH.org.Utility.Database;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import hospital.HospitalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Registration search: the form, the result list, a result's reminder and its cancellation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class SearchTest {
    /**
     * Columns that identify one registration in patdata and alarmdata; values are passed in this
     * order, and alarm() concatenates the same values in the same order as the intent category.
     */
    private static final String[] KEYS = { "deptid", "opddate", "opdtime", "roomid", "doctorid" };
    private HospitalService service;
    private Act_Registered act;
    private FragmentManager fm;
    /**
     * yyyyMMdd dates of the two seeded registrations, matching index 2 of the result rows.
     */
    private String day1, day2;

    @After
    public void settle() throws Exception {
        StandIn.settle();
    }

    @Before
    public void setUp() throws Exception {
        service = StandIn.start();
        StandIn.splash();
        // Internal Medicine (0100) holds R101/D01 in every session of every day: two future visits.
        LocalDate d1 = LocalDate.now().plusDays(1), d2 = LocalDate.now().plusDays(2);
        day1 = d1.format(DateTimeFormatter.BASIC_ISO_DATE);
        day2 = d2.format(DateTimeFormatter.BASIC_ISO_DATE);
        // Session 1 on day1 and session 3 on day2 give the morning and night default reminder
        // times checked below.
        service.addRegistration("1000001", "0100", d1, 1, "R101", "D01");
        service.addRegistration("1000001", "0100", d2, 3, "R101", "D01");
        act = Robolectric.buildActivity(Act_Registered.class).setup().get();
        fm = act.getSupportFragmentManager();
        // Let the registration tab finish its own load before switching to the search tab.
        departmentsLoaded();
        // The bottom-right tab replaces fragment0's department list with Frag_search.
        act.findViewById(R.id.act_2buttonframe_bottomright).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("fragment0") instanceof Frag_search
                && fm.findFragmentByTag("fragment0").isResumed()));
    }

    @Test
    public void searchListsBothRegistrationsAndYesSavesThemWithReminders() throws Exception {
        // search returns once the list is shown, the save question is up and the tab bar is
        // hidden.
        Frag_search_list list = search("A123456789", 1980, 0, 15);
        assertEquals("Chen Da-Ming", text(R.id.frag_ListView_Toptext_name));
        // The count text is composed of yoursearchresult1, the number and yoursearchresult2.
        assertEquals(act.getString(R.string.yoursearchresult1) + 2 + act.getString(R.string.yoursearchresult2),
                text(R.id.frag_ListView_Toptext_text));
        assertEquals(View.GONE, act.findViewById(R.id.act_2buttonframe_bottomlayout).getVisibility());
        ListView rows = list.getView().findViewById(R.id.frag_ListView);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(day1, ((String[]) rows.getAdapter().getItem(0))[2]);

        // Answering yes to the save question writes both results to patdata with reminders.
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        Database db = new Database(act);
        String[][] saved = db.search("patdata", new String[] { "issave", "opddate", "opdtime", "name", "id", "birthday" }, "");
        assertEquals(2, saved.length);
        // issave is "1" on both saved rows.
        assertEquals("1,1", saved[0][0] + "," + saved[1][0]);
        assertEquals("Chen Da-Ming|2/A123456789|19800115", saved[0][3] + "|" + saved[0][4] + "|" + saved[0][5]);
        // Default reminder times: morning 09:00, night 18:30, each with its alarm.
        assertEquals("1", alarmRow(day1, "1")[0]);
        assertEquals(slash(day1) + " 09:00", alarmRow(day1, "1")[1]);
        assertEquals(slash(day2) + " 18:30", alarmRow(day2, "3")[1]);
        // Both sides are compared in whole minutes.
        assertEquals(minute(day1, 9, 0), alarm(day1, "1").triggerAtTime / 60000);
        assertEquals(minute(day2, 18, 30), alarm(day2, "3").triggerAtTime / 60000);
        // The rows on screen now show their clocks.
        StandIn.until(() -> true);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.regsearch_item_clock).getVisibility());
    }

    @Test
    public void savingAReminderTimeUpdatesItsRowAndAlarmAndSwitchingOffRemovesBoth() throws Exception {
        Frag_search_list list = search("A123456789", 1980, 0, 15);
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        openResult(list, 0);
        View save = act.findViewById(R.id.regsearch_resultconfirm_complete);
        // Save starts disabled and is enabled only once the reminder is changed.
        assertFalse(save.isEnabled());
        act.findViewById(R.id.regsearch_resultconfirm_alarmtime).performClick();
        assertTrue(StandIn.until(() -> dialog("MessageDialogFragment2") != null));
        AlertDialog picker = (AlertDialog) dialog("MessageDialogFragment2").getDialog();
        // The picker is set to 07:45 on day1; DatePicker takes the zero-based Calendar month.
        Calendar c = when(day1, 7, 45);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.until(() -> save.isEnabled()));
        save.performClick();
        // Saving removes search_result and shows the list again.
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("search_result") == null && list.isVisible()));
        assertEquals(slash(day1) + " 07:45", alarmRow(day1, "1")[1]);
        assertEquals(c.getTimeInMillis() / 60000, alarm(day1, "1").triggerAtTime / 60000);

        openResult(list, 0);
        // Turning the reminder off enables save; saving removes day1's alarmdata row and alarm and
        // leaves day2's alarm, so each registration keeps its own alarm.
        act.findViewById(R.id.regsearch_resultconfirm_showname).performClick();
        assertTrue(act.findViewById(R.id.regsearch_resultconfirm_complete).isEnabled());
        act.findViewById(R.id.regsearch_resultconfirm_complete).performClick();
        assertTrue(StandIn.until(() -> list.isVisible()));
        assertNull(alarmRow(day1, "1"));
        assertNull(alarm(day1, "1"));
        assertNotNull(alarm(day2, "3"));
    }

    @Test
    public void cancellingARegistrationCallsWs08AndRemovesItsRowsAndAlarm() throws Exception {
        Frag_search_list list = search("A123456789", 1980, 0, 15);
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        openResult(list, 0);
        act.findViewById(R.id.regsearch_resultconfirm_cancel).performClick();
        // Confirms the cancellation; the service then holds one registration, the session 3 one.
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandIn.until(() -> service.registrations().size() == 1));
        assertTrue(StandIn.until(() -> act.getString(R.string.deletereg_complete).equals(message("MessageDialogFragment0"))));
        assertEquals(3, service.registrations().get(0).opdTimeID());
        assertTrue(StandIn.until(() -> alarmRow(day1, "1") == null));   // the worker's last step, after the dialog
        // The cancelled registration's patdata row is gone as well, found by the same KEYS values.
        assertNull(new Database(act).search("patdata", KEYS, new String[] { "0100", day1, "1", "R101", "D01" }));
        assertNull(alarm(day1, "1"));
        assertNotNull(alarm(day2, "3"));
        // Dismissing the completion message returns to the list, which now has one row and a count
        // of 1.
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandIn.until(() -> list.isVisible()));
        ListView rows = list.getView().findViewById(R.id.frag_ListView);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(day2, ((String[]) rows.getAdapter().getItem(0))[2]);
        assertEquals(act.getString(R.string.yoursearchresult1) + 1 + act.getString(R.string.yoursearchresult2),
                text(R.id.frag_ListView_Toptext_text));
    }

    @Test
    public void backToTheFormSendWorksAgainAndTheTabBarIsThere() throws Exception {
        search("A123456789", 1980, 0, 15);
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        // Previous from the list shows the form again, with send enabled, the tab bar visible and
        // the regsearch title.
        act.findViewById(R.id.act_2buttonframe_previous).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("fragment0").isVisible()));
        assertTrue(act.findViewById(R.id.frag_regsearch_sent).isEnabled());
        assertEquals(View.VISIBLE, act.findViewById(R.id.act_2buttonframe_bottomlayout).getVisibility());
        assertEquals(act.getString(R.string.regsearch), text(R.id.act_2buttonframe_title));

        act.findViewById(R.id.frag_regsearch_sent).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("search_list") != null && fm.findFragmentByTag("search_list").isVisible()));
        // Both rows are saved by now: no question this time.
        assertNull(dialog("MessageDialogFragment0"));
        act.findViewById(R.id.act_2buttonframe_previous).performClick();
        // Called only to wait, with the result ignored, before switching to the registration tab.
        StandIn.until(() -> fm.findFragmentByTag("fragment0").isVisible());
        act.findViewById(R.id.act_2buttonframe_bottomleft).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("fragment0") instanceof Frag_DeptList));
        assertEquals(act.getString(R.string.mobileregistered), text(R.id.act_2buttonframe_title));
        // The department list loads again after the tab switch.
        assertTrue(departmentsLoaded());
    }

    @Test
    public void emptyBirthdayAndBadChecksumGiveTheirMessagesWithoutACall() throws Exception {
        Frag_search form = (Frag_search) fm.findFragmentByTag("fragment0");
        ((EditText) act.findViewById(R.id.frag_regsearch_idnumber)).setText("A123456789");
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        assertEquals(act.getString(R.string.noinputdata), ShadowToast.getTextOfLatestToast());
        pickBirthday(1980, 0, 15);
        ((EditText) act.findViewById(R.id.frag_regsearch_idnumber)).setText("A123456788");
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        assertEquals(act.getString(R.string.iderror), ShadowToast.getTextOfLatestToast());
        // No worker thread was started, so neither failure reached the service.
        assertNull(form.mythread);
        assertTrue(act.findViewById(R.id.frag_regsearch_sent).isEnabled());

        // A refusal from the service comes back as its message.
        pickBirthday(1980, 0, 16);
        ((EditText) act.findViewById(R.id.frag_regsearch_idnumber)).setText("A123456789");
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        assertTrue(StandIn.until(() -> "The birthday does not match our records.".equals(message("MessageDialogFragment0"))));
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.findViewById(R.id.frag_regsearch_sent).isEnabled());
        assertNull(fm.findFragmentByTag("search_list"));
    }

    @Test
    public void aFriendPickedThroughTheTitleButtonFillsTheFormMaskedAndSearches() throws Exception {
        // The stored friend id carries the type prefix "2/", as the registration tab writes it.
        new Database(act).insert("friends", new String[] { null, "Wang Mei-Ling", "2/F228034155", "19751203", "", "", "", "" });
        // Gives patient 1000002 a registration for the friend's search to return.
        service.addRegistration("1000002", "0100", LocalDate.now().plusDays(1), 2, "R102", "D02");
        act.findViewById(R.id.act_2buttonframe_titlebutton).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("FriendList") != null && fm.findFragmentByTag("FriendList").isResumed()));
        ListView friends = fm.findFragmentByTag("FriendList").getView().findViewById(R.id.frag_ListView);
        // A fresh row view from the adapter is used for the click.
        View row = friends.getAdapter().getView(0, null, friends);
        friends.performItemClick(row, 0, 0);
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("fragment0").isVisible()));
        EditText number = act.findViewById(R.id.frag_regsearch_idnumber), birthday = act.findViewById(R.id.frag_regsearch_birthday);
        // The filled form shows the id without its type prefix and with its last four characters
        // as o, and shows only the birthday's year; both carry the autotyping prefix.
        assertEquals(act.getString(R.string.autotyping) + "F22803oooo", number.getText().toString());
        assertEquals(act.getString(R.string.autotyping) + "1975/oo/oo", birthday.getText().toString());
        // The filled fields and the id type are disabled, so the search runs with the stored
        // friend values.
        assertFalse(number.isEnabled() || birthday.isEnabled() || act.findViewById(R.id.frag_regsearch_idtype).isEnabled());
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("search_list") != null && fm.findFragmentByTag("search_list").isVisible()));
        assertEquals("Wang Mei-Ling", text(R.id.frag_ListView_Toptext_name));
    }

    @Test
    public void anUnansweredListCallGivesAnErrorAndSendWorksAgain() throws Exception {
        Frag_search form = (Frag_search) fm.findFragmentByTag("fragment0");
        ((EditText) act.findViewById(R.id.frag_regsearch_idnumber)).setText("A123456789");
        pickBirthday(1980, 0, 15);
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        // ws11 has answered; ws07 follows 500 ms later and finds the service gone.
        assertTrue(StandIn.until(() -> form.isfirst != null));
        StandIn.stop();
        // The failure re-enables send and shows an error dialog without opening the list.
        assertTrue(StandIn.until(() -> act.findViewById(R.id.frag_regsearch_sent).isEnabled()));
        assertNotNull(dialog("MessageDialogFragment0"));
        assertNull(fm.findFragmentByTag("search_list"));
        StandIn.start();
        // The service is back before the dialog is dismissed, so the next send reaches the list.
        answer("MessageDialogFragment0", DialogInterface.BUTTON_NEGATIVE);
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("search_list") != null && fm.findFragmentByTag("search_list").isVisible()));
    }

    @Test
    public void leavingTheFormBetweenItsTwoCallsNeitherCrashesNorOpensTheListOverTheOtherTab() throws Exception {
        // ws07 answers after the user has switched to the registration tab.
        assertEquals("[]", leaveBetweenTheCalls(false).toString());
        assertTrue(fm.findFragmentByTag("fragment0") instanceof Frag_DeptList);
        assertNull(fm.findFragmentByTag("search_list"));
        assertEquals(View.VISIBLE, act.findViewById(R.id.act_2buttonframe_bottomlayout).getVisibility());
        // ws07 fails after the user has switched tabs.
        act.findViewById(R.id.act_2buttonframe_bottomright).performClick();
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("fragment0") instanceof Frag_search && fm.findFragmentByTag("fragment0").isResumed()));
        assertEquals("[]", leaveBetweenTheCalls(true).toString());
    }

    /** Sends a search and, in the 500 ms between ws11 and ws07, switches to the registration tab; returns what the worker threw. */
    private java.util.List<Throwable> leaveBetweenTheCalls(boolean serviceGone) throws Exception {
        Frag_search form = (Frag_search) fm.findFragmentByTag("fragment0");
        ((EditText) act.findViewById(R.id.frag_regsearch_idnumber)).setText("A123456789");
        pickBirthday(1980, 0, 15);
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // mythread is assigned by the send click, so the handler is installed right after it,
        // before the worker can throw.
        Thread worker = form.mythread;
        worker.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
        assertTrue(StandIn.until(() -> form.isfirst != null));
        // When serviceGone is set, the stop comes after isfirst is set, so the second call fails
        // after the tab switch.
        if (serviceGone) StandIn.stop();
        act.findViewById(R.id.act_2buttonframe_bottomleft).performClick();
        assertTrue(StandIn.until(() -> !worker.isAlive()));
        // The service is restarted so the caller's later steps can reach it again.
        StandIn.start();
        return thrown;
    }

    @Test
    public void aSearchEndingWhileTheAppIsInTheBackgroundEndsInItsList() throws Exception {
        Frag_search form = (Frag_search) fm.findFragmentByTag("fragment0");
        ((EditText) act.findViewById(R.id.frag_regsearch_idnumber)).setText("A123456789");
        pickBirthday(1980, 0, 15);
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        assertEquals("[]", awayWhileRunning(form.mythread).toString());
        // The list ends up added and the progress dialog, MessageDialogFragment4, is gone,
        // although the work finished while the activity was stopped.
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("search_list") != null && dialog("MessageDialogFragment4") == null));
    }

    @Test
    public void aCancellationEndingWhileTheAppIsInTheBackgroundEndsInItsMessage() throws Exception {
        Frag_search_list list = search("A123456789", 1980, 0, 15);
        // Declining the save question keeps the rows unsaved before a result is opened.
        answer("MessageDialogFragment0", DialogInterface.BUTTON_NEGATIVE);
        Frag_search_result result = openResult(list, 0);
        act.findViewById(R.id.regsearch_resultconfirm_cancel).performClick();
        answer("MessageDialogFragment0", DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", awayWhileRunning(result.mythread).toString());
        assertTrue(StandIn.until(() -> act.getString(R.string.deletereg_complete).equals(message("MessageDialogFragment0"))));
    }

    /** While the worker's web call is under way the app goes to the background until the worker is done, then comes back; returns what the worker threw. */
    private java.util.List<Throwable> awayWhileRunning(Thread worker) throws Exception {
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        worker.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
        // The progress dialog tagged MessageDialogFragment4 marks the worker's call as under way.
        assertTrue(StandIn.until(() -> dialog("MessageDialogFragment4") != null));
        android.app.Instrumentation home = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        home.callActivityOnPause(act);
        home.callActivityOnStop(act);
        // The wait ends once the worker has died, or once its stack holds no frame from the app's
        // own classes.
        assertTrue(StandIn.until(() -> !worker.isAlive()
                || java.util.Arrays.stream(worker.getStackTrace()).noneMatch(f -> f.getClassName().startsWith("app.SPH.org."))));
        // The activity comes back through restart, start and resume, in lifecycle order.
        home.callActivityOnRestart(act);
        home.callActivityOnStart(act);
        home.callActivityOnResume(act);
        return thrown;
    }

    // ---------------------------------------------------------------- helpers

    private boolean departmentsLoaded() throws Exception {
        return StandIn.until(() -> {
            // The list view or its adapter can still be missing right after the activity is built,
            // hence the null checks.
            ExpandableListView depts = act.findViewById(R.id.exlistview_ListView);
            return depts != null && depts.getExpandableListAdapter() != null && depts.getExpandableListAdapter().getGroupCount() > 0;
        });
    }

    private Frag_search_list search(String number, int year, int month0, int day) throws Exception {
        ((EditText) act.findViewById(R.id.frag_regsearch_idnumber)).setText(number);
        pickBirthday(year, month0, day);
        act.findViewById(R.id.frag_regsearch_sent).performClick();
        // All three conditions are awaited so later steps start from a settled screen: the list
        // visible, the save question up and the tab bar hidden.
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("search_list") != null && fm.findFragmentByTag("search_list").isVisible()
                && dialog("MessageDialogFragment0") != null && act.findViewById(R.id.act_2buttonframe_bottomlayout).getVisibility() == View.GONE));
        return (Frag_search_list) fm.findFragmentByTag("search_list");
    }

    private void pickBirthday(int year, int month0, int day) throws Exception {
        act.findViewById(R.id.frag_regsearch_birthday).performClick();
        assertTrue(StandIn.until(() -> dialog("MessageDialogFragment1") != null));
        DatePickerDialog picker = (DatePickerDialog) dialog("MessageDialogFragment1").getDialog();
        picker.updateDate(year, month0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Called only to wait, with the result ignored, until the birthday dialog is dismissed.
        StandIn.until(() -> dialog("MessageDialogFragment1") == null);
    }

    private Frag_search_result openResult(Frag_search_list list, int pos) throws Exception {
        // Waits, ignoring the result, for any message dialog to close before a row is clicked.
        StandIn.until(() -> dialog("MessageDialogFragment0") == null);
        ListView rows = list.getView().findViewById(R.id.frag_ListView);
        rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, pos);
        assertTrue(StandIn.until(() -> fm.findFragmentByTag("search_result") != null && fm.findFragmentByTag("search_result").isResumed()));
        return (Frag_search_result) fm.findFragmentByTag("search_result");
    }

    private void answer(String tag, int button) throws Exception {
        assertTrue(StandIn.until(() -> dialog(tag) != null && dialog(tag).getDialog() != null));
        ((AlertDialog) dialog(tag).getDialog()).getButton(button).performClick();
        StandIn.until(() -> true);
    }

    private DialogFragment dialog(String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        // Null when the fragment is absent, detached or being removed, so waits for null end as
        // soon as a dismissal begins.
        return f != null && f.isAdded() && !f.isRemoving() ? (DialogFragment) f : null;
    }

    private String message(String tag) {
        DialogFragment d = dialog(tag);
        return d == null || d.getDialog() == null ? null : shadowOf((AlertDialog) d.getDialog()).getMessage().toString();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private String[] alarmRow(String date, String time) {
        String[][] rows = new Database(act).search("alarmdata", new String[] { "isweak", "weaktime" }, KEYS,
                new String[] { "0100", date, time, "R101", "D01" });
        // Null when no alarmdata row matches, otherwise the first row's isweak and weaktime.
        return rows == null ? null : rows[0];
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String date, String time) {
        // The category key is the KEYS values concatenated, for example "0100" + day1 + "1" +
        // "R101D01" for the morning visit.
        String key = "0100" + date + time + "R101D01";
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(act.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().hasCategory(key)) return a;
        }
        return null;
    }

    private static Calendar when(String ymd, int hour, int min) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and every other field before the date and time are set.
        c.clear();
        // The month in yyyyMMdd is one-based, so 1 is subtracted to get Calendar's zero-based
        // month.
        c.set(Integer.parseInt(ymd.substring(0, 4)), Integer.parseInt(ymd.substring(4, 6)) - 1, Integer.parseInt(ymd.substring(6)), hour, min, 0);
        return c;
    }

    /** AlarmController zeroes the seconds but keeps the current milliseconds: compare whole minutes. */
    private static long minute(String ymd, int hour, int min) {
        return when(ymd, hour, min).getTimeInMillis() / 60000;
    }

    private static String slash(String ymd) {
        // Inserts slashes after the year and the month, which is the form weaktime uses.
        return ymd.substring(0, 4) + "/" + ymd.substring(4, 6) + "/" + ymd.substring(6);
    }
}
