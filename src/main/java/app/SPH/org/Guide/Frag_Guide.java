/*
 * Shows a list of guide buttons. Each button opens a link from string resources in a
 * Frag_WebFrame, stacked over the list in the activity's base frame. A click passes the link as a
 * "URL" argument, sets the title bar text, then adds the web page and hides the list (tag
 * "Fragment0") in one back-stacked transaction. The canclick flag blocks further clicks until the
 * list becomes visible again. onHiddenChanged then restores the logo, the title and the flag.
 */
package app.SPH.org.Guide;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;

public class Frag_Guide extends Fragment implements View.OnClickListener{

    public static Frag_Guide newInstance() {
        return new Frag_Guide();
    }

    Database database;
    LayoutInflater myinflater;
    FragmentActivity activity;
    Handler myhand;
    HandlerThread mythread;
    /**
     * Link URLs, filled from string resources in onActivityCreated; onClick reads them, so clicks
     * before that point would pass null.
     */
    String checkin, disease, referral, checkservice, fileapply, serviceLine, patientguide;

    /**
     * Buttons are found through the activity's view tree, which by now contains the frag_guide
     * layout inflated in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        database = new Database(activity);

        // Title
        TextView title = (TextView) activity.findViewById(R.id.act_baseframe_title);
        title.setText(getString(R.string.guide));

        Button checkinbutton = ((Button)activity.findViewById(R.id.frag_guide_checkin));
        checkinbutton.setOnClickListener(this);
        Button diseasebutton = ((Button)activity.findViewById(R.id.frag_guide_disease));
        diseasebutton.setOnClickListener(this);
        Button referralbutton = ((Button)activity.findViewById(R.id.frag_guide_referral));
        referralbutton.setOnClickListener(this);
        Button checkservicebutton = ((Button)activity.findViewById(R.id.frag_guide_checkserviec));
        checkservicebutton.setOnClickListener(this);
        Button fileapplybutton = ((Button)activity.findViewById(R.id.frag_guide_fileapply));
        fileapplybutton.setOnClickListener(this);
        Button guidebutton = ((Button)activity.findViewById(R.id.frag_patientguide));
        guidebutton.setOnClickListener(this);
        Button servicelBtn = ((Button)activity.findViewById(R.id.frag_service_line));
        servicelBtn.setOnClickListener(this);

        checkin = getString(R.string.link_checkin);
        disease = getString(R.string.link_disease);
        referral = getString(R.string.link_referral);
        checkservice = getString(R.string.link_checkservice);
        fileapply = getString(R.string.link_fileapply);
        patientguide = getString(R.string.link_patientguide);
        serviceLine = getString(R.string.link_serviceLine);
    }

    // To prevent from clicking more than one time
    private boolean canclick = true;
    /**
     * A fresh bundle per click becomes the new page's arguments, so earlier pages keep their own.
     */
    Bundle data;

    @Override
    public void onClick(View v) {
        if(canclick) {
            canclick = false;
            Frag_WebFrame frag_webframe;
            FragmentManager fm;
            FragmentTransaction ft;
            data = new Bundle();
            // Each case pairs one resource link with one title. For example, the referral button
            // passes the referral link and shows the referral title.
            switch (v.getId()) {
                case R.id.frag_guide_checkin:
                    data.putString("URL", checkin);
                    TextView title = (TextView) activity.findViewById(R.id.act_baseframe_title);
                    title.setText(getString(R.string.reg_checkin));
                    break;
                case R.id.frag_guide_disease:
                    data.putString("URL" , disease);
                    title = (TextView) activity.findViewById(R.id.act_baseframe_title);
                    title.setText(getString(R.string.disease_refer));
                    break;
                case R.id.frag_guide_referral:
                    data.putString("URL" , referral);
                    title = (TextView) activity.findViewById(R.id.act_baseframe_title);
                    title.setText(getString(R.string.referral));
                    break;
                case R.id.frag_guide_checkserviec:
                    data.putString("URL" , checkservice);
                    title = (TextView) activity.findViewById(R.id.act_baseframe_title);
                    title.setText(getString(R.string.check_service));
                    break;
                case R.id.frag_guide_fileapply:
                    data.putString("URL" , fileapply);
                    title = (TextView) activity.findViewById(R.id.act_baseframe_title);
                    title.setText(getString(R.string.file_apply));
                    break;
                case R.id.frag_patientguide:
                    data.putString("URL" , patientguide);
                    title = (TextView) activity.findViewById(R.id.act_baseframe_title);
                    title.setText(getString(R.string.patientguide));
                    break;
                case R.id.frag_service_line:
                    data.putString("URL" , serviceLine);
                    title = (TextView) activity.findViewById(R.id.act_baseframe_title);
                    title.setText(getString(R.string.service_line));
                    break;
            }
            frag_webframe = Frag_WebFrame.newInstance(data);
            fm = activity.getSupportFragmentManager();
            ft = fm.beginTransaction();
            // add, not replace, keeps this list alive but hidden, so popping the entry reveals it
            // and fires onHiddenChanged(false).
            ft.add(R.id.act_baseframe_frame, frag_webframe, "WebFrame");
            // "Fragment0" is the tag Act_Guide gave this list when installing it.
            ft.hide(fm.findFragmentByTag("Fragment0"));
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Back-stacking lets Act_Guide's previous button undo this transaction.
            ft.addToBackStack("WebFrame");
            ft.commit();
        }
    }

    /**
     * Runs when the list is shown again after a pop. It re-shows the logo that Frag_WebFrame
     * hides, resets the title and re-enables clicks.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            getActivity().findViewById(R.id.act_baseframe_wordlogo).setVisibility(View.VISIBLE);
            TextView title = (TextView) activity.findViewById(R.id.act_baseframe_title);
            title.setText(getString(R.string.guide));
            canclick = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myinflater = inflater;
        return myinflater.inflate(R.layout.frag_guide, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
