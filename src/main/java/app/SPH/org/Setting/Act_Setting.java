/*
 * Hosts the settings screen in a frame with a back button, a title button and two bottom buttons.
 * On first creation onCreate places Frag_Setting in the frame under the tag "Fragment0", then
 * shows only the back button. setButtonset is public so hosted fragments can relabel or hide any
 * of the four buttons. Back pops one entry, or finishes the activity when the stack is empty or
 * navigation throws.
 */
package app.SPH.org.Setting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_Setting extends
        FragmentActivity  implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_2button_frame);
		Button previousButton = (Button) findViewById(R.id.act_2buttonframe_previous);
		previousButton.setOnClickListener(this);
		TextView title = ((TextView) findViewById(R.id.act_2buttonframe_title));
		title.setText(R.string.settings);
		// After a configuration change the fragment manager restores the fragments and the back
		// stack itself.
		if (savedInstanceState == null) {
			Frag_Setting frag_Setting = Frag_Setting.newInstance();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.act_2buttonframe_frame, frag_Setting, "Fragment0");
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
		}
		// This call sits outside the savedInstanceState check, so a re-created activity also
		// resets to only the back button, whatever a hosted fragment had set before.
		setButtonset(getString(R.string.previous),null,null,null);
	}
	@Override
	public void onClick(View v) {
		try{
			if(this.getSupportFragmentManager().getBackStackEntryCount()>0){
				this.getSupportFragmentManager().popBackStack();
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped. For example, a count of 1 means the stack is about to empty and
                // Frag_Setting will show again, so its title is restored. With deeper stacks the
                // title is left unchanged.
                if(this.getSupportFragmentManager().getBackStackEntryCount()==1)
                    ((TextView) this.findViewById(R.id.act_2buttonframe_title)).setText(R.string.settings);

			}
			else
				this.finish();
		}catch(Exception e){
			this.finish();
		}

	}

    /**
     * Sets the texts of the frame buttons; a null text hides that button.
     * The bottom bar is hidden when both bottom buttons are null.
     */
    public void setButtonset(String leftbtn,String middlebtn,String lowerleftbtn,String lowerrightbtn){
        // A null text uses GONE rather than INVISIBLE, so a hidden button takes no space and the
        // others close up.
        if(leftbtn!=null){
            ((Button) findViewById(R.id.act_2buttonframe_previous)).setText(leftbtn);
            ((Button) findViewById(R.id.act_2buttonframe_previous)).setVisibility(View.VISIBLE);
        }else findViewById(R.id.act_2buttonframe_previous).setVisibility(View.GONE);

        if(middlebtn!=null){
            ((Button) findViewById(R.id.act_2buttonframe_titlebutton)).setText(middlebtn);
            ((Button) findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.VISIBLE);
        }else findViewById(R.id.act_2buttonframe_titlebutton).setVisibility(View.GONE);

        if(lowerleftbtn!=null){
            ((Button) findViewById(R.id.act_2buttonframe_bottomleft)).setText(lowerleftbtn);
            ((Button) findViewById(R.id.act_2buttonframe_bottomleft)).setVisibility(View.VISIBLE);
        }else findViewById(R.id.act_2buttonframe_bottomleft).setVisibility(View.GONE);

        if(lowerrightbtn!=null){
            ((Button) findViewById(R.id.act_2buttonframe_bottomright)).setText(lowerrightbtn);
            ((Button) findViewById(R.id.act_2buttonframe_bottomright)).setVisibility(View.VISIBLE);
        }else findViewById(R.id.act_2buttonframe_bottomright).setVisibility(View.GONE);

        // The bottom bar is shown as soon as either bottom text is non-null. For example,
        // setButtonset(text, null, null, null) from onCreate hides both bottom buttons and the bar
        // that contains them.
        if(lowerrightbtn==null&&lowerleftbtn==null)
            findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.GONE);
        else
            findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.VISIBLE);
    }
}
