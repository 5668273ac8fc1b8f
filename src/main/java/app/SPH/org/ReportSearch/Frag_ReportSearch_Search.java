/*
 * Collects an ID number and a check code. Pressing send starts a HandlerThread named "search" and
 * posts this fragment's own run() to it. run() reads both fields and posts a toast on the UI
 * thread when either is empty; otherwise it only logs. It then removes its handler and quits the
 * thread, so the next press builds fresh ones. onDestroy performs the same teardown for a thread
 * that is still alive. The dialog helpers show a message or progress dialog under a per-type tag
 * and skip the request if a dialog with that tag already exists.
 */
package app.SPH.org.ReportSearch;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;

/**
 * The fragment is its own Runnable, so the task posted to the worker handler is this instance's
 * run().
 */
public class Frag_ReportSearch_Search extends Fragment implements View.OnClickListener,Runnable, OnDialogFragmentListener{
    LayoutInflater myinflater;
    FragmentActivity activity;
    Database mdatabase;
    Bundle data;
    HandlerThread mythread;
    Handler myhand;
    String checkcode;
    String idnumber;

    public static Frag_ReportSearch_Search newInstance() {
        return new Frag_ReportSearch_Search();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity=getActivity();
        mdatabase = new Database(activity);
        ((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.searchreport));
        ((Button) activity.findViewById(R.id.reportsearch_search_sent)).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myinflater = inflater;
        return myinflater.inflate(R.layout.frag_reportsearch_search, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacks drops a run() that is still queued, and quit stops the looper so the
        // worker thread can end. Both fields are nulled so no later call reuses them.
        if(myhand!=null){
            myhand.removeCallbacks(this);
            myhand=null;
        }
        if (mythread!=null) {
            mythread.quit();
            mythread=null;
        }
    }

    @Override
    public synchronized void run() {
        idnumber=((EditText) activity.findViewById(R.id.reportsearch_search_idnumber)).getText().toString();
        checkcode=((EditText) activity.findViewById(R.id.reportsearch_search_checkcode)).getText().toString();
        if(idnumber.length()==0 || checkcode.length()==0)
            // Shown through the UI thread: this worker's looper is quit below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, getString(R.string.noinputdata), Toast.LENGTH_SHORT).show();
                }
            });
        else
            Log.d("Frag_ReportSearch_Search","idnumber and checkcode entered");
        // Clearing both fields here is what lets the next send press create a new thread and post
        // again.
        if(myhand!=null){
            myhand.removeCallbacks(this);
            myhand=null;
        }
        if (mythread!=null) {
            mythread.quit();
            mythread=null;
        }
    }
    @Override
    public synchronized void onClick(View v) {
        if(v.getId()==R.id.reportsearch_search_sent){
            // The thread is created only when none exists. The myhand check then blocks a second
            // post: a press made before run() nulls myhand posts nothing.
            if(mythread==null){
                mythread = new HandlerThread("search");
                mythread.start();
            }
            if(myhand==null){
                myhand = new Handler(mythread.getLooper());
                myhand.post(this);
            }
        }
    }
    /**
     * Type 0 builds a message dialog with two button labels, and type 3 a progress dialog that
     * uses only the title and message. Any other type shows nothing.
     */
    public void ShowDialogFragment(byte type,String title,String message,String strleft,String strright){
        if(!CheckDialogIsDismiss("MessageDialogFragment"+type)) return;
        FragmentManager fragmentManager=this.getFragmentManager();
        MessageDialogFragment fragment=null;
        switch (type) {
            case 0:
                fragment=MessageDialogFragment.newMessageDialog(title, message,strleft, strright);
                break;

            case 3:
                fragment=MessageDialogFragment.newProgressDialog(title, message);
                break;
            default:
                break;
        }
        if(fragment!=null){
            fragment.setOnDialogFragmentListener(this);
            fragment.show(fragmentManager, "MessageDialogFragment"+type);
        }
    }

    /**
     * DialogFragment、Callback
     */
    @Override
    public void onDialogFragmentClick(int type, int button,String object) {
    }

    /**
     * Returns true when no fragment is registered under the tag, which means a new dialog may be
     * shown.
     */
    private boolean CheckDialogIsDismiss(String tag){
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
            return false;
        else
            return true;
    }
    private void DismissAlertDialogFragment(String tag){
        // The cast assumes that whatever is registered under this tag is a DialogFragment.
        DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
    }
}
