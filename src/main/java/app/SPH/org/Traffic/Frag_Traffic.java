/*
 * Shows a menu of four buttons. Three of them open a web page fragment for a link read from string
 * resources and rename the shared title; the fourth passes the hospital address to a
 * map-directions helper. A page is added over the frame while the menu fragment, found by tag
 * "Fragment0", is hidden, and the change is put on the back stack so the activity's previous
 * button can undo it. When the menu becomes visible again, onHiddenChanged restores its title and
 * re-enables clicks. Dialog helpers show, look up and dismiss message or progress dialogs by a tag
 * built from the dialog type.
 */
package app.SPH.org.Traffic;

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
import app.SPH.org.Utility.SystemService;

public class Frag_Traffic extends Fragment implements View.OnClickListener, OnDialogFragmentListener
{
    //sys
    LayoutInflater myinflater;
    Handler myhand;
    HandlerThread mythread;
    FragmentActivity activity;
    Bundle data;
    Database database;
    //data
    String map;
    String table;
    String time;
    String google;
    /**
     * Blocks double taps. It is cleared on each click and set again when this fragment is shown
     * again in onHiddenChanged, or at once after the map button, which pushes no page.
     */
    boolean canclick=true;

    public static Frag_Traffic newInstance()
    {
        Frag_Traffic frag = new Frag_Traffic();
        return frag;
    }

    /**
     * The buttons are looked up through the activity, which finds them because by this callback
     * the view returned from onCreateView is attached to the activity's frame.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        database = new Database(activity);
        TextView title = (TextView)activity.findViewById(R.id.act_baseframe_title);
        title.setText(getString(R.string.traffic));
        Button map = (Button) activity.findViewById(R.id.frag_traffic_map);
        map.setOnClickListener(this);
        Button table = (Button) activity.findViewById(R.id.frag_traffic_table);
        table.setOnClickListener(this);
        Button time = (Button) activity.findViewById(R.id.frag_traffic_time);
        time.setOnClickListener(this);
        Button googlemap = (Button) activity.findViewById(R.id.frag_traffic_google);
        googlemap.setOnClickListener(this);
        this.map = getString(R.string.link_trafficmap);
        this.table = getString(R.string.link_traffictable);
        this.time = getString(R.string.link_trafficguide);
        this.google = getString(R.string.hospital_address);
    }

    @Override
    public void onClick(View v)
    {
        // Only the first tap is handled until canclick is set true again, so a quick second tap
        // cannot push two pages.
        if(canclick)
        {
            canclick = false;
            // A fresh bundle each click carries the "URL" for the page to open.
            data = new Bundle();
            String nexttitle;
            switch (v.getId())
            {
                case R.id.frag_traffic_map:
                    data.putString("URL", map);
                    nexttitle = getString(R.string.trafficmap);
                    TextView title1 = (TextView)activity.findViewById(R.id.act_baseframe_title);
                    title1.setText(nexttitle);
                    break;
                case R.id.frag_traffic_table:
                    data.putString("URL", table);
                    nexttitle = getString(R.string.traffictable);
                    TextView title2 = (TextView)activity.findViewById(R.id.act_baseframe_title);
                    title2.setText(nexttitle);
                    break;
                case R.id.frag_traffic_time:
                    data.putString("URL", time);
                    nexttitle = getString(R.string.trafficguide);
                    TextView title3 = (TextView)activity.findViewById(R.id.act_baseframe_title);
                    title3.setText(nexttitle);
                    break;
                // The map case pushes no page, so it re-enables clicks at once and returns before
                // the transaction below.
                case R.id.frag_traffic_google:
                    SystemService.openGoogleMapDirection(activity, google);
                    canclick = true;
                    return;
            }
            // Reached by the three page buttons, each having stored its own link under "URL".
            Frag_WebFrame frame = Frag_WebFrame.newInstance(data);
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.add(R.id.act_baseframe_frame, frame, "WebFrame");
            Fragment frag = fm.findFragmentByTag("Fragment0");
            // Hiding rather than replacing keeps the menu alive, so popping this entry shows it
            // again and triggers onHiddenChanged(false).
            trans.hide(frag);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The back stack entry is what Act_Traffic's previous button pops.
            trans.addToBackStack("WebFrame");
            trans.commit();
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        //顯示該Fragment
        if(!hidden)
        {
            // Showing the menu again also makes the word logo visible and resets the title and
            // click guard.
            getActivity().findViewById(R.id.act_baseframe_wordlogo).setVisibility(View.VISIBLE);
            canclick = true;
            TextView title = (TextView)activity.findViewById(R.id.act_baseframe_title);
            title.setText(getString(R.string.traffic));
        }
    }

    /**
     * Only types 0 (message) and 3 (progress) build a dialog; any other type shows nothing. The
     * tag includes the type, so at most one dialog per type is shown at a time.
     */
    public void ShowDialogFragment(byte DialogType, String title, String message, String positiveButton, String negativeButton)
    {
        //判斷是否已有相同的Fragment
        if(CheckDialogIsDismiss("MessageDialogFragment" + DialogType))
        {
            MessageDialogFragment dialogFragment = null;
            FragmentManager fragmentManager = getFragmentManager();
            switch (DialogType)
            {
                case 0:
                    dialogFragment = MessageDialogFragment.newMessageDialog(title, message, positiveButton, negativeButton);
                    break;
                case 3:
                    dialogFragment = MessageDialogFragment.newProgressDialog(title, message);
                    break;
            }
            if(dialogFragment != null)
            {
                dialogFragment.setOnDialogFragmentListener(this);
                dialogFragment.show(fragmentManager, "MessageDialogFragment" + DialogType);
            }
        }
    }

    /**
     * Returns true when no fragment with the given tag exists, meaning a new dialog may be shown.
     */
    private boolean CheckDialogIsDismiss(String FragmentTag)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment dialog = fragmentManager.findFragmentByTag(FragmentTag);
        return dialog == null;
    }

    private void DismissAlertDialogFragment(String Fragment)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The cast assumes any fragment under this tag is a DialogFragment; nothing happens if
        // none is found.
        DialogFragment dialog = (DialogFragment)fragmentManager.findFragmentByTag(Fragment);
        if(dialog != null)
            dialog.dismiss();
    }

    /**
     * Dialog button clicks take no action here.
     */
    @Override
    public void onDialogFragmentClick(int DialogCode, int which, String Fragment) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        myinflater = inflater;
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        final View view = myinflater.inflate(R.layout.frag_traffic, container, false);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
