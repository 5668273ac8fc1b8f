/*
 * Tests the reminder list (Act_Notification with its fragment) and the re-arming of reminders
 * after a boot broadcast. The file also holds the shared helpers that AlarmMainFrameTest imports.
 * row builds an alarmdata row. store inserts the row and can schedule its alarm. key and minute
 * give the alarm's category and its minute. alarms lists what AlarmManager has scheduled in that
 * same "key@minute" form, so each test can compare the whole schedule with a single List.equals.
 * yes answers a dialog with its positive button, and pick sets and confirms the date-time picker.
 * The list tests toggle edit mode with the title button, and the second press commits what was
 * done in edit mode.
 */
package app.SPH.org.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.SPH.org.R;
import app.SPH.org.StandIn;
import app.SPH.org.Utility.AlarmController;
import app.SPH.org.Utility.Database;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The reminder list (Act_Notification / Frag_Notification) and re-arming after a boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class ReminderListTest {
    /**
     * Both values are computed from today so they stay in the future on any run. DAY is three days
     * ahead, and WEAK is 09:00 two days ahead.
     */
    static final LocalDate DAY = LocalDate.now().plusDays(3);
    static final LocalDateTime WEAK = DAY.minusDays(1).atTime(9, 0);

    Context context;
    Database db;

    @Before
    public void startApp() throws Exception {
        StandIn.start();
        StandIn.splash();
        context = RuntimeEnvironment.getApplication();
        db = new Database(context);
    }

    /** An alarmdata row in the column order the registration screens insert (Act_RegComplete). */
    static String[] row(LocalDate day, String room, String doctor, String isweak, LocalDateTime weak,
            String id, String birthday) {
        // Positions the tests rely on: 1 department code, 3 date as yyyyMMdd, 4 session, 6 room, 7
        // "Room " plus the room without its first letter ("R101" gives "Room 101"), 9 doctor, 10
        // "Dr. " plus the doctor, 15 reminder flag, 16 reminder time as "yyyy/MM/dd HH:mm", 18 id,
        // 19 birthday. Index 0 is left null.
        return new String[] { null, "0100", "Internal Medicine", day.format(DateTimeFormatter.BASIC_ISO_DATE), "1",
                "09:10", room, "Room " + room.substring(1), "1F, Building A", doctor, "Dr. " + doctor, "", "3",
                "Bring the card", "N", isweak, weak.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")),
                "Chen Da-Ming", id, birthday, "" };
    }

    /** Stores the row and, as the registration screens do, its alarm under the id key; returns its no. */
    static String store(Context context, String[] row, boolean alarm) {
        // insert returns the new row's no; the tests compare it with column 0 of the rows they
        // read back.
        String no = new Database(context).insert("alarmdata", row);
        if (alarm) {
            Bundle b = new Bundle();
            b.putStringArray("Data", row);
            // The trigger is the reminder's minute times 60000, so it falls exactly on the start
            // of the minute that row[16] names.
            AlarmController.setAlarm(context, b, key(row), minute(row[16]) * 60000);
        }
        return no;
    }

    static String key(String[] row) {
        // Department, date, session, room and doctor, concatenated. For example "0100" + the
        // yyyyMMdd date + "1" + "R101" + "D01". Two rows that differ only in their reminder time
        // get the same key.
        return row[1] + row[3] + row[4] + row[6] + row[9];
    }

    /** The minute (since the epoch) a "yyyy/MM/dd HH:mm" time names. */
    static long minute(String weaktime) {
        // The time is read in the system default zone, and the integer division drops seconds and
        // milliseconds, so any time within one minute gives the same number.
        return LocalDateTime.parse(weaktime, DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 60000;
    }

    /** Every scheduled alarm as "category@minute" (AlarmController keeps the current milliseconds). */
    static List<String> alarms(Context context) {
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            out.add(shadowOf(a.operation).getSavedIntent().getCategories().iterator().next() + "@" + a.triggerAtTime / 60000);
        return out;
    }

    static DialogFragment dialog(FragmentActivity a, String tag) throws Exception {
        // The test fails here if no fragment with the tag appears while until waits.
        assertTrue(StandIn.until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Answers a dialog as the user would, with its positive button. */
    static void yes(FragmentActivity a, String tag) throws Exception {
        DialogFragment d = dialog(a, tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the fragment is removed means the next step never finds this dialog again
        // under the same tag.
        StandIn.until(() -> !d.isAdded());
    }

    /** Sets the date-time picker to t and confirms it. */
    static void pick(FragmentActivity a, LocalDateTime t) throws Exception {
        // The date-time picker dialog is the one tagged MessageDialogFragment2.
        AlertDialog d = (AlertDialog) dialog(a, "MessageDialogFragment2").getDialog();
        ((android.widget.DatePicker) d.findViewById(R.id.datePicker)).updateDate(t.getYear(), t.getMonthValue() - 1,
                t.getDayOfMonth());
        ((TimePicker) d.findViewById(R.id.timePicker)).setCurrentHour(t.getHour());
        ((TimePicker) d.findViewById(R.id.timePicker)).setCurrentMinute(t.getMinute());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> true);
    }

    Act_Notification open() throws Exception {
        Act_Notification a = Robolectric.buildActivity(Act_Notification.class).setup().get();
        StandIn.until(() -> true);
        return a;
    }

    ListView list(Act_Notification a) {
        ListView list = a.findViewById(R.id.frag_ListView);
        // Without a measure and layout pass the ListView has no child views, and getChildAt would
        // return null. 2000 pixels of height leaves room for every row the tests store.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    void click(Act_Notification a, int id) throws Exception {
        a.findViewById(id).performClick();
        StandIn.until(() -> true);
    }

    @Test
    public void listDropsPastRowAndSavesChangedTime() throws Exception {
        String[] future = row(DAY, "R101", "D01", "1", WEAK, "2/A123456789", "19800115");
        // Stored without an alarm, so the only alarm present at the end is the one the list's save
        // sets.
        String no = store(context, future, false);
        // Two days back: the list keeps yesterday's row during the first minute after midnight.
        store(context, row(LocalDate.now().minusDays(2), "R102", "D02", "1", WEAK.minusDays(5), "2/A123456789",
                "19800115"), false);

        Act_Notification a = open();
        ListView list = list(a);
        // Of the two stored rows, only the future one is listed.
        assertEquals(1, list.getCount());
        View item = list.getChildAt(0);
        assertEquals("Chen Da-Ming", ((TextView) item.findViewById(R.id.notification_listitem_name)).getText().toString());
        assertEquals("Dr. D01", ((TextView) item.findViewById(R.id.notification_listitem_doctorname)).getText().toString());
        // The past row is deleted from the database as well as hidden.
        assertEquals(1, db.search("alarmdata").length);

        LocalDateTime later = DAY.atTime(7, 45);
        // The first title press enters edit mode, where each row's change-time button is usable.
        // The second press, after the pick, saves the change.
        click(a, R.id.act_2buttonframe_titlebutton);
        list(a).getChildAt(0).findViewById(R.id.notification_listitem_changetime).performClick();
        pick(a, later);
        click(a, R.id.act_2buttonframe_titlebutton);

        String[] saved = db.search("alarmdata", new String[] { "no" }, new String[] { no })[0];
        // The reminder stays switched on after the time change.
        assertEquals("1", saved[15]);
        assertEquals(later.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")), saved[16]);
        // Saving schedules the alarm under the unchanged key at the new minute.
        assertEquals(List.of(key(future) + "@" + minute(saved[16])), alarms(context));
    }

    @Test
    public void deleteOneDeleteAllAndPreviousDropsEdits() throws Exception {
        String[] keep = row(DAY, "R101", "D01", "1", WEAK, "2/A123456789", "19800115");
        // drop's reminder is one hour later than keep's; the check on keepNo shows that the list
        // puts drop at position 1.
        String[] drop = row(DAY, "R102", "D02", "1", WEAK.plusHours(1), "2/A123456789", "19800115");
        String keepNo = store(context, keep, true);
        store(context, drop, true);
        Act_Notification a = open();

        // Previous in edit mode forgets a pending delete.
        click(a, R.id.act_2buttonframe_titlebutton);
        list(a).getChildAt(1).findViewById(R.id.notification_listitem_delete).performClick();
        yes(a, "MessageDialogFragment0");
        // The deleted row disappears from the list at once, while still in edit mode.
        assertEquals(1, list(a).getCount());
        click(a, R.id.act_2buttonframe_previous);
        // Previous in edit mode brings the deleted row back and leaves the activity open.
        assertEquals(2, list(a).getCount());
        assertFalse(a.isFinishing());

        click(a, R.id.act_2buttonframe_titlebutton);
        list(a).getChildAt(1).findViewById(R.id.notification_listitem_delete).performClick();
        yes(a, "MessageDialogFragment0");
        // Leaving edit mode with the title button is what carries out the pending delete: one row
        // and one alarm remain.
        click(a, R.id.act_2buttonframe_titlebutton);
        String[][] left = db.search("alarmdata");
        assertEquals(1, left.length);
        assertEquals(keepNo, left[0][0]);
        assertEquals(List.of(key(keep) + "@" + minute(keep[16])), alarms(context));

        click(a, R.id.act_2buttonframe_titlebutton);
        // bottomleft in edit mode deletes every row once confirmed, and the next title press
        // commits that.
        click(a, R.id.act_2buttonframe_bottomleft);
        yes(a, "MessageDialogFragment0");
        click(a, R.id.act_2buttonframe_titlebutton);
        assertNull(db.search("alarmdata"));
        assertEquals(List.of(), alarms(context));
    }

    @Test
    public void bootRearmsFutureRemindersThatAreOn() throws Exception {
        String[] on = row(DAY, "R101", "D01", "1", WEAK, "2/A123456789", "19800115");
        store(context, on, false);
        // This row's reminder was yesterday at 09:00, already past.
        store(context, row(DAY, "R102", "D02", "1", LocalDate.now().minusDays(1).atTime(9, 0), "2/A123456789",
                "19800115"), false);
        // This row's reminder flag is "0", so it counts as switched off.
        store(context, row(DAY, "R201", "D04", "0", WEAK, "2/A123456789", "19800115"), false);

        // The boot broadcast re-arms reminders from alarmdata; only the future, switched-on row
        // gets an alarm.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StandIn.until(() -> true);

        assertEquals(List.of(key(on) + "@" + minute(on[16])), alarms(context));
    }
}
