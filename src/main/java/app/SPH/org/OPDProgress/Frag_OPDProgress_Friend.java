/*
 * Shows the current outpatient registrations of one stored person, first from rows passed in the
 * arguments and then refreshed from a web service. onActivityCreated reads the "Friend" array and
 * the "Data" rows, fills the adapter and the count, and wires the update and retry buttons. Only
 * the update button queues run() on a HandlerThread created on demand. run() builds the request
 * from the friend fields, parses the reply into 16-column rows and hands them to the adapter on
 * the UI thread, or shows a message dialog on failure. Each run() ends by releasing its handler
 * and thread under the fragment's lock, so the next update click starts a new thread.
 */
package app.SPH.org.OPDProgress;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.TimeUtility;
import app.SPH.org.Utility.WebServiceSPH;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_OPDProgress_Friend extends Fragment implements Runnable,
        View.OnClickListener, OnDialogFragmentListener {

    // 承接區
    FragmentActivity activity;
    LayoutInflater myinflater;
    /**
     * Handler on mythread's looper used to post run(); nulled by run()'s cleanup, by the dialog's
     * positive button and by onDestroy.
     */
    Handler myhand;
    /**
     * Worker thread created by an update click and quit at the end of each run(), so it lives for
     * one load.
     */
    HandlerThread mythread;
    String hos_id, language;
    Database database;

    /**
     * Initial rows from the "Data" argument; run() builds a local list of the same name instead of
     * replacing this field.
     */
    ArrayList<String[]> alldata;

    /**
     * The person's record from the "Friend" argument; run() reads indices 1 to 3.
     */
    String[] friend;
    Bundle data;

    // 元件區
    ListView listview;
    OPDProgress_Friend_Adapter adapter;

    // 單一回傳資料區
    String deptid;
    String deptname;
    String opddate;
    String opdtime;
    String weaktime;
    String roomname;
    String doctorname;
    String subdoctorname;

    String reg;
    String memo;

    /**
     * The bundle must carry "Friend" as a String array and "Data" as a serializable list of String
     * arrays.
     */
    public static Frag_OPDProgress_Friend newInstance(Bundle bundle) {
        Frag_OPDProgress_Friend frag_friend_progress = new Frag_OPDProgress_Friend();
        frag_friend_progress.setArguments(bundle);
        return frag_friend_progress;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((TextView) activity.findViewById(R.id.act_2buttonframe_title))
                    .setText(R.string.opdprogress);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        database = new Database(activity);
        data = getArguments();
        friend = data.getStringArray("Friend");
        // Unchecked cast: "Data" must hold an ArrayList of String arrays; if the key is absent,
        // null reaches the adapter.
        alldata = (ArrayList<String[]>) data.getSerializable("Data");

        listview = (ListView) activity
                .findViewById(R.id.opdprogress_friend_listview);
        adapter = new OPDProgress_Friend_Adapter(this);
        adapter.setItem(alldata);

        listview.setAdapter(adapter);
        // Rows are display-only.
        listview.setClickable(false);
        listview.setLongClickable(false);

        language = Database.getLanguage(activity);
        hos_id = Database.getHospital_ID(activity);

        Date currenttime = new Date();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowtime = time.format(currenttime);
        ((TextView) activity.findViewById(R.id.opdprogress_friend_timetext))
                .setText(nowtime);
        ((TextView) activity.findViewById(R.id.opdprogress_friend_count))
                .setText("" + adapter.getCount());

        ((Button) activity.findViewById(R.id.opdprogress_friend_retry))
                .setOnClickListener(this);
        ((Button) activity.findViewById(R.id.opdprogress_friend_update))
                .setOnClickListener(this);

        // The empty view is hidden at start and not shown again anywhere in this class, even when
        // a load returns no rows.
        activity.findViewById(R.id.opdprogress_friend_empty).setVisibility(View.GONE);
    }

    @Override
    public void run() {

        // Runs on mythread and opens no progress dialog of its own; unlike the department page it
        // calls getWebServiceData rather than the NoLoadingBar variant.
        try {
            // friend holds 1 name, 2 "type/number" and 3 birthday. If type "1" is given, the
            // number goes to patNumber and idNumber is empty; otherwise it goes to idNumber. For
            // example, "1/12345" gives patno "12345" and idno "". A value without "/" throws, and
            // the catch leaves the list unchanged and shows the no-response message.
            String patname = friend[1];
            String idtype = friend[2].split("/")[0], patno = null, idno = null;

            if (idtype.equals("1")) {
                patno = friend[2].split("/")[1];
                idno = "";
            } else {
                idno = friend[2].split("/")[1];
                patno = "";
            }

            String birth = friend[3];

            String method = getString(R.string.ws10);
            // Names and values are paired by index; both arrays must keep the same order.
            String[] paratype = {"hospitalID", "language", "patNumber",
                    "idNumber", "idType", "birthday"};
            String[] paravalue = {hos_id, language, patno, idno, idtype,
                    TimeUtility.BirthdayNoSlash(birth)};
            String result = WebServiceSPH.getWebServiceData(activity, method,
                    paratype, paravalue, 30000);
            // A null or empty result shows the no-response dialog and leaves the list as it is.
            if (result != null && result.length() > 0) {
                // 先擷取字串含有字眼result=以後，去掉result=以及最後一個;
                result = result.substring(result.indexOf("=") + 1,
                        result.lastIndexOf(";"));

                JSONObject resultobj = new JSONObject(result);
                String success = resultobj.getString("isSuccess");
                String message = resultobj.getString("message");

                if (success.equals("Y")) {
                    // Everything from the first "[" onward is parsed as the row array; with no
                    // "[", substring throws and the catch shows the no-response dialog.
                    result = result.substring(result.indexOf("["));

                    if (result != null || result != "") {
                        JSONArray jsonarray = new JSONArray(result);
                        // A local list that shadows the field, so the field keeps the rows from
                        // the arguments.
                        ArrayList<String[]> alldata = new ArrayList<String[]>();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject data = jsonarray.getJSONObject(i);
                            // Sixteen columns: the same as department rows through index 13, then
                            // regNumber at 14 and memo at 15, so memo sits one index later than in
                            // department rows. A missing key throws and fails the whole load.
                            String[] estadata = {data.getString("deptID"),
                                    data.getString("deptName"),
                                    data.getString("opdTimeID"),
                                    data.getString("roomID"),
                                    data.getString("roomName"),
                                    data.getString("roomLocation"), "", "",
                                    data.getString("doctorID"),
                                    data.getString("doctorName"),
                                    data.getString("subDoctorName"),
                                    data.getString("calledNumber"),
                                    data.getString("waitCount"),
                                    data.getString("regCount"),
                                    data.getString("regNumber"),
                                    data.getString("memo")};
                            alldata.add(estadata);
                        }

                        // Dismisses any dialog tagged "MessageDialogFragment4" before the UI
                        // update is posted; nothing in this class shows that tag.
                        DismissAlertDialogFragment("MessageDialogFragment4");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible()) {
                                    // The rows change on the UI thread, together with their notify.
                                    adapter.setItem(alldata);
                                    Date currenttime = new Date();
                                    SimpleDateFormat time = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    String nowtime = time
                                            .format(currenttime);
                                    ((TextView) activity
                                            .findViewById(R.id.opdprogress_friend_timetext))
                                            .setText(nowtime);
                                    ((TextView) activity.findViewById(R.id.opdprogress_friend_count))
                                            .setText("" + adapter.getCount());

                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }
                } else {
                    // For isSuccess other than "Y", the server's message is shown and the list is
                    // kept; nothing is thrown, so the cleanup below still runs.
                    ShowDialogFragment((byte) 0,
                            null, message, getString(R.string.confirm), null);
                }
            } else {
                ShowDialogFragment((byte) 0, null,
                        getString(R.string.webservicenorespond),
                        getString(R.string.confirm), null);
            }
        } catch (Exception e) {
            // Showing the dialog can itself fail; the inner catch keeps that from escaping run(),
            // so the cleanup below is always reached.
            try {
                ShowDialogFragment((byte) 0, null,
                        getString(R.string.webservicenorespond),
                        getString(R.string.confirm), null);
            } catch (Exception ex) {
                // the page has been left: no one to tell
            }
        }

        // Locks the fragment, as onClick does, so a click cannot swap myhand or mythread in the
        // middle of the cleanup. quit() is called from the thread's own run(), so the current
        // run() returns before the looper stops.
        synchronized (this) {
            if (myhand != null) {
                myhand.removeCallbacks(this);
                myhand = null;
            }

            if (mythread != null) {
                mythread.quit();
                mythread = null;
            }
        }
    }

    /**
     * Only the update button starts a load; retry and any other view fall to the default and do
     * nothing. A pending run() from the old handler is removed before the new handler posts, so
     * repeated clicks do not stack loads.
     */
    @Override
    public synchronized void onClick(View v) {
        switch (v.getId()) {
            case R.id.opdprogress_friend_update:

                if (mythread == null) {
                    mythread = new HandlerThread("friend_progress");
                    mythread.start();
                }
                if (myhand == null) {
                    myhand = new Handler(mythread.getLooper());
                    myhand.post(this);
                } else {
                    myhand.removeCallbacks(this);

                    myhand = new Handler(mythread.getLooper());
                    myhand.post(this);
                }
                break;
            default:
                break;

        }
    }

    /**
     * For the message dialog (code 0), the positive button also drops any queued run() and quits
     * the thread; a run() already executing continues, and its own cleanup then finds both fields
     * already null.
     */
    @Override
    public void onDialogFragmentClick(int requestcode, int whichButton,
                                      String selectResult) {
        switch (requestcode) {
            case 0:
                if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                    if (myhand != null) {
                        myhand.removeCallbacks(this);
                        myhand = null;
                    }

                    if (mythread != null) {
                        mythread.quit();
                        mythread = null;
                    }
                }
                break;
        }
    }

    /**
     * The tag is "MessageDialogFragment" plus the code; this class only passes code 0, so only
     * plain message dialogs appear, each tagged "MessageDialogFragment0".
     */
    public void ShowDialogFragment(byte requestcode, String title,
                                   String message, String positive, String negative) {
        if (CheckDialogIsDismiss("MessageDialogFragment" + requestcode)) {
            FragmentManager manager = getFragmentManager();
            MessageDialogFragment mdf = null;
            switch (requestcode) {
                case 0:
                    mdf = MessageDialogFragment.newMessageDialog(title,
                            message, positive, negative);
                    break;
                case 3:
                    mdf = MessageDialogFragment.newProgressDialog(title,
                            message);
                    break;
            }
            if (mdf != null) {
                mdf.setOnDialogFragmentListener(this);
                mdf.show(manager, "MessageDialogFragment" + requestcode);
            }
        }
    }

    /**
     * True when no fragment with the tag is in the activity's fragment manager; a dialog already
     * showing is not shown again.
     */
    private boolean CheckDialogIsDismiss(String Tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(Tag);
        return (fragment == null) ? true : false;
    }

    /**
     * A missing dialog is ignored; getActivity() must be non-null here, so this needs the fragment
     * to be attached.
     */
    private void DismissAlertDialogFragment(String Tag) {
        DialogFragment dm = (DialogFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag(Tag);
        if (dm != null) {
            dm.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myinflater = inflater;
        View view = myinflater.inflate(R.layout.frag_opdprogress_friend,
                container, false);
        return view;
    }

    /**
     * Same release as the end of run(), for a thread still alive when the fragment is destroyed; a
     * run() already executing continues and checks isVisible() before touching views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myhand != null) {
            myhand.removeCallbacks(this);
            myhand = null;
        }
        if (mythread != null) {
            mythread.quit();
            mythread = null;
        }
    }

}
