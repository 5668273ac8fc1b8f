/*
 * Hosts the about screen in a shared base frame layout: it sets the back button and title, places
 * the about fragment once under tag Fragment0, and turns back clicks into back-stack pops until
 * none remain, then closes.
 */
package app.SPH.org.About;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_About extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_baseframe);
		
		Button btn_previous = (Button) findViewById(R.id.act_baseframe_previous);
		btn_previous.setText(R.string.previous);
		btn_previous.setOnClickListener(this);

		TextView title_textview = (TextView) findViewById(R.id.act_baseframe_title);
		title_textview.setText(R.string.aboutsystem);

		// After a configuration change the fragment manager restores the fragments and the back
		// stack itself.
		if (savedInstanceState == null) {
			Frag_About fragment = Frag_About.newInstance();

			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// The tag Fragment0 is what the about fragment looks up to hide itself when it stacks
			// a web page on top.
			ft.replace(R.id.act_baseframe_frame, fragment, "Fragment0");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// A web page opened from the about fragment sits on the back stack, and popping it
			// shows the hidden about fragment again, so the title is reset; with an empty stack
			// the activity closes.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				TextView title_textview = (TextView) findViewById(R.id.act_baseframe_title);
				title_textview.setText(R.string.aboutsystem);
			} else {
				finish();
			}
		} catch (Exception e) {
			finish();
		}
	}
	
}
