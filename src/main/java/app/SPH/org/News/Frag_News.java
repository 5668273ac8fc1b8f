/*
 * Shows a menu of two buttons, each opening a web page in a Frag_WebFrame stacked over this
 * fragment. onActivityCreated wires the buttons and reads the two link strings; onClick builds a
 * Bundle with key "URL", sets the header title, adds the web frame tagged "WebFrame" while hiding
 * the fragment tagged "Fragment0", and records that on the back stack. A flag blocks further
 * clicks from then until onHiddenChanged reports this fragment shown again, which happens when the
 * back stack is popped and also restores the logo and title. Helper methods show at most one
 * MessageDialogFragment per type tag and route its clicks back here.
 */
package app.SPH.org.News;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.Guide.Frag_WebFrame;
import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;

public class Frag_News extends Fragment implements View.OnClickListener, OnDialogFragmentListener {

    public static Frag_News newInstance() {
        Frag_News newFragment = new Frag_News();
        return newFragment;
    }

    LayoutInflater myinflater;
    Bundle data;
    FragmentActivity activity;
    HandlerThread mythread;
    Handler myhand;
    Database database;
    /**
     * Hold the two page URLs read from string resources in onActivityCreated.
     */
    String news, behavior;
    /**
     * False from the click that opens a page until this fragment is shown again, so a double tap
     * cannot stack two pages.
     */
    boolean canclick = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater myinflater, ViewGroup myGroup, Bundle myInstance) {
        this.myinflater = myinflater;
        return this.myinflater.inflate(R.layout.frag_news, myGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ** init 資料 **
        activity = getActivity();
        database = new Database(activity);

        // ** set ui **
        ((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.news));

        // set 按鈕
        Button news = (Button) activity.findViewById(R.id.frag_news_news);
        news.setOnClickListener(this);
        Button behavior = (Button) activity.findViewById(R.id.frag_news_behavior);
        behavior.setOnClickListener(this);

        // ** set links **
        this.news = getString(R.string.link_news);
        // The this prefix is required because local Button variables with the same names hide
        // these fields in this method.
        this.behavior = getString(R.string.link_behavior);
    }

    @Override
    public void onClick(View v) {
        if (canclick) {
            // Cleared before the transaction so a second click arriving before the commit runs is
            // ignored.
            canclick = false;
            data = new Bundle();
            // Only the two buttons wired in onActivityCreated use this listener, so one of these
            // cases always fills "URL".
            switch (v.getId()) {
                case R.id.frag_news_news :
                    data.putString("URL", news);
                    ((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.news));
                    break;
                case R.id.frag_news_behavior:
                    data.putString("URL", behavior);
                    ((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.behavior));
                    break;
            }
            // 換頁碼
            Frag_WebFrame newFragment = Frag_WebFrame.newInstance(data);
            FragmentManager frag_manager = activity.getSupportFragmentManager();
            FragmentTransaction frag_transaction = frag_manager.beginTransaction();
            // add keeps this fragment alive under the page instead of destroying it, so its state
            // survives the return.
            frag_transaction.add(R.id.act_baseframe_frame, newFragment, "WebFrame");
            // Relies on this fragment carrying the tag "Fragment0", which Act_News assigns when it
            // places it.
            frag_transaction.hide(frag_manager.findFragmentByTag("Fragment0"));
            frag_transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Popping this entry reverses both the add and the hide, which triggers
            // onHiddenChanged(false) here.
            frag_transaction.addToBackStack("WebFrame");
            frag_transaction.commit();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the reveal after a pop matters: it re-enables clicks and puts the word logo and
        // news title back.
        if (!hidden) {
            getActivity().findViewById(R.id.act_baseframe_wordlogo).setVisibility(View.VISIBLE);
            canclick = true;
            // set header text
            ((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.news));
        }
    }



    // ** MessageDialogFragment **
    public void ShowDialogFragment(byte type, String title, String message, String button1_text, String button2_text) {
        // The tag includes the type, e.g. type 3 gives "MessageDialogFragment3", so a dialog of a
        // type already showing is not shown again.
        if (CheckDialogIsDismiss("MessageDialogFragment" + type)) {
            FragmentManager frag_manager = getFragmentManager();
            MessageDialogFragment newFragment = null;
            // Types other than 0 and 3 leave newFragment null, and nothing is shown.
            switch (type) {
                case 0 :
                    newFragment = MessageDialogFragment.newMessageDialog(title, message, button1_text, button2_text);
                    break;
                case 3 :
                    newFragment = MessageDialogFragment.newProgressDialog(title, message);
                    break;
            }
            if (newFragment != null) {
                // Button clicks in the dialog come back through onDialogFragmentClick.
                newFragment.setOnDialogFragmentListener(this);
                newFragment.show(frag_manager, "MessageDialogFragment" + type);
            }
        }
    }

    /**
     * True when no fragment with this tag is in the activity's fragment manager.
     */
    private boolean CheckDialogIsDismiss(String tag) {
        return getActivity().getSupportFragmentManager().findFragmentByTag(tag) == null;
    }

    private void DismissAlertDialogFragment(String tag) {
        // The cast throws ClassCastException if a fragment that is not a DialogFragment holds the
        // tag; a missing tag gives null and nothing happens.
        DialogFragment d = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (d != null) {
            d.dismiss();
        }
    }

    /**
     * Receives the dialog button clicks; its body is empty, so a click only has whatever effect
     * the dialog itself applies.
     */
    @Override
    public void onDialogFragmentClick(int requestCode, int which, String tag) {

    }

}
