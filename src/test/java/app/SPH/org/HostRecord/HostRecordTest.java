/*
 * Robolectric tests of the saved-record list screen and its quick registration flow, run against
 * the HospitalService returned by StandIn.start with its clock fixed at ten in the morning of DAY.
 * Rows are written straight into the patdata table through Database before the screen opens. The
 * tests then drive the title button (Edit, then Save), per-row delete, delete-all and Cancel, and
 * check that the table changes only on Save. The quick-registration tests start from a row, pick a
 * session, send it, and check the registration the service recorded, the intent for
 * Act_RegComplete and the dialogs shown on refusals.
 */
package app.SPH.org.HostRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Registered.Act_RegComplete;
import app.SPH.org.StandIn;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import hospital.HospitalService;
import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class HostRecordTest {
    /** The stand-in's "today": Monday 2030-01-07, 10:00. */
    private static final LocalDate DAY = LocalDate.of(2030, 1, 7);

    /**
     * Set again by setUp for every test; screen is reassigned by each open or build, so the
     * helpers always act on the latest activity.
     */
    private HospitalService service;
    private Database db;
    private Act_HostRecord screen;

    @After
    public void settle() throws Exception {
        StandIn.settle();
    }

    @Before
    public void setUp() throws Exception {
        service = StandIn.start();
        ZoneId zone = ZoneId.systemDefault();
        // Clock.fixed pins the service's current time in the system zone, so today and the
        // earliest session stay the same whatever day the tests run.
        service.setClock(Clock.fixed(DAY.atTime(10, 0).atZone(zone).toInstant(), zone));
        StandIn.splash();
        // Opened after splash on the application context; the tests read and write the same
        // patdata table the screen lists.
        db = new Database(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listShowsRowsAndSaveDeletesOnlyTheChosenRow() throws Exception {
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "N", "Chen Da-Ming", "1/1000001", "19800115");
        save("0200", "Cardiology", "D04", "Dr. David Lee", "Y", "New Patient", "2/Z123456789", "19900101");
        save("0400", "Ophthalmology", "D07", "Dr. Grace Tsai", "N", "Lin Xiao-Yu", "1/1000003", "20050228");
        // Kept so first columns can be compared after Save. save() inserts field 0 as null, and
        // whatever Database stores there afterwards identifies each row.
        String[][] before = db.search("patdata");
        open();
        ListView list = rows();
        assertEquals(3, list.getChildCount());
        View second = list.getChildAt(1);
        // A first-visit row shows the name with the ID from field 20, taken after its type prefix
        // and masked: Z123456789 shows as Z12345****.
        assertEquals("New PatientZ12345****", text(second, R.id.hostsave_listitem_name));
        assertEquals("Cardiology", text(second, R.id.hostsave_listitem_deptname));
        assertEquals("Dr. David Lee" + screen.getString(R.string.doctor), text(second, R.id.hostsave_listitem_doctorname));
        // The date column is field 4 of the saved row with slashes inserted.
        assertEquals("2029/12/20", text(second, R.id.hostsave_listitem_date));
        // A returning patient's row shows only the name, with no ID appended.
        assertEquals("Chen Da-Ming", text(list.getChildAt(0), R.id.hostsave_listitem_name));

        click(R.id.act_2buttonframe_titlebutton);                       // Edit
        // The second row is the first-visit patient; it leaves the list once the confirmation's
        // positive button is pressed.
        rows().getChildAt(1).findViewById(R.id.hostsave_listitem_delete).performClick();
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(2, rows().getChildCount());
        assertEquals(3, db.search("patdata").length);                   // nothing written before Save
        click(R.id.act_2buttonframe_titlebutton);                       // Save
        String[][] after = db.search("patdata");
        assertEquals(2, after.length);
        // Rows one and three survive in their original order, which proves Save removed exactly
        // the chosen row and not the first or the last.
        assertEquals(before[0][0], after[0][0]);
        assertEquals(before[2][0], after[1][0]);
    }

    @Test
    public void cancelKeepsRowsAndDeleteAllThenSaveEmptiesTheTable() throws Exception {
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "N", "Chen Da-Ming", "1/1000001", "19800115");
        save("0400", "Ophthalmology", "D07", "Dr. Grace Tsai", "N", "Lin Xiao-Yu", "1/1000003", "20050228");
        open();
        // Delete-all is reached only in edit mode, so the title button is pressed first;
        // bottom-left then opens the confirmation.
        click(R.id.act_2buttonframe_titlebutton);
        click(R.id.act_2buttonframe_bottomleft);                        // Delete all
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(0, rows().getChildCount());
        // In edit mode the previous button reloads the rows from the table and keeps the screen
        // open.
        click(R.id.act_2buttonframe_previous);                          // Cancel
        assertEquals(2, rows().getChildCount());
        assertEquals(2, db.search("patdata").length);
        assertFalse(screen.isFinishing());

        click(R.id.act_2buttonframe_titlebutton);
        click(R.id.act_2buttonframe_bottomleft);
        answer(Dialog.BUTTON_POSITIVE);
        click(R.id.act_2buttonframe_titlebutton);                       // Save
        // Once every row is deleted and saved, search returns null rather than an empty array, and
        // reopening the screen shows both empty-list views.
        assertNull(db.search("patdata"));
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frag_ListView_empty).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frag_ListView_empty_nodata).getVisibility());
    }

    @Test
    public void pauseAndResumeLeavesEditModeSoEditDoesNotSaveAPendingDeleteAll() throws Exception {
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "N", "Chen Da-Ming", "1/1000001", "19800115");
        save("0400", "Ophthalmology", "D07", "Dr. Grace Tsai", "N", "Lin Xiao-Yu", "1/1000003", "20050228");
        ActivityController<Act_HostRecord> c = Robolectric.buildActivity(Act_HostRecord.class).setup();
        screen = c.get();
        click(R.id.act_2buttonframe_titlebutton);                       // Edit
        click(R.id.act_2buttonframe_bottomleft);                        // Delete all
        answer(Dialog.BUTTON_POSITIVE);
        // Pause and resume in the middle of an edit reload the two rows and set the title button
        // back to Edit, so the next press enters edit mode and does not save the pending
        // delete-all.
        c.pause().resume();
        assertEquals(2, rows().getChildCount());
        assertEquals(screen.getString(R.string.edit), text(screen.getWindow().getDecorView(), R.id.act_2buttonframe_titlebutton));
        click(R.id.act_2buttonframe_titlebutton);                       // Edit again, not Save
        assertEquals(2, db.search("patdata").length);
        assertEquals(screen.getString(R.string.save), text(screen.getWindow().getDecorView(), R.id.act_2buttonframe_titlebutton));
    }

    @Test
    public void quickRegPicksEarliestOpenSessionAndRegisters() throws Exception {
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "N", "Chen Da-Ming", "1/1000001", "19800115");
        quickReg();
        // The clinic text matches neither location field of the saved row, so it comes from the
        // session that was found.
        assertEquals("1F, Building A", text(screen.getWindow().getDecorView(), R.id.frag_quickreg_clinic));
        // Toggling showname makes the registration carry N for isShowName.
        click(R.id.frag_quickreg_showname);                             // hide the name
        Intent done = send();
        HospitalService.Registration r = service.registrations().get(0);
        // The fixed clock makes the earliest open session DAY with time id 0, the dawn session
        // quickReg waited for.
        assertEquals(DAY, r.opdDate());
        assertEquals(0, r.opdTimeID());
        assertEquals("D01", r.doctorID());
        assertEquals("1000001", r.patNumber());
        assertEquals("N", r.isShowName());
        String[] reg = done.getStringArrayExtra("reg");
        // The reg extra is the string array handed to Act_RegComplete; index 4 holds the session
        // date as yyyyMMdd and index 16 must be 1.
        assertEquals("1", reg[16]);
        assertEquals("20300107", reg[4]);
        // The send writes one more row into patdata, so the count goes from one to two.
        assertEquals(2, db.search("patdata").length);                   // autosave is on
        // until's result is asserted, so the test fails if the screen never finishes after
        // starting Act_RegComplete.
        assertTrue(StandIn.until(screen::isFinishing));
    }

    @Test
    public void anotherDateRegistersTheChosenSession() throws Exception {
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "N", "Chen Da-Ming", "1/1000001", "19800115");
        quickReg();
        click(R.id.frag_quickreg_anotherdate);
        // The session picker is the dialog tagged MessageDialogFragment6.
        DialogFragment picker = dialog("MessageDialogFragment6");
        NumberPicker wheel = (NumberPicker) picker.getDialog().findViewById(R.id.numberPicker);
        // Two periods of PERIOD_DAYS days with four sessions a day give 2 * PERIOD_DAYS * 4
        // entries, numbered from 0; for example, 7-day periods would give 56 entries and a maximum
        // of 55.
        assertEquals(2 * HospitalService.PERIOD_DAYS * 4 - 1, wheel.getMaxValue());                  // every open session of D01
        // onValueChange is called directly so the fragment records value 5 before the positive
        // button confirms the choice.
        wheel.setValue(5);
        ((MessageDialogFragment) picker).onValueChange(wheel, 0, 5);
        ((AlertDialog) picker.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> true);
        send();
        HospitalService.Registration r = service.registrations().get(0);
        // Counting four sessions a day from 0, indices 0 to 3 fall on DAY, 4 is the next day's
        // time id 0 and 5 is its time id 1.
        assertEquals(DAY.plusDays(1), r.opdDate());
        assertEquals(1, r.opdTimeID());
    }

    @Test
    public void firstVisitSendsContactsUnderTheirOwnNames() throws Exception {
        // Y in field 18 marks a first visit; the contact fields 22 to 24 written by save() must
        // reach the new patient record under their own names.
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "Y", "New Patient", "2/Z123456789", "19900101");
        quickReg();
        send();
        List<HospitalService.Patient> patients = service.patients();
        // The patient created by this send is the last one in the service's list.
        HospitalService.Patient p = patients.get(patients.size() - 1);
        assertEquals("Z123456789", p.idNumber());
        assertEquals("02-1111-2222", p.telephone());
        assertEquals("0911-222-333", p.cellphone());
        assertEquals("1 Test Road", p.address());
    }

    @Test
    public void doctorWithEverySessionFullShowsErrorAndDisablesSend() throws Exception {
        // Two registrations for each day of both periods, all for D06 at time id 1; with these in
        // place the session search fails with the generic service error and both buttons stay
        // disabled.
        for (int d = 0; d < 2 * HospitalService.PERIOD_DAYS; d++) {
            service.addRegistration("1000002", "0300", DAY.plusDays(d), 1, "R301", "D06");
            service.addRegistration("1000003", "0300", DAY.plusDays(d), 1, "R301", "D06");
        }
        save("0300", "General Surgery", "D06", "Dr. Frank Wu", "N", "Chen Da-Ming", "1/1000001", "19800115");
        open();
        rows().getChildAt(0).findViewById(R.id.hostsave_listitem_quickreg).performClick();
        assertEquals(screen.getString(R.string.error_webservicefail), message("MessageDialogFragment0"));
        assertFalse(screen.findViewById(R.id.frag_quickreg_sent).isEnabled());
        assertFalse(screen.findViewById(R.id.frag_quickreg_anotherdate).isEnabled());
    }

    @Test
    public void refusedSessionSearchShowsItsMessageAndDisablesSend() throws Exception {
        // Fifty-day periods make the requested range too long for the service, and its refusal
        // text is shown word for word.
        service.setPeriodDays(50);                                      // the two periods span 100 days
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "N", "Chen Da-Ming", "1/1000001", "19800115");
        open();
        rows().getChildAt(0).findViewById(R.id.hostsave_listitem_quickreg).performClick();
        assertEquals("The date range is longer than 93 days.", message("MessageDialogFragment0"));
        // Buttons are checked only after the dialog tagged MessageDialogFragment4 has gone.
        assertTrue(StandIn.until(() -> screen.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment4") == null));
        assertFalse(screen.findViewById(R.id.frag_quickreg_sent).isEnabled());
        assertFalse(screen.findViewById(R.id.frag_quickreg_anotherdate).isEnabled());
    }

    @Test
    public void refusalOfTheRegistrationShowsItsMessage() throws Exception {
        // An existing registration for this patient and doctor on the earliest session makes the
        // send fail: no screen starts, the service still holds one registration and patdata keeps
        // its one row.
        service.addRegistration("1000001", "0100", DAY, 0, "R101", "D01");
        save("0100", "Internal Medicine", "D01", "Dr. Alice Chen", "N", "Chen Da-Ming", "1/1000001", "19800115");
        quickReg();
        click(R.id.frag_quickreg_sent);
        assertEquals("You are already registered for that session.", message("MessageDialogFragment0"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, service.registrations().size());
        assertEquals(1, db.search("patdata").length);
    }

    // ------------------------------------------------------------ helpers

    private void save(String deptid, String deptname, String doctorid, String doctorname, String isfirst,
                      String name, String id, String birthday) {
        // Writes one 26-field patdata row. Field 0 is null, and only department, doctor,
        // first-visit flag, name, type/number ID (the part after the slash is the patient number)
        // and birthday vary between calls.
        db.insert("patdata", new String[] { null, "1", deptid, deptname, "20291220", "1", "08:30", "R101",
                "Room 101", "1F", "P1", "S101", doctorid, doctorname, "", "", "3", "", isfirst, name, id, birthday,
                "02-1111-2222", "0911-222-333", "1 Test Road", "" });
    }

    private void open() throws Exception {
        // Each call builds a fresh activity and replaces screen, so earlier references point to
        // the old instance.
        screen = Robolectric.buildActivity(Act_HostRecord.class).setup().get();
        StandIn.until(() -> true);
    }

    private ListView rows() throws Exception {
        StandIn.until(() -> true);
        ListView list = (ListView) screen.findViewById(R.id.frag_ListView);
        // populateItems makes the ListView create its child views, so getChildCount and getChildAt
        // see the adapter's rows.
        shadowOf(list).populateItems();
        return list;
    }

    /** Opens quick registration from the first row and waits for the earliest session (today, dawn). */
    private void quickReg() throws Exception {
        open();
        rows().getChildAt(0).findViewById(R.id.hostsave_listitem_quickreg).performClick();
        // The expected text joins the date, the localized weekday and the dawn label, so the wait
        // ends only when the earliest session is on screen and the dialog tagged
        // MessageDialogFragment4 is gone.
        String dawn = "2030/01/07(" + screen.getString(R.string.monday) + ") " + screen.getString(R.string.clinic_dawn);
        assertTrue(StandIn.until(() -> screen.findViewById(R.id.frag_quickreg_date) != null
                && dawn.equals(text(screen.getWindow().getDecorView(), R.id.frag_quickreg_date))
                && screen.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment4") == null));
    }

    private Intent send() throws Exception {
        click(R.id.frag_quickreg_sent);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can take
        // it on the next line.
        assertTrue(StandIn.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Act_RegComplete.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        StandIn.until(() -> true);
    }

    /**
     * Fails the test if the tagged fragment does not appear within until.
     */
    private DialogFragment dialog(String tag) throws Exception {
        assertTrue(StandIn.until(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String message(String tag) throws Exception {
        return shadowOf((AlertDialog) dialog(tag).getDialog()).getMessage().toString();
    }

    /**
     * Confirmations and refusals all use the dialog tagged MessageDialogFragment0; the pressed
     * button decides the answer.
     */
    private void answer(int button) throws Exception {
        ((AlertDialog) dialog("MessageDialogFragment0").getDialog()).getButton(button).performClick();
        StandIn.until(() -> true);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
