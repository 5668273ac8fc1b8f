/*
 * Lists upcoming reminder rows from the "alarmdata" table and lets the user edit or delete them in
 * an edit mode. Rows whose date has passed are deleted while the list loads. Edits are staged in
 * memory and only written to the database and to AlarmController on Save. onActivityCreated wires
 * the frame buttons and the adapter, then showList loads the rows. Button clicks arrive in
 * onClick, and confirmations and picked times come back through onDialogFragmentClick. A canclick
 * flag blocks further clicks until the current action or dialog finishes.
 */
package app.SPH.org.Notification;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.AlarmController;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.TimeUtility;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the click listener for the activity's frame buttons and for the row buttons that the
 * adapter forwards, and as the listener for the dialogs it opens.
 */
public class Frag_Notification extends Fragment implements View.OnClickListener , OnDialogFragmentListener, Runnable{
    public static Frag_Notification newInstance() {

        Frag_Notification f = new Frag_Notification();

        return f;
    }
    public Frag_Notification(){}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myinflater = inflater;
        return myinflater.inflate(R.layout.frag_listview , container , false);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        mdatabase = new Database(activity);

        // The list and the frame buttons are found through the activity, so the inflated layout
        // must already be attached, which holds by onActivityCreated.
        listview = (ListView)activity.findViewById(R.id.frag_ListView);

        adapter = new Frag_Notification_Adapter(this);

