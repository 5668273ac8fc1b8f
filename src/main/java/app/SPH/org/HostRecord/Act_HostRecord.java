/*
 * Hosts one list fragment inside a two-button frame layout, and gives fragments a helper to
 * relabel or hide the frame's header and bottom buttons. onCreate shows only the back button and
 * sets the screen title. It then installs the fragment under the tag "Fragment0", which the
 * fragment later looks up to hide itself when it opens a second screen.
 */
package app.SPH.org.HostRecord;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_HostRecord extends FragmentActivity{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.act_2button_frame);
        // Only the back button shows at first; the fragment replaces this button set each time it
        // resumes.
        setButtonset(getString(R.string.previous),null,null,null);
        ((TextView)findViewById(R.id.act_2buttonframe_title)).setText(R.string.hostrecord);
        Frag_HostRecord myfrag = Frag_HostRecord.newInstance();
        FragmentTransaction  transaction  = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so any fragment already in the frame is removed before this one
        // goes in.
        transaction.replace(R.id.act_2buttonframe_frame, myfrag, "Fragment0");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Each non-null label is written to its button and makes it visible. A null label hides the
     * button with GONE, so it takes no layout space.
     */
    public void setButtonset(String previous,String titlebutton,String bottomleft,String bottomright){

        if(previous!=null){
            ((Button)findViewById(R.id.act_2buttonframe_previous)).setText(previous);
            ((Button)findViewById(R.id.act_2buttonframe_previous)).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.act_2buttonframe_previous).setVisibility(View.GONE);
        }

        if(titlebutton!=null){
            ((Button)findViewById(R.id.act_2buttonframe_titlebutton)).setText(titlebutton);
            ((Button)findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.act_2buttonframe_titlebutton).setVisibility(View.GONE);
        }

        if(bottomleft!=null){
            ((Button)findViewById(R.id.act_2buttonframe_bottomleft)).setText(bottomleft);
            ((Button)findViewById(R.id.act_2buttonframe_bottomleft)).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.act_2buttonframe_bottomleft).setVisibility(View.GONE);
        }

        if(bottomright!=null){
            ((Button)findViewById(R.id.act_2buttonframe_bottomright)).setText(bottomright);
            ((Button)findViewById(R.id.act_2buttonframe_bottomright)).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.act_2buttonframe_bottomright).setVisibility(View.GONE);
        }

        // The bottom bar is hidden only when both bottom labels are null. For example, cancel,
        // save, delete-all, null shows the bar with just the left button.
        if(bottomleft==null && bottomright==null){
            findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.VISIBLE);
        }
    }

}
