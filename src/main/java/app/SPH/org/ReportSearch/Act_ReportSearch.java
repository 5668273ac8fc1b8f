/*
 * Hosts the report-search screen inside the shared base-frame layout. onCreate sets the back
 * button and title, and on first creation places a Frag_ReportSearch in the frame under the tag
 * "Fragment0", which that fragment later looks up to hide itself. The back button pops one
 * back-stack entry and restores the title. When the stack is empty, or the fragment manager
 * throws, it finishes the activity instead.
 */
package app.SPH.org.ReportSearch;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_ReportSearch extends
        FragmentActivity  implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_baseframe);
		Button button = (Button) findViewById(R.id.act_baseframe_previous);
		button.setText(R.string.previous);
		button.setOnClickListener(this);
		TextView title = ((TextView) findViewById(R.id.act_baseframe_title));
		title.setText(R.string.reportsearch);
		// After a configuration change the fragment manager restores the fragments and the back
		// stack itself.
		if (savedInstanceState == null) {
			Frag_ReportSearch frag_ReportSearch = Frag_ReportSearch.newInstance();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.act_baseframe_frame, frag_ReportSearch, "Fragment0");
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
		}
	}
	@Override
	public void onClick(View v) {
		try{
			// A count above zero means a pushed page such as a web frame is showing. Popping it
			// uncovers the search fragment, so the title is reset to match.
			if(this.getSupportFragmentManager().getBackStackEntryCount()>0){
				this.getSupportFragmentManager().popBackStack();
				((TextView) this.findViewById(R.id.act_baseframe_title)).setText(R.string.reportsearch);
			}
			else
				this.finish();
		}catch(Exception e){
			// Any failure while navigating back ends the screen rather than leaving the button
			// with no effect.
			this.finish();
		}

	}
}
