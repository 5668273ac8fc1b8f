/*
 * Shows a precautions text with two bold and two orange character ranges, sets the shared title
 * bar, and closes by popping the back stack when confirm is tapped. The department name passed to
 * newInstance is kept so that onDestroy can put it back as the title once this screen goes away.
 */
package app.SPH.org.Registered;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Frag_Precautions extends Fragment implements View.OnClickListener {

	String deptname = "";

	public static Frag_Precautions newInstance(String deptname) {
		Frag_Precautions mfragment = new Frag_Precautions();
		Bundle bundle = new Bundle();
		bundle.putString("DeptName", deptname);
		mfragment.setArguments(bundle);
		return mfragment;
	}

	FragmentActivity activity;
	LayoutInflater myinflater;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		deptname = getArguments().getString("DeptName");
		// set bold and orange text ranges to textview
		// determine color
		SpannableString str = new SpannableString(
				getString(R.string.regprecautions_description));
		int start, end, color;
		// Spans use fixed character offsets with exclusive ends, so they depend on the exact
		// wording of regprecautions_description; if an end passes the text's length, setSpan
		// throws IndexOutOfBoundsException.
		start = 7;
		end = 16;
		str.setSpan(new StyleSpan(Typeface.BOLD), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		start = 17;
		end = 28;
		// One color is read once and used for both colored ranges.
		color = getResources().getColor(R.color.Orange);
		str.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		start = 38;
		end = 41;
		str.setSpan(new StyleSpan(Typeface.BOLD), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		start = 42;
		end = 56;
		str.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// set to textview
		((TextView) activity.findViewById(R.id.frag_precautions_text))
				.setText(str);
		// set title
		((TextView) activity.findViewById(R.id.act_2buttonframe_title))
				.setText(getString(R.string.precautions));
		// set onclick
		((Button) activity.findViewById(R.id.frag_precautions_confirm))
				.setOnClickListener(this);
		((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton))
				.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// Popping the back stack removes this fragment, which leads to onDestroy restoring the
		// title.
		activity.getSupportFragmentManager().popBackStack();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.myinflater = inflater;
		return this.myinflater.inflate(R.layout.frag_regprecautions,
				container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TextView) activity.findViewById(R.id.act_2buttonframe_title))
				.setText(deptname);
	}
}
