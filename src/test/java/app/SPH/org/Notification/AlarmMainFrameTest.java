/*
 * Tests Act_AlarmMainFrame, the screen a fired reminder opens. The tests cover the notification a
 * fired alarm posts and the intent it carries, changing or switching off the reminder with the
 * seek bar, the picker and Complete, and cancelling the registration through HospitalService. Rows
 * are built with ReminderListTest's helpers, and store also schedules the alarm under the row's
 * key. open starts the screen with the row as its "Data" extra, and cancel drives the cancel flow
 * up to the service's answer. messages collects what the screen's dialogs say, so each test can
 * check the exact text shown.
 */
package app.SPH.org.Notification;

import static app.SPH.org.Notification.ReminderListTest.DAY;
import static app.SPH.org.Notification.ReminderListTest.WEAK;
import static app.SPH.org.Notification.ReminderListTest.alarms;
import static app.SPH.org.Notification.ReminderListTest.key;
import static app.SPH.org.Notification.ReminderListTest.minute;
import static app.SPH.org.Notification.ReminderListTest.pick;
import static app.SPH.org.Notification.ReminderListTest.row;
import static app.SPH.org.Notification.ReminderListTest.store;
import static app.SPH.org.Notification.ReminderListTest.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.TextView;

import app.SPH.org.HomePage;
import app.SPH.org.R;
import app.SPH.org.StandIn;
import app.SPH.org.Utility.Database;

