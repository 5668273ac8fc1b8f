/*
 * Shows app info such as the version name and two tappable entries, each opening a link from
 * string resources in a web fragment stacked over this one. The entries are wired in
 * onActivityCreated, after the activity layout holding them exists. A click adds the web fragment,
 * hides this fragment by the tag Fragment0 and pushes both steps on the back stack, so a back pop
 * reverses them. The canclick flag blocks further clicks until this fragment is shown again.
 * Message and progress dialogs are shown through the fragment manager under per-id tags.
 */
package app.SPH.org.About;

import android.content.pm.PackageInfo;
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
import android.widget.TextView;

import app.SPH.org.Guide.Frag_WebFrame;
import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;

public class Frag_About extends Fragment implements View.OnClickListener, OnDialogFragmentListener {
	
	LayoutInflater myinflater;
	HandlerThread mythread;
	Handler myhand;
	FragmentActivity activity;
	boolean canclick = true;
	Bundle data;
	String cidt,regking;
	
	Database database;
	
	public static Frag_About newInstance() {
		return new Frag_About();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
		database = new Database(activity);
		
		// Views are looked up through the activity, so this needs the layout attached; any failure
		// here, including a missing package entry, is printed and the rest of the block is
		// skipped.
		try {
			((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.aboutsystem));
			(activity.findViewById(R.id.act_baseframe_wordlogo)).setVisibility(View.GONE);
			
			
			(activity.findViewById(R.id.frag_about_cidt)).setOnClickListener(this);
			(activity.findViewById(R.id.frag_about_regking)).setOnClickListener(this);

			cidt =getString(R.string.link_cidt);
			regking =getString(R.string.link_regking);
			
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			String version = pInfo.versionName;
			((TextView) activity.findViewById(R.id.frag_about_version)).setText(version);
			int verCode = pInfo.versionCode;

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (canclick) {
			// Cleared before the transaction so a quick second tap cannot stack another web
			// fragment; onHiddenChanged sets it again.
			canclick = false;
			
			FragmentManager fm = activity.getSupportFragmentManager();
			data = new Bundle();
			
			switch(v.getId()){
			case R.id.frag_about_cidt:
				data.putString("URL", cidt);
				break;
			case R.id.frag_about_regking:
				data.putString("URL", regking);
				
				break;
			}
			Frag_WebFrame fragment = Frag_WebFrame.newInstance(data);
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.act_baseframe_frame, fragment, "WebFrame");
			// Hiding rather than replacing keeps this fragment's views, and popping the WebFrame
			// entry undoes both the add and the hide.
			ft.hide(fm.findFragmentByTag("Fragment0"));
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack("WebFrame");
			ft.commit();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming visible again, for example after the back pop, re-enables clicks.
		if (!hidden) {
			canclick = true;
		}
	}
	
	//Dialog Fragment
	public void ShowDialogFragment(byte id, String title, String message, String ok, String cancel) {
		// Tags are MessageDialogFragment plus the id, e.g. MessageDialogFragment3 for the progress
		// dialog, so a dialog of that id that is already attached is not shown twice; ids other
		// than 0 and 3 create nothing.
		if (CheckDialogIsDismiss("MessageDialogFragment" + id)) {
			FragmentManager fm = getFragmentManager();
			MessageDialogFragment newFragment = null;
			
			switch (id) {
			case 0:
				newFragment = MessageDialogFragment.newMessageDialog(title, message, ok, cancel);
				break;
			case 3:
				newFragment = MessageDialogFragment.newProgressDialog(title, message);
				break;
			}
			
			if (newFragment != null) {
				newFragment.setOnDialogFragmentListener(this);
				newFragment.show(fm, "MessageDialogFragment" + id);
			}
		}
	}
	
	private boolean CheckDialogIsDismiss(String id) {
		if (getActivity().getSupportFragmentManager().findFragmentByTag(id) == null) {
			return true;
		} else {
			return false;
		}
	}
	
	private void DismissAlertDialogFragment(String id) {
		DialogFragment alertDialogFragment = null;
		
		alertDialogFragment = ((DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(id));
		if (alertDialogFragment != null) {
			alertDialogFragment.dismiss();
		}
	}
	
	@Override
	public void onDialogFragmentClick(int id, int button, String tag) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		myinflater = inflater;

		return myinflater.inflate(R.layout.frag_about, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
