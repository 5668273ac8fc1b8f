/*
 * Shows one department's outpatient progress list for a single clinic session, fetched from a web
 * service on a background HandlerThread. onActivityCreated reads the department from the
 * arguments, wires the session and retry buttons, picks a session from the current hour and queues
 * the first load. Each accepted click changes opdtime, updates the toggles and queues another load
 * on the same thread. run() turns the reply into 15-column string rows and hands them to the
 * adapter on the UI thread, or swaps in the no-data view on any failure. The canclick flag turns
 * clicks away until run() ends, and onDestroy stops the handler and thread.
 */
package app.SPH.org.OPDProgress;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.WebServiceSPH;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_OPDProgress_Dept extends Fragment
        implements Runnable, View.OnClickListener, OnDialogFragmentListener {
    // 懸掛區
    private boolean canclick = true;
    // 承接區
    FragmentActivity activity;
    LayoutInflater myinflater;
    /**
     * Handler on mythread's looper through which run() is posted; run() nulls it after a
     * successful load, and onClick otherwise replaces it with a new one.
     */
    Handler myhand;
    /**
     * Background thread whose looper executes run(); started at most once while non-null and kept
     * until onDestroy quits it.
     */
    HandlerThread mythread;
    /**
     * opdtime is the session code sent as opdTimeID, a string from "0" to "3", and also the value
     * parsed and passed to setTimeButton.
     */
    String language, hos_id, opdtime;
    Bundle bundle;
    Database database;

    /**
     * Rows of the latest load, each a 15-element String array in the column order built in run();
     * a new list is created at the start of every run.
     */
    ArrayList<String[]> alldata;

    // 元件區
    ListView listview;
    OPDProgress_Dept_Adapter adapter;

    // 本頁相關變數
    String deptid, deptname;

    /**
     * The bundle becomes the fragment's arguments; onActivityCreated reads "Dept_ID" and
     * "Dept_Name" from it.
     */
    public static Frag_OPDProgress_Dept newInstance(Bundle bundle) {
        Frag_OPDProgress_Dept frag_dept_progress = new Frag_OPDProgress_Dept();
        frag_dept_progress.setArguments(bundle);
        return frag_dept_progress;
    }

    /**
     * Each time the fragment is shown again the host activity's title text is set back to the
     * progress title; nothing happens on hide.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((TextView) activity.findViewById(R.id.act_2buttonframe_title))
                    .setText(R.string.opdprogress);
        }
    }

    /**
     * Views are found through the activity rather than the fragment's root, so the layout inflated
     * in onCreateView must already be attached to the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        database = new Database(activity);
        language = Database.getLanguage(activity);
        hos_id = Database.getHospital_ID(activity);

        // getArguments() is null if the fragment was created without newInstance, and the next
        // line would then throw.
        bundle = getArguments();
        deptid = bundle.getString("Dept_ID");
        deptname = bundle.getString("Dept_Name");

        listview = (ListView) activity
                .findViewById(R.id.opdprogress_dept_listview);
        adapter = new OPDProgress_Dept_Adapter(this);
        listview.setAdapter(adapter);
        // Rows are display-only: no item click or long-click handling.
        listview.setOnItemClickListener(null);
        listview.setOnItemLongClickListener(null);

        activity.findViewById(R.id.opdprogress_dept_dawn)
                .setOnClickListener(this);
        activity.findViewById(R.id.opdprogress_dept_morning).setOnClickListener(
                this);
        activity.findViewById(R.id.opdprogress_dept_afternoon)
                .setOnClickListener(this);
        activity.findViewById(R.id.opdprogress_dept_night)
                .setOnClickListener(this);
        // The retry id matches no case in onClick's switch, so it simply reloads with the current
        // opdtime.
        activity.findViewById(R.id.opdprogress_dept_retry)
                .setOnClickListener(this);



        // Default session from the clock: hours 0-12 give "1", 13-17 give "2", 18-23 give "3". At
        // 14:05, nowhour is 14, not above 17 but above 12, so "2". "0" is never chosen here, only
        // by the dawn button.
        Date currenttime = new Date();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat hour = new SimpleDateFormat("HH");
        String nowtime = time.format(currenttime);
        int nowhour = Integer.parseInt(hour.format(currenttime));
        opdtime = "1";

        if(nowhour > 17)
            opdtime = "3";
        else if(nowhour > 12)
            opdtime = "2";

        setTimeButton(Integer.parseInt(opdtime));
        ((TextView) activity.findViewById(R.id.opdprogress_dept_timetext))
                .setText(nowtime);



        // Both guards keep a repeated onActivityCreated from starting a second thread or queuing a
        // second load while the handler is still set.
        if (mythread == null) {
            mythread = new HandlerThread("dept_progress");
            mythread.start();
        }
        if (myhand == null) {
            myhand = new Handler(mythread.getLooper());
            myhand.post(this);
        }
    }

    // 設定時段按鈕
    public void setTimeButton(int period){
        // For periods 1 to 3 the selected toggle is checked and disabled so it cannot be pressed
        // again, and the other two are unchecked and enabled; the dawn button itself is never
        // touched here. Any code outside -1 to 3 changes nothing.
        switch(period){
            // Only enabling happens here; the checked state of all three toggles is left as it
            // was.
            case -1: // 丟個int code -1(NULL)進來就會秀全部
                activity.findViewById(R.id.opdprogress_dept_morning)
                        .setEnabled(true);
                activity.findViewById(R.id.opdprogress_dept_afternoon)
                        .setEnabled(true);
                activity.findViewById(R.id.opdprogress_dept_night)
                        .setEnabled(true);
                break;
            // With code 0 all three toggles end enabled and unchecked, so none marks the current
            // session.
            case 0: // 丟個int code 0進來就會秀全部
                activity.findViewById(R.id.opdprogress_dept_morning)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_morning))
                        .setChecked(false);
                activity.findViewById(R.id.opdprogress_dept_afternoon)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_afternoon))
                        .setChecked(false);
                activity.findViewById(R.id.opdprogress_dept_night)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_night))
                        .setChecked(false);
                break;
            case 1: // 丟個int code 1進來就會秀上午
                activity.findViewById(R.id.opdprogress_dept_morning)
                        .setEnabled(false);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_morning))
                        .setChecked(true);
                activity.findViewById(R.id.opdprogress_dept_afternoon)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_afternoon))
                        .setChecked(false);
                activity.findViewById(R.id.opdprogress_dept_night)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_night))
                        .setChecked(false);
                break;
            case 2: // 丟個int code 2進來就會秀下午
                activity.findViewById(R.id.opdprogress_dept_morning)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_morning))
                        .setChecked(false);
                activity.findViewById(R.id.opdprogress_dept_afternoon)
                        .setEnabled(false);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_afternoon))
                        .setChecked(true);
                activity.findViewById(R.id.opdprogress_dept_night)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_night))
                        .setChecked(false);
                break;
            case 3: // 丟個int code 3進來就會秀晚上
                activity.findViewById(R.id.opdprogress_dept_morning)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_morning))
                        .setChecked(false);
                activity.findViewById(R.id.opdprogress_dept_afternoon)
                        .setEnabled(true);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_afternoon))
                        .setChecked(false);
                activity.findViewById(R.id.opdprogress_dept_night)
                        .setEnabled(false);
                ((ToggleButton) activity.findViewById(R.id.opdprogress_dept_night))
                        .setChecked(true);
                break;
            default:
                break;
        }

    }

    /**
     * Runs on mythread. It opens the loading dialog, calls ws09 with hospital, language,
     * department and session, cuts the JSON out of the reply, checks isSuccess, parses the rows
     * and posts the UI update. Every failure is thrown into the catch so the no-data view appears;
     * dismissing the dialog and resetting canclick follow the try/catch on both paths.
     */
    @Override
    public void run() {
        try {
            // Progress dialog tagged "MessageDialogFragment3"; ShowDialogFragment skips it if a
            // fragment with that tag already exists.
            ShowDialogFragment((byte) 3, null,
                    getString(R.string.loading), null, null);

            String method = getString(R.string.ws09);
            // A fresh list each time, so the list an earlier run handed to the adapter is not
            // modified from this thread.
            alldata = new ArrayList<>();
            // Names and values are paired by index, so both arrays must keep the same order.
            String[] paratype = {"hospitalID", "language", "deptID", "opdTimeID"};
            String[] paravalue = {hos_id, language, deptid, opdtime};

            // A null or empty result is treated as no response.
            String result = WebServiceSPH.getWebServiceDataNoLoadingBar(activity,
                    method, paratype, paravalue, 30000);

            if (result != null && result.length() > 0) {
                // 先擷取字串含有字眼result=以後，去掉result=以及最後一個;
                result = result.substring(result.indexOf("=") + 1,
                        result.lastIndexOf(";"));

                // The cut text must be a JSON object with isSuccess and message; if either key is
                // missing getString throws, and a reply with no ";" makes the substring above
                // throw, both landing in the catch.
                JSONObject resultobj = new JSONObject(result);
                String success = resultobj.getString("isSuccess");
                String message = resultobj.getString("message");

                if (success.equals("Y")) {
                    // Everything from the first "[" onward is parsed as the row array, so the rows
                    // must be the reply's first array; with no "[", indexOf gives -1 and substring
                    // throws into the catch.
                    result = result.substring(result.indexOf("["));

                    if (result != null || result != "") {

                        JSONArray jsonarray = new JSONArray(result);
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject data = jsonarray.getJSONObject(i);

                            // Fifteen columns by position: 0-5 department, session and room
                            // fields, 6 and 7 always empty, 8-10 doctor fields, 11-13
                            // calledNumber, waitCount and regCount, 14 memo. A missing key makes
                            // getString throw and fails the whole load.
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
                                    data.getString("memo")};
                            alldata.add(estadata);
                        }

                        // The new list is handed to the adapter on the UI thread, together with its
                        // notifyDataSetChanged call.
                        final ArrayList<String[]> rows = alldata;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the fragment is hidden or detached, the UI and the adapter are
                                // left alone.
                                if (isVisible()) {
                                    adapter.setItem(rows);
                                    Date currenttime = new Date();
                                    SimpleDateFormat time = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    String nowtime = time.format(currenttime);
                                    ((TextView) activity
                                            .findViewById(R.id.opdprogress_dept_timetext))
                                            .setText(nowtime);
                                    // Success reverses the swap the catch makes after an earlier
                                    // failure: the list is shown and the no-data view hidden.
                                    activity.findViewById(R.id.opdprogress_dept_nodata).setVisibility(View.GONE);
                                    activity.findViewById(R.id.opdprogress_dept_listview).setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }
                    // Clearing myhand makes the next click build a new Handler; after a failure it
                    // stays set, and onClick then removes its callbacks and replaces it.
                    myhand = null;
                    DismissAlertDialogFragment("MessageDialogFragment3");
                } else {
                    // For any isSuccess other than "Y", the server's message is shown in a confirm
                    // dialog tagged "MessageDialogFragment0", and the throw sends control to the
                    // catch so the list gives way to the no-data view.
                    ShowDialogFragment((byte) 0, null, message,
                            getString(R.string.confirm), null);
                    throw new Exception(message);
                }
            } else {
                // A null or empty reply takes the same path with the no-response text.
                ShowDialogFragment((byte) 0, null,
                        getString(R.string.webservicenorespond),
                        getString(R.string.confirm), null);
                throw new Exception(getString(R.string.webservicenorespond));
            }
        } catch (Exception e) {
            // Any failure stamps the time and swaps the list for the no-data view, unless the
            // page has been left meanwhile.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isVisible()) return;
                    Date currenttime = new Date();
                    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String nowtime = time.format(currenttime);
                    ((TextView) activity.findViewById(R.id.opdprogress_dept_timetext))
                            .setText(nowtime);
                    activity.findViewById(R.id.opdprogress_dept_nodata).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.opdprogress_dept_listview).setVisibility(View.GONE);
                }
            });
        }
        // Reached after both success and failure, so the loading dialog is closed either way.
        DismissAlertDialogFragment("MessageDialogFragment3");

        // Re-enables onClick; this is written from the worker thread once the load has finished or
        // failed.
        canclick = true;
    }

    /**
     * Ignored while canclick is false, from an accepted click until its run() ends; clicks during
     * the first load from onActivityCreated are still accepted. The four session buttons change
     * opdtime before the reload, and removeCallbacks only drops a run() still waiting in the
     * queue, not one already running.
     */
    @Override
    public void onClick(View v) {
        if (canclick) {
            canclick = false;
            switch (v.getId()) {
                case R.id.opdprogress_dept_dawn: // 可用setTimeButton(0);代替
                    opdtime = "0";
                    setTimeButton(Integer.parseInt(opdtime));
                    break;
                case R.id.opdprogress_dept_morning: // 可用setTimeButton(1);代替
                    opdtime = "1";
                    setTimeButton(Integer.parseInt(opdtime));
                    break;
                case R.id.opdprogress_dept_afternoon: // 可用setTimeButton(2);代替
                    opdtime = "2";
                    setTimeButton(Integer.parseInt(opdtime));
                    break;
                case R.id.opdprogress_dept_night: // 可用setTimeButton(3);代替
                    opdtime = "3";
                    setTimeButton(Integer.parseInt(opdtime));
                    break;
            }
            // The thread is recreated only when null, which happens only after onDestroy.
            if (mythread == null) {
                mythread = new HandlerThread("dept_progress");
                mythread.start();
            }
            if (myhand == null) {
                myhand = new Handler(mythread.getLooper());
                myhand.post(this);
            } else {
                // Drops a run() still queued through the old handler before a new handler on the
                // same looper posts one, so queued loads do not pile up.
                myhand.removeCallbacks(this);

                myhand = new Handler(mythread.getLooper());
                myhand.post(this);
            }
        }
    }

    /**
     * No dialog button triggers any action on this page.
     */
    @Override
    public void onDialogFragmentClick(int requestcode, int whichButton,
                                      String selectResult) {
    }

    /**
     * The tag is "MessageDialogFragment" plus the code, e.g. 3 gives "MessageDialogFragment3", the
     * tag run() dismisses. Only code 0 (message) and code 3 (progress) build a dialog; other codes
     * show nothing.
     */
    public void ShowDialogFragment(byte requestcode, String title, String message,
                                   String positive, String negative) {
        if (CheckDialogIsDismiss("MessageDialogFragment" + requestcode)) {
            FragmentManager manager = getFragmentManager();
            MessageDialogFragment mdf = null;
            switch (requestcode) {
                case 0:
                    mdf = MessageDialogFragment.newMessageDialog(title, message,
                            positive, negative);
                    break;
                case 3:
                    mdf = MessageDialogFragment.newProgressDialog(title, message);
                    break;
            }

            if (mdf != null) {
                mdf.setOnDialogFragmentListener(this);
                mdf.show(manager, "MessageDialogFragment" + requestcode);
            }
        }
    }

    /**
     * True when the activity's fragment manager holds no fragment with this tag, which keeps the
     * same dialog from being shown twice.
     */
    private boolean CheckDialogIsDismiss(String Tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(Tag);
        return (fragment == null) ? true : false;
    }

    /**
     * A missing dialog is ignored; the cast requires that whatever fragment holds the tag is a
     * DialogFragment.
     */
    private void DismissAlertDialogFragment(String Tag) {
        DialogFragment dm = (DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(Tag);
        if (dm != null) {
            dm.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflated without attaching; onActivityCreated later finds the views through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myinflater = inflater;
        View view = myinflater.inflate(R.layout.frag_opdprogress_dept,
                container, false);
        return view;
    }

    /**
     * Removes queued run() posts and stops the looper; a run() already executing continues, and
     * its UI posts check isVisible() before touching views.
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
