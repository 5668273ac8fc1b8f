package app.SPH.org.Setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.SPH.org.R;
import app.SPH.org.StandIn;
import app.SPH.org.Utility.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.RealSleep.class)
public class SettingTest {
    private static final String[] SYSKEY = { "no" }, SYSROW = { "0" };
    private Act_Setting act;
    private Database db;

    /** No screen here calls the web service, so the stand-in is not started (its port is shared). */
    @Before
    public void start() throws Exception {
        StandIn.splash();
    }

    @Test
    public void togglesStoreAndShowSysdata() {
        open();
        assertTrue(toggle(R.id.frag_setting_autosave).isChecked());
        click(R.id.frag_setting_autosave);
        assertEquals("0", sys("autosave"));
        assertEquals("1", sys("autoweak"));
        open();
        assertFalse(toggle(R.id.frag_setting_autosave).isChecked());
        assertTrue(toggle(R.id.frag_setting_autoweak).isChecked());
        click(R.id.frag_setting_autosave);
        click(R.id.frag_setting_autoweak);
        assertEquals("1", sys("autosave"));
        assertEquals("0", sys("autoweak"));
        open();
        assertTrue(toggle(R.id.frag_setting_autosave).isChecked());
        assertFalse(toggle(R.id.frag_setting_autoweak).isChecked());
    }

    @Test
    public void missingSysdataRowIsMade() {
        open();
        db.delete("sysdata");
        open();
        assertEquals("1", sys("autosave"));
        assertEquals(act.getString(R.string.hos_id), db.search("sysdata", SYSKEY, SYSROW)[0][1]);
        assertTrue(toggle(R.id.frag_setting_autoweak).isChecked());
    }

    @Test
    public void deleteAllEmptiesPatdataOnlyWhenConfirmed() {
        open();
        db.insert("patdata", new String[] { "issave", "deptid", "deptname", "opddate", "opdtime", "estitime", "roomid",
                "roomname", "doctorid", "doctorname", "name", "id", "birthday" },
                new String[] { "1", "D01", "Dept", "20300101", "1", "09:00", "R1", "Room", "DR1", "Doc", "Chen", "2/A123456789", "19850307" });
        click(R.id.frag_setting_deleteall);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(db.search("patdata"));
        click(R.id.frag_setting_deleteall);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.search("patdata"));
        assertEquals(act.getString(R.string.delete_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFriendStoresAllColumnsAndReplacesSameId() {
        openFriendList();
        addFriend("Chen Wei", "a123456789", 1985, 2, 7, "02-1111", "0911-111", "1 Road", "memo one");
        assertArrayEquals(new String[] { "Chen Wei", "2/A123456789", "19850307", "02-1111", "0911-111", "1 Road", "memo one" },
                friend());
        assertEquals(act.getString(R.string.friend_list), text(R.id.act_2buttonframe_title));
        addFriend("Chen Wei-min", "A123456789", 1986, 11, 25, "02-2222", "0922-222", "2 Road", "memo two");
        assertEquals(act.getString(R.string.isreplace), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] { "Chen Wei-min", "2/A123456789", "19861225", "02-2222", "0922-222", "2 Road", "memo two" },
                friend());
        assertEquals(1, db.search("friends").length);
    }

    @Test
    public void editFriendStoresPhoneAndBirthdayThenDeletes() {
        open();
        db.insert("friends", new String[] { null, "Chen Wei", "2/A123456789", "19850307", "02-1111", "0911-111", "1 Road", "memo" });
        openFriendList();
        pickRow();
        assertEquals(act.getString(R.string.editfriend), text(R.id.act_2buttonframe_title));
        assertEquals("A12345****", text(R.id.friend_editor_idnumber));
        assertEquals("1985/**/**", text(R.id.friend_editor_birthday));
        click(R.id.act_2buttonframe_titlebutton);
        type(R.id.friend_editor_telephone, "02-9999");
        pickBirthday(1990, 11, 25);
        click(R.id.act_2buttonframe_titlebutton);
        assertEquals(act.getString(R.string.isreplace), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] { "Chen Wei", "2/A123456789", "19901225", "02-9999", "0911-111", "1 Road", "memo" },
                friend());
        pickRow();
        click(R.id.act_2buttonframe_titlebutton);
        click(R.id.friend_editor_delete);
        assertEquals(act.getString(R.string.delete_confirm), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.search("friends"));
        assertEquals(View.VISIBLE, act.findViewById(R.id.frag_ListView_empty).getVisibility());
    }

    @Test
    public void doubleTapOnAFriendOpensOneEditorAtOnce() {
        open();
        db.insert("friends", new String[] { null, "Chen Wei", "2/A123456789", "19850307", "", "", "", "" });
        openFriendList();
        ListView list = (ListView) act.getSupportFragmentManager().findFragmentByTag("FriendList").getView().findViewById(R.id.frag_ListView);
        long start = System.nanoTime();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        idle();
        assertEquals(2, act.getSupportFragmentManager().getBackStackEntryCount());
        click(R.id.act_2buttonframe_previous);
        assertEquals(act.getString(R.string.friend_list), text(R.id.act_2buttonframe_title));
    }