        listview.setAdapter(adapter);
        adapter.setOnClickListener(this);
        // The staging lists start empty and are only filled in edit mode; Save and Back both
        // replace them with new empty lists.
        changedata = new ArrayList<String[]>();
        deletedata = new ArrayList<String>();

        ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(this);
        ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.VISIBLE);
        ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setText(R.string.edit);
        ((Button)activity.findViewById(R.id.act_2buttonframe_previous)).setOnClickListener(this);

        ((Button)activity.findViewById(R.id.act_2buttonframe_bottomleft)).setOnClickListener(this);
        ((Button)activity.findViewById(R.id.act_2buttonframe_bottomleft)).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_delete));

        showList();

        activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.GONE);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            ((Act_Notification)activity).setButtonset(getString(R.string.previous),null,null,null);
            ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(null);
        }else{
            ((Act_Notification)activity).setButtonset(getString(R.string.previous) ,getString(R.string.edit),null,null);
            ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(this);
            // Showing the fragment again always leaves edit mode.
            editmode = false;
        }
    }
    /**
     * Reads every row, deletes past ones from the database, hands the rest to the adapter and
     * hides the empty panel.
     */
    public void showList(){

        try{

            ArrayList<String[]> data = new ArrayList<String[]>();

            Calendar cal = Calendar.getInstance();

            long now = cal.getTimeInMillis();

            // The full result is kept in dbdata because Save later looks up alarm keys in it,
            // including rows already removed from the adapter.
            dbdata = mdatabase.search("alarmdata");

            for(int i = 0 ; i < dbdata.length ; i++){
                // Column 3 must begin with eight digits in yyyyMMdd form; a shorter or non-numeric
                // value throws and lands in the catch below.
                String datestr = dbdata[i][3];
                year = Integer.parseInt(datestr.substring(0, 4));
                month = Integer.parseInt(datestr.substring(4 , 6))-1;
                // Adding one to the day moves the cutoff to 00:00 of the following day, so a row
                // stays listed for the whole of its own date.
                day = Integer.parseInt(datestr.substring(6 , 8))+1;

                cal.set(year, month, day, 0, 0);
                if(now > cal.getTimeInMillis()){

                    mdatabase.delete("alarmdata", new String[]{"no"}, new String[]{dbdata[i][0]});
                }else data.add(dbdata[i]);
            }

            adapter.setItem(data);

            setProcessView(false, false, false);
            adapter.notifyDataSetChanged();
        }catch(Exception e){
            // Any failure, such as a malformed date, shows the empty panel with the retry layout
            // and no progress bar.
            setProcessView(true, false, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Only one click is handled at a time; each path below either sets canclick back itself or
        // leaves it to the dialog callback.
        if(!canclick)return;

        canclick = false;
        switch(v.getId()){
            case R.id.act_2buttonframe_bottomleft:

                // Set before the user confirms; a negative answer in onDialogFragmentClick clears
                // it again.
                deleteall = true;
                ShowDialogFragment((byte) 0, getString(R.string.warning), getString(R.string.delete_weaktime_warning) , getString(R.string.yes), getString(R.string.no));

                break;
            case R.id.act_2buttonframe_titlebutton:
                //Edit button

                if(editmode){//按了save button
                    //做存檔並刷新的動作
                    try{
                        if(deleteall){
                            for(int i = 0 ; i < dbdata.length ; i++){
                                // The alarm key is always the concatenation of columns 1, 3, 4, 6
                                // and 9, and cancelAlarm must get the same key that was used to
                                // set the alarm.
                                String exchange = dbdata[i][1] +
                                        dbdata[i][3] +
                                        dbdata[i][4] +
                                        dbdata[i][6] +
                                        dbdata[i][9];

                                AlarmController.cancelAlarm(activity, exchange);
                            }
                            // Called without criteria, so every reminder row is removed after its
                            // alarm is cancelled.
                            mdatabase.delete("alarmdata");
                        }else {

                            if(changedata != null && changedata.size() > 0){
                                for(int i =0 ;i < changedata.size() ; i++){
                                    int no = Integer.parseInt(changedata.get(i)[0]);

                                    // Marks the row with isweak "1" and stores the edited time
                                    // from column 16.
                                    String[] key = {"isweak" , "weaktime"};

                                    String[] value = {"1" , changedata.get(i)[16]};

                                    int num = mdatabase.update("alarmdata", key, value, "no", changedata.get(i)[0]);

                                    // The alarm is only cancelled and rescheduled when the
                                    // database update reports success.
                                    if(num == Database.CMD_SUCCESS){

                                        String exchange = changedata.get(i)[1] +
                                                changedata.get(i)[3] +
                                                changedata.get(i)[4] +
                                                changedata.get(i)[6] +
                                                changedata.get(i)[9];
                                        AlarmController.cancelAlarm(activity, exchange);
                                        Bundle data = new Bundle();
                                        data.putStringArray("Data", changedata.get(i));

                                        // Column 16 holds year, one-based month, day, hour and
                                        // minute. Spaces and colons become slashes, so the split
                                        // yields five numbers. More than five parts overflow
                                        // setdata and throw, which ends the Save at the catch
                                        // below.
                                        String[] datas = (changedata.get(i)[16].replace(" ","/")
                                                .replace(":", "/")).split("/");
                                        int[] setdata = new int[5];
                                        for(int j = 0 ;j < datas.length ; j++){
                                            setdata[j] = Integer.parseInt(datas[j]);
                                        }
                                        year = setdata[0];
                                        month = setdata[1];
                                        day = setdata[2];
                                        hour = setdata[3];
                                        min = setdata[4];

                                        Calendar cal = Calendar.getInstance();//取得日期

                                        // The stored month is one-based, while Calendar expects a
                                        // zero-based month.
                                        cal.set(year, month-1, day, hour, min, 0);

                                        final long setdatetime = cal.getTimeInMillis();

                                        cal.setTimeInMillis(setdatetime);

                                        // The Bundle carries the whole row array to the new alarm
                                        // under the key "Data".
                                        AlarmController.setAlarm(activity,data , exchange , setdatetime);
                                    }

                                }
                            }


                            if(deletedata != null && deletedata.size() > 0){

                                for(int i = 0 ; i < deletedata.size() ; i++){
                                    // cancel the alarm of the row whose "no" was deleted
                                    for(int j = 0 ; j < dbdata.length ; j++){
                                        if(!deletedata.get(i).equals(dbdata[j][0]))continue;
                                        String update = dbdata[j][1] +
                                                dbdata[j][3] +
                                                dbdata[j][4] +
                                                dbdata[j][6] +
                                                dbdata[j][9];
                                        AlarmController.cancelAlarm(activity, update);
                                    }

                                    mdatabase.delete("alarmdata", "no", deletedata.get(i));
                                }
                            }
                        }

                    }catch(Exception e){
                        // Failures are only printed; the staged state below is still cleared, so
                        // edits left unapplied are dropped.
                        e.printStackTrace();
                    }
                    changedata = new ArrayList<String[]>();
                    deletedata = new ArrayList<String>();

                    editmode = false;
                    deletewarning = false;
                    deleteall = false;

                    ((Act_Notification)activity).setButtonset(getString(R.string.previous) ,getString(R.string.edit), null, null);

                    adapter.setEditmode(editmode);
                    adapter.notifyDataSetChanged();
                }else{//按了edit button
                    editmode = true;
                    deletewarning = false;

                    ((Act_Notification)activity).setButtonset(getString(R.string.cancel_btn),getString(R.string.save), getString(R.string.delete_allweaktime), null);

                    adapter.setEditmode(editmode);
                    adapter.notifyDataSetChanged();
                }
                // Blocks the UI thread for 500 ms before reopening clicks, which swallows rapid
                // repeated taps.
                SystemClock.sleep(500);
                canclick = true;
                break;
            case R.id.act_2buttonframe_previous:
                //Back button
                try{
                    // In edit mode, Back discards all staged changes and reloads from the
                    // database. This brings back rows that were removed only from the adapter.
                    if(editmode){
                        deleteall = false;
                        editmode = false;

                        changedata = new ArrayList<String[]>();
                        deletedata = new ArrayList<String>();

                        ((Act_Notification)activity).setButtonset(getString(R.string.previous) ,getString(R.string.edit), null, null);

                        adapter.setEditmode(editmode);
                        showList();

                        SystemClock.sleep(500);
                        canclick = true;

                    }else activity.finish();
                }catch(Exception e){
                    // Any failure while resetting also closes the activity.
                    activity.finish();
                }
                break;

            case R.id.notification_listitem_delete:
                // The delete button's tag is {position, no}, set by the adapter.
                onsetdata = (String[])v.getTag();

                // canclick stays false here until the dialog answers.
                ShowDialogFragment((byte) 0, getString(R.string.warning), getString(R.string.delete_weaktime_warning) , getString(R.string.yes), getString(R.string.no));

                break;
            case R.id.notification_listitem_changetime:
                try{
                    // The change-time button's tag is its row view, and that view's own tag is the
                    // row array.
                    onsetview = (View)v.getTag();

                    onsetdata = (String[])onsetview.getTag();
                    String[] datas = (onsetdata[16].replace(" ","/")
                            .replace(":", "/")).split("/");
                    int[] setdata = new int[5];
                    for(int i = 0 ;i < datas.length ; i++){
                        setdata[i] = Integer.parseInt(datas[i]);
                    }
                    year = setdata[0];
                    month = setdata[1];
                    day = setdata[2];
                    hour = setdata[3];
                    min = setdata[4];

                    // The month is passed one-based here, unlike the date-only dialog, which
                    // subtracts one.
                    ShowDialogFragment((byte) 2, year, month, day, hour ,min);
                }catch(Exception e){
                    // No dialog opens, so clicks are let through again here.
                    canclick = true;
                }
                break;
        }
    }
    /**
     * Posts to the UI thread. empty=false hides the panel. (true, false, false) shows the no-data
     * text. (true, false, true) shows the retry layout and hides the no-data text.
     */
    public void setProcessView(final boolean empty , final boolean progress , final boolean retry){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing changes while the fragment is not visible, for example while it is
                // hidden.
                if(!Frag_Notification.this.isVisible())return;

                if(empty){
                    activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.VISIBLE);

                    if(progress)activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.VISIBLE);
                    else activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.GONE);
                    if(retry)activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.VISIBLE);
                    else activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.GONE);
                    if(progress || retry)activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.GONE);
                    else activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.VISIBLE);
                }else{
                    activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.GONE);
                }
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(myhand != null){
            myhand.removeCallbacks(this);
            myhand = null;
        }
        if(mythread != null){
            mythread.quit();
            mythread = null;
        }
    }
    @Override
    public void run() {

    }
    @Override
    public void onDialogFragmentClick(int requestCode ,int which, String msg) {
        // Any answer reopens clicks, including from dialogs opened by the delete buttons.
        canclick = true;
        if(requestCode == 0){//刪除提醒項目
            // This prompt is told apart from other code-0 messages by comparing the message text.
            if(msg.equals(getString(R.string.delete_weaktime_warning))){

                // Only BUTTON_POSITIVE is treated as confirmation. Any other answer drops a pending
                // delete-all.
                if(which == DialogInterface.BUTTON_POSITIVE){

                    // Delete-all only empties the adapter; the database rows and alarms are
                    // removed on Save.
                    if(deleteall){

                        adapter.setItem(new ArrayList<String[]>());

                        adapter.notifyDataSetChanged();
                    }else{
                        // From the delete button's tag, onsetdata[0] is the adapter position and
                        // onsetdata[1] is the row's "no".
                        adapter.removeListItem(Integer.parseInt(onsetdata[0]));

                        deletedata.add(onsetdata[1]);
                    }

                }else{
                    deleteall = false;
                }
            }
        }else if(requestCode == 2){
            if(which == DialogInterface.BUTTON_POSITIVE){
                // msg is split on slashes into year, month, day, hour and minute. The month is taken
                // as zero-based, hence the +1.
                String[] datas = msg.split("/");
                int[] setdata = new int[5];
                for(int i = 0 ;i < datas.length ; i++){
                    setdata[i] = Integer.parseInt(datas[i]);
                }
                year = setdata[0];
                month = setdata[1]+1;
                day = setdata[2];
                hour = setdata[3];
                min = setdata[4];

                // Writes into the same array the adapter shows, so the label is updated directly
                // instead of rebinding the list.
                onsetdata[16] = TimeUtility.MsgToDBTime(msg, false);

                ((TextView)onsetview.findViewById(R.id.notification_listitem_weaktime)).setText(onsetdata[16]);

                // Editing the same row twice adds the same array twice; Save then updates and
                // reschedules it twice, both times with the latest time.
                changedata.add(onsetdata);
            }
        }
    }
    /**
     * Builds a plain message dialog for code 0 or a progress dialog for code 3; any other code
     * shows nothing.
     */
    public void ShowDialogFragment(byte requestCode , String title , String content ,String button1 , String button2){

        // The tag is "MessageDialogFragment" plus the code, for example "MessageDialogFragment0".
        // If such a dialog still exists, nothing is shown and canclick stays false until that
        // dialog answers.
        if(!CheckDialogIsDismiss("MessageDialogFragment"+requestCode))return;

        FragmentManager fm = activity.getSupportFragmentManager();

        MessageDialogFragment showdialog = null;

        switch(requestCode){
            case (byte) 0 :
                showdialog = MessageDialogFragment.newMessageDialog(title , content , button1 , button2);
                break;
            case (byte) 3 :
                showdialog = MessageDialogFragment.newProgressDialog(title, content);
                break;
        }

        if(showdialog == null)return;

        showdialog.setOnDialogFragmentListener(this);

        showdialog.show(fm, "MessageDialogFragment"+requestCode);
    }
    /**
     * Uses the same tag prefix as the message dialogs, so code 2 gives "MessageDialogFragment2".
     */
    private void ShowDialogFragment(byte requestCode ,int year , int month , int day , int hour, int min){

        if(!CheckDialogIsDismiss("MessageDialogFragment"+requestCode))return;

        FragmentManager fm = activity.getSupportFragmentManager();

        DateDialogFragment showdialog = null;

        switch(requestCode){
            case (byte) 1:
                // Code 1 expects a one-based month and passes it zero-based to the date picker.
                showdialog = DateDialogFragment.newDatePickerDialog(year, month-1, day);
                break;
            case (byte) 2:
                showdialog = DateDialogFragment.newDateTimePickerDialog(getString(R.string.confirm) , getString(R.string.cancel_btn),year, month, day, hour, min);
                break;
        }

        if(showdialog == null)return;

        showdialog.setOnDialogFragmentListener(this);
        showdialog.show(fm, "MessageDialogFragment"+requestCode);
    }
    /**
     * Returns true only when no fragment with the tag is in the activity's fragment manager.
     */
    private boolean CheckDialogIsDismiss(String TAG){
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Fragment frag = fm.findFragmentByTag(TAG);

        boolean ret = false;

        if(frag == null){
            ret = true;
        }

        return ret;
    }
    private void DismissAlertDialogFragment(String TAG){
        FragmentManager fm = getActivity().getSupportFragmentManager();

        DialogFragment frag = (DialogFragment)fm.findFragmentByTag(TAG);

        if(frag != null)
        {
            frag.dismiss();
        }
    }

    Database mdatabase;
    LayoutInflater myinflater;
    HandlerThread mythread;

    ListView listview;
    Handler myhand;
    Bundle data;
    Frag_Notification_Adapter adapter;
    FragmentActivity activity;

    String doctorname,roomname,subdoctorname,opddate,opdtime,weaktime,memo,deptname,reg,deptid;
    int year,month,day,hour,min;
    /**
     * The row targeted by the latest row-button click: the delete tag {position, no} or the full
     * row array.
     */
    String[] onsetdata;
    View onsetview;
    /**
     * Row arrays whose column 16 was edited and not yet saved.
     */
    ArrayList<String[]> changedata;
    /**
     * "no" values of rows removed from the adapter and not yet deleted from the database.
     */
    ArrayList<String> deletedata;
    boolean deletewarning=false;
    boolean deleteall = false;
    boolean editmode=false;
    String[][] dbdata;
    private boolean canclick = true;
}
