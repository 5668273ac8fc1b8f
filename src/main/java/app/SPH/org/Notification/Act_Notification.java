/*
 * Hosts Frag_Notification inside a shared layout with a title, a top button row and a bottom
 * button row. Only the previous button is shown, and the title is the notification text.
 */
package app.SPH.org.Notification;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_Notification extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_2button_frame);
		// Only the previous label is given, so the title button and the whole bottom row are
		// hidden.
		this.setButtonset(getString(R.string.previous), null, null, null);
		((TextView) findViewById(R.id.act_2buttonframe_title)).setText(R.string.notification);
		Frag_Notification f = Frag_Notification.newInstance();
		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		// replace swaps out any fragment already in the frame; the tag is "Fragment0".
		ft.replace(R.id.act_2buttonframe_frame, f, "Fragment" + 0);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	/**
	 * Each non-null label shows its button with that text, and a null label hides it. The bottom
	 * layout is hidden only when both bottom labels are null.
	 */
	public void setButtonset(String PrevButton, String TitleButton,
			String bl, String br) {
		if (PrevButton != null) {
			((Button) this.findViewById(R.id.act_2buttonframe_previous))
					.setText(PrevButton);
			((Button) this.findViewById(R.id.act_2buttonframe_previous))
					.setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.act_2buttonframe_previous).setVisibility(
					View.GONE);
		}

		if (TitleButton != null) {
			((Button) this.findViewById(R.id.act_2buttonframe_titlebutton))
					.setText(TitleButton);
			((Button) this.findViewById(R.id.act_2buttonframe_titlebutton))
					.setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.act_2buttonframe_titlebutton).setVisibility(
					View.GONE);
		}

		if (bl != null) {
			Button blb = ((Button) this
					.findViewById(R.id.act_2buttonframe_bottomleft));
			blb.setText(bl);
			blb.setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.act_2buttonframe_bottomleft).setVisibility(
					View.GONE);
		}

		if (br != null) {
			((Button) this.findViewById(R.id.act_2buttonframe_bottomright))
					.setText(br);
			((Button) this.findViewById(R.id.act_2buttonframe_bottomright))
					.setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.act_2buttonframe_bottomright).setVisibility(
					View.GONE);
		}

		// One bottom label alone is enough to keep the bottom row visible.
		if ((br == null) && (bl == null)) {
			this.findViewById(R.id.act_2buttonframe_bottomlayout)
					.setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.act_2buttonframe_bottomlayout)
					.setVisibility(View.VISIBLE);
		}
	}
}