import hospital.HospitalService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The fired alarm, its notification and the reminder screen (Act_AlarmMainFrame). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class AlarmMainFrameTest {
    /**
     * Returned by StandIn.start; tests add registrations to it and read registrations() back to
     * see what a cancel removed.
     */
    HospitalService service;
    Context context;
    Database db;

    @After
    public void settle() throws Exception {
        StandIn.settle();
    }

    @Before
    public void startApp() throws Exception {
        service = StandIn.start();
        StandIn.splash();
        context = RuntimeEnvironment.getApplication();
        // Opened on the same application context the screens use, so the tests read and write the
        // very rows those screens see.
        db = new Database(context);
    }

    /** Stores the row's reminder and saved record, then cancels its registration on the reminder screen. */
    Act_AlarmMainFrame cancel(String[] row) throws Exception {
        // With alarm true the row's alarm is scheduled under key(row) at minute(row[16]), so a
        // later check can see the cancel remove it.
        store(context, row, true);
        // Gives the screen a saved record to delete along with the reminder; the cancel tests
        // check that both go.
        savePatdata(row);
        Act_AlarmMainFrame a = open(row);
        // The cancel button only asks first; the positive answer to the MessageDialogFragment0
        // dialog is what starts the worker.
        a.findViewById(R.id.act_alarmframe_cancel).performClick();
        yes(a, "MessageDialogFragment0");
        // The worker clears mythread last; its loading dialog's dismissal and its answer are then still queued.
        assertTrue(StandIn.until(() -> a.mythread == null && a.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment4") == null));
        return a;
    }

    Act_AlarmMainFrame open(String[] row) throws Exception {
        // The screen reads the appointment from the "Data" extra, the same extra the
        // notification's intent carries.
        Intent it = new Intent(context, Act_AlarmMainFrame.class).putExtra("Data", row);
        Act_AlarmMainFrame a = Robolectric.buildActivity(Act_AlarmMainFrame.class, it).setup().get();
        StandIn.until(() -> true);
        return a;
    }

    /** Drags the reminder switch to the given progress and lets go. */
    void drag(Act_AlarmMainFrame a, int progress) {
        SeekBar bar = a.findViewById(R.id.act_alarmframe_alarmseekbar);
        // setProgress alone does not reach the screen's release handling, so the listener's
        // onStopTrackingTouch is called directly, as when a finger lifts. In the tests, 12 turns
        // the reminder on and enables the time field, and 5 turns it off.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The messages of the dialogs the screen shows. */
    static List<String> messages(Act_AlarmMainFrame a) {
        List<String> out = new ArrayList<>();
        // Only DialogFragments that have arguments are counted, and each one adds its "MESSAGE"
        // string; if the key is absent, that entry is null.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getArguments() != null) out.add(f.getArguments().getString("MESSAGE"));
        return out;
    }

    /** The patdata row the registration screens save for the same appointment (Frag_Regaction's order). */
    void savePatdata(String[] r) {
        // Columns follow alarmdata's row: 1 to 8 unchanged, then fixed "P1" and "S101", then 9 and
        // 10, an empty field, 11 to 14, and 17 to 19, with four empty fields at the end. The
        // reminder flag (15) and the reminder time (16) are left out.
        db.insert("patdata", new String[] { null, "1", r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], "P1", "S101",
                r[9], r[10], "", r[11], r[12], r[13], r[14], r[17], r[18], r[19], "", "", "", "" });
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheReminder() throws Exception {
        // The appointment is three days ahead and its reminder is at 09:00 the day before, so the
        // alarm store sets is still in the future.
        String[] row = row(DAY, "R101", "D01", "1", WEAK, "2/A123456789", "19800115");
        store(context, row, true);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // store has just scheduled exactly one alarm, so index 0 is this row's alarm.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        StandIn.until(() -> true);

        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(context.getString(R.string.hos_name), n.extras.getString(Notification.EXTRA_TITLE));
        // The text ends with row[8], a hyphen and row[2]: "1F, Building A-Internal Medicine".
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith("1F, Building A-Internal Medicine"));
        Intent it = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Act_AlarmMainFrame.class.getName(), it.getComponent().getClassName());
        // The notification hands the whole row back unchanged, so the screen can be opened from it
        // as a user's tap would.
        assertArrayEquals(row, it.getStringArrayExtra("Data"));

        Act_AlarmMainFrame a = open(it.getStringArrayExtra("Data"));
        assertEquals("Sample Park Hospital", ((TextView) a.findViewById(R.id.act_alarmframe_hospital)).getText().toString());
        assertEquals("1F, Building A", ((TextView) a.findViewById(R.id.act_alarmframe_roomname)).getText().toString());
        assertEquals(row[16], ((TextView) a.findViewById(R.id.act_alarmframe_weaktime)).getText().toString());
    }

    @Test
    public void completeWithNewTimeLeavesOneAlarmUnderTheIdKey() throws Exception {
        String[] row = row(DAY, "R101", "D01", "1", WEAK, "2/A123456789", "19800115");
        store(context, row, true);
        Act_AlarmMainFrame a = open(row);
        drag(a, 12);
        assertTrue(a.findViewById(R.id.act_alarmframe_weaktime).isEnabled());
        // 06:30 on the appointment day, so the reminder time differs from the stored 09:00 of the
        // day before.
        LocalDateTime later = DAY.atTime(6, 30);
        a.findViewById(R.id.act_alarmframe_weaktime).performClick();
        pick(a, later);
        a.findViewById(R.id.act_alarmframe_complete).performClick();
        StandIn.until(() -> true);

        String time = later.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"));
        assertEquals(time, db.search("alarmdata")[0][16]);
        // Exactly one alarm is left, under the same key but at the new minute: setting a new time
        // replaces the earlier alarm instead of adding a second one.
        assertEquals(List.of(key(row) + "@" + minute(time)), alarms(context));
        // The confirmation is the only dialog present; answering it leads to HomePage.
        assertEquals(List.of(context.getString(R.string.settime_complete)), messages(a));
        yes(a, "MessageDialogFragment0");
        assertEquals(HomePage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchedOffCompleteCancelsTheAlarmAndRemovesTheRow() throws Exception {
        String[] row = row(DAY, "R101", "D01", "1", WEAK, "2/A123456789", "19800115");
        store(context, row, true);
        Act_AlarmMainFrame a = open(row);
        drag(a, 12);
        // Turning the switch on and then off again leaves the time field disabled, which is the
        // state Complete treats as "remove the reminder".
        drag(a, 5);
        assertFalse(a.findViewById(R.id.act_alarmframe_weaktime).isEnabled());
        a.findViewById(R.id.act_alarmframe_complete).performClick();

        // These checks run right after the click with no until, so the cancel, the delete and
        // finish all happen within the click itself.
        assertEquals(List.of(), alarms(context));
        assertNull(db.search("alarmdata"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelRegistrationRemovesExactlyThatOneWithItsRecordAndAlarm() throws Exception {
        // There are two registrations for the same day, session, room and doctor. Afterwards only
        // 1000001 remains, so the cancel removed only the one that matches the row's id and
        // birthday.
        service.addRegistration("1000001", "0100", DAY, 1, "R101", "D01");
        service.addRegistration("1000002", "0100", DAY, 1, "R101", "D01");
        String[] row = row(DAY, "R101", "D01", "1", WEAK, "2/F228034155", "19751203");
        Act_AlarmMainFrame a = cancel(row);
        assertNull(db.search("patdata"));
        assertNull(db.search("alarmdata"));
        assertEquals(1, service.registrations().size());
        assertEquals("1000001", service.registrations().get(0).patNumber());
        assertEquals(List.of(), alarms(context));
        // Every dialog still shown must carry deletereg_complete; the next line requires that one
        // is actually present.
        for (String m : messages(a)) assertEquals(context.getString(R.string.deletereg_complete), m);
        yes(a, "MessageDialogFragment0");
        assertEquals(HomePage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedCancelShowsTheServiceMessageAndKeepsEverything() throws Exception {
        // Already cancelled at the counter: the stand-in no longer has it.
        String[] row = row(DAY, "R101", "D01", "1", WEAK, "1/1000002", "19751203");
        Act_AlarmMainFrame a = cancel(row);
        // The service's refusal text is shown word for word.
        assertEquals(List.of("No such registration was found."), messages(a));
        // After a refusal the record and the reminder row stay, and the alarm stays at its
        // original minute.
        assertEquals(1, db.search("patdata").length);
        assertEquals(List.of(key(row) + "@" + minute(row[16])), alarms(context));
    }
}