    @Test
    public void friendListOpenAcrossARotationStaysOpensItsFriendsAndPreviousComesBack() {
        ActivityController<Act_Setting> c = Robolectric.buildActivity(Act_Setting.class).setup();
        act = c.get();
        idle();
        new Database(act).insert("friends", new String[] { null, "Chen Wei", "2/A123456789", "19850307", "", "", "", "" });
        click(R.id.frag_setting_editfriend);
        c.recreate();
        act = c.get();
        idle();
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("FriendList").isVisible());
        assertEquals(act.getString(R.string.friend_list), text(R.id.act_2buttonframe_title));
        pickRow();
        assertEquals(act.getString(R.string.editfriend), text(R.id.act_2buttonframe_title));
        click(R.id.act_2buttonframe_previous);
        click(R.id.act_2buttonframe_previous);
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("Fragment0").isVisible());
        assertEquals(act.getString(R.string.settings), text(R.id.act_2buttonframe_title));
        click(R.id.act_2buttonframe_previous);
        assertTrue(act.isFinishing());
    }

    @Test
    public void previousWalksBackToSettings() {
        openFriendList();
        click(R.id.act_2buttonframe_titlebutton);
        assertEquals(act.getString(R.string.cancel_btn), text(R.id.act_2buttonframe_previous));
        click(R.id.act_2buttonframe_previous);
        assertEquals(act.getString(R.string.friend_list), text(R.id.act_2buttonframe_title));
        assertEquals(act.getString(R.string.previous), text(R.id.act_2buttonframe_previous));
        click(R.id.act_2buttonframe_previous);
        assertFalse(act.isFinishing());
        assertEquals(act.getString(R.string.settings), text(R.id.act_2buttonframe_title));
        assertEquals(View.GONE, act.findViewById(R.id.act_2buttonframe_titlebutton).getVisibility());
        click(R.id.act_2buttonframe_previous);
        assertTrue(act.isFinishing());
    }

    @Test
    public void missingBirthdayAndBadChecksumStoreNothing() {
        openFriendList();
        click(R.id.act_2buttonframe_titlebutton);
        type(R.id.friend_editor_name, "Chen Wei");
        type(R.id.friend_editor_idnumber, "A123456789");
        click(R.id.act_2buttonframe_titlebutton);
        assertEquals(act.getString(R.string.noinputdata), ShadowToast.getTextOfLatestToast());
        pickBirthday(1985, 2, 7);
        type(R.id.friend_editor_idnumber, "A123456780");
        click(R.id.act_2buttonframe_titlebutton);
        assertEquals(act.getString(R.string.iderror), ShadowToast.getTextOfLatestToast());
        assertNull(db.search("friends"));
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("AddFriend").isVisible());
    }

    /** The list as the registration and OPD progress screens use it: the picked row goes to their listener. */
    @Test
    public void pickModesHandTheRowToTheirHost() {
        open();
        db.insert("friends", new String[] { null, "Chen Wei", "2/A123456789", "19850307", "", "", "", "" });
        final List<String[]> picked = new ArrayList<>();
        Frag_FriendList registered = Frag_FriendList.newInstance(Frag_FriendList.MODE_REGISTERED);
        registered.setOnItemClickListener((parent, view, position, id) -> picked.add((String[]) view.getTag()));
        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.act_2buttonframe_frame, registered, "FriendList").hide(act.getSupportFragmentManager().findFragmentByTag("Fragment0"));
        ft.addToBackStack("FriendList").commit();
        idle();
        assertEquals(act.getString(R.string.selectafriend), text(R.id.act_2buttonframe_title));
        assertEquals(act.getString(R.string.add), text(R.id.act_2buttonframe_titlebutton));
        pickRow();
        assertEquals("2/A123456789", picked.get(0)[2]);
        assertNull(act.getSupportFragmentManager().findFragmentByTag("FriendList"));

        Frag_FriendList opd = Frag_FriendList.newInstance(Frag_FriendList.MODE_OPDPROGRESS);
        opd.setOnItemClickListener((parent, view, position, id) -> picked.add((String[]) view.getTag()));
        act.getSupportFragmentManager().beginTransaction().replace(R.id.act_2buttonframe_frame, opd, "FriendList").commit();
        idle();
        assertEquals(View.GONE, act.findViewById(R.id.act_2buttonframe_titlebutton).getVisibility());
        pickRow();
        assertEquals("Chen Wei", picked.get(1)[1]);
    }

    private void open() {
        act = Robolectric.buildActivity(Act_Setting.class).setup().get();
        db = new Database(act);
        idle();
    }

    private void openFriendList() {
        open();
        click(R.id.frag_setting_editfriend);
        assertEquals(act.getString(R.string.friend_list), text(R.id.act_2buttonframe_title));
    }

    private void addFriend(String name, String id, int year, int month0, int day, String tel, String cell, String addr, String memo) {
        click(R.id.act_2buttonframe_titlebutton);
        type(R.id.friend_editor_name, name);
        type(R.id.friend_editor_idnumber, id);
        pickBirthday(year, month0, day);
        type(R.id.friend_editor_telephone, tel);
        type(R.id.friend_editor_cellphone, cell);
        type(R.id.friend_editor_address, addr);
        type(R.id.friend_editor_memo, memo);
        click(R.id.act_2buttonframe_titlebutton);
    }

    private void pickBirthday(int year, int month0, int day) {
        click(R.id.friend_editor_birthday);
        DatePickerDialog picker = (DatePickerDialog) dialog("MessageDialogFragment1");
        picker.updateDate(year, month0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickRow() {
        ListView list = (ListView) act.getSupportFragmentManager().findFragmentByTag("FriendList").getView().findViewById(R.id.frag_ListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    private String[] friend() {
        String[] row = db.search("friends")[0];
        return java.util.Arrays.copyOfRange(row, 1, 8);
    }

    private String sys(String column) {
        return db.search("sysdata", new String[] { column }, SYSKEY, SYSROW)[0][0];
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String message() {
        return org.robolectric.Shadows.shadowOf(dialog("MessageDialogFragment0")).getMessage().toString();
    }

    private void answer(int which) {
        dialog("MessageDialogFragment0").getButton(which).performClick();
        idle();
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) act.findViewById(id);
    }

    private void type(int id, String s) {
        ((TextView) act.findViewById(id)).setText(s);
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
