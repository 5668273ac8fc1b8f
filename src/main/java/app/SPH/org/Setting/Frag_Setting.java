/*
 * Runs the settings screen. It loads the "sysdata" row whose "no" is "0", or inserts one with
 * defaults, and binds two toggles that write the autosave and autoweak columns back to that row. A
 * delete button asks for confirmation in a message dialog before clearing "patdata". An edit
 * button opens Frag_FriendList in system-setting mode with this fragment as its item listener, so
 * picking a friend opens Frag_EditFriend with that row's fields.
 */
package app.SPH.org.Setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;

public class Frag_Setting extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener,OnDialogFragmentListener{
	
	FragmentActivity activity;
	LayoutInflater myinflater;
	Database mdatabase;
	String hos_id;
	String hos_name;
	String language;
	/**
	 * These three default to "1" and are written as-is when the sysdata row is first created.
	 */
	String weakme = "1";
	String saveme = "1";
	String adcheck = "1";
	String others = "";
	String[][] dbdata;	
	int seek_weak;
	int seek_save;
	int seek_ad;
	/**
	 * Set true again right away after the delete dialog, but for the friend list only when this
	 * fragment is shown again.
	 */
	boolean canclick = true;
	
	static public Frag_Setting newInstance(){
		return new Frag_Setting();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();		
		// A friend list restored after a configuration change gets this listener back.
		Frag_FriendList restored = (Frag_FriendList) activity.getSupportFragmentManager().findFragmentByTag("FriendList");
		if (restored != null)
			restored.setOnItemClickListener(this);
				mdatabase = new Database(activity);
				hos_id = getString(R.string.hos_id);
				hos_name = getString(R.string.hos_name);
				language = Database.getLanguage(activity);
				try {
					// The insert uses the column order no, hos_id, hos_name, language, weakme,
					// saveme, adcheck, others, and the else branch reads indices 1 to 7 in that
					// same order. If an exception is thrown, the resource and default values stay
					// in place.
					dbdata = mdatabase.search("sysdata", new String[]{"no"}, new String[]{"0"});
					if (dbdata == null) {
						mdatabase.insert("sysdata", new String[]{"0",hos_id,hos_name,language,weakme,saveme,adcheck,others});
					} else {
						hos_id = dbdata[0][1];
						hos_name = dbdata[0][2];
						language = dbdata[0][3];
						weakme = dbdata[0][4];
						saveme = dbdata[0][5];
						adcheck = dbdata[0][6];
						others = dbdata[0][7];
					}
				} catch (Exception e) {

				}
				ToggleButton autosave = (ToggleButton) activity.findViewById(R.id.frag_setting_autosave);
				// The listener is attached before setChecked below, so that call writes the loaded
				// value back only if it changes the toggle's state.
				autosave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked ==true){
							saveme = "1";
						}
						else{
							saveme = "0";
						}
						try {
							// Only the row with "no" equal to "0" is updated, and only its
							// "autosave" column.
							mdatabase.update("sysdata",new String[]{"autosave"},new String[]{saveme},new String[]{"no"},new String[]{"0"});
						} catch (Exception e) {

						}
					}
				});
				if (saveme.equals("1")) {
					autosave.setChecked(true);
				} else {
					autosave.setChecked(false);
				}
				ToggleButton autoweak = (ToggleButton) activity.findViewById(R.id.frag_setting_autoweak);
				autoweak.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked ==true){
							weakme = "1";
						}
						else{
							weakme = "0";
						}
						try {
							mdatabase.update("sysdata",new String[]{"autoweak"},new String[]{weakme},new String[]{"no"},new String[]{"0"});
						} catch (Exception e) {

						}
					}
				});
				if (weakme.equals("1")) {
					autoweak.setChecked(true);
				} else {
					autoweak.setChecked(false);
				}
		
		Button deleteall = (Button) activity.findViewById(R.id.frag_setting_deleteall);
		deleteall.setOnClickListener(this);
		Button addfriend = (Button) activity.findViewById(R.id.frag_setting_editfriend);
		addfriend.setOnClickListener(this);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){	
			((Act_Setting)activity).setButtonset(getString(R.string.previous), null, null, null);
			canclick = true;
		}
	}

	@Override
	public void onClick(View act) {
		if (canclick) {
			canclick = false;
			if (act.getId() == R.id.frag_setting_deleteall) {
				// Dialog id 0 and this message string are what onDialogFragmentClick checks to
				// recognise the confirmation.
				ShowDialogFragment((byte)0, getString(R.string.warning), getString(R.string.delete_memo), getString(R.string.confirm), getString(R.string.cancel_btn));
				canclick = true;
			}
			if(act.getId()==R.id.frag_setting_editfriend){
				Frag_FriendList f =Frag_FriendList.newInstance(Frag_FriendList.MODE_SYSTEMSETTING);
				// Without this listener, choosing a friend would only pass through
				// Frag_FriendList's own handling.
				f.setOnItemClickListener(this);
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction fts = fm.beginTransaction();
				fts.add(R.id.act_2buttonframe_frame, f,"FriendList");
				// Hides the fragment tagged "Fragment0" while the friend list is on top; popping
				// the back stack shows it again.
				fts.hide(fm.findFragmentByTag("Fragment0"));
				fts.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fts.addToBackStack("FriendList");
				fts.commit();
			}
			
		}
	}
	
	@Override
	public void onDialogFragmentClick(int id, int which, String msg) {
		// The table is deleted only when both the dialog id and its message match and the positive
		// button was pressed; cancelling does nothing.
		if (id == 0) {
			if (msg.equals(getString(R.string.delete_memo))) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					// Only CMD_FAILED is treated as failure. Any other value counts as success.
					if (mdatabase.delete("patdata")==Database.CMD_FAILED) {
						Toast.makeText(activity, getString(R.string.delete_fail), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity, getString(R.string.delete_complete), Toast.LENGTH_LONG).show();
					}

				}
			}
		}
	}

	/**
	 * The tag "MessageDialogFragment" plus the id makes at most one dialog per id, because nothing
	 * is shown while a fragment with that tag exists. Only ids 0 (message) and 3 (progress)
	 * produce a dialog; any other id shows nothing.
	 */
	public void ShowDialogFragment(byte id, String title, String message, String Possitive_title, String Nagative_title) {
		String fragTag = "MessageDialogFragment" + id;
		MessageDialogFragment newFragment = null;
		if (CheckDialogIsDismiss(fragTag)) {
			FragmentManager fm = getFragmentManager();
			switch (id) {
			case 0:
				newFragment = MessageDialogFragment.newMessageDialog(title, message, Possitive_title, Nagative_title);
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
	
	private boolean CheckDialogIsDismiss(String fragTag) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		return fm.findFragmentByTag(fragTag) == null;
	}

	private void DismissAlertDialogFragment(String fragTag) {
		DialogFragment newFragment;
		FragmentManager fm = getActivity().getSupportFragmentManager();
		newFragment = (DialogFragment) fm.findFragmentByTag(fragTag);
		if (newFragment != null) {
			newFragment.dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myinflater = inflater;
		return myinflater.inflate(R.layout.frag_setting, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View child, int position, long id) {
		// The row comes from the tag that FriendList_Adapter.getView puts on each item view, and
		// it must have at least eight columns. Indices 0 to 7 map, in order, to No, Name, ID,
		// Birthday, Telephone, Cellphone, Address and Memo.
		String[] data = (String [])child.getTag();
		Bundle args = new Bundle();
		args.putString("No",data[0]);
		args.putString("Name",data[1]);
		args.putString("ID",data[2]);
		args.putString("Birthday",data[3]);
		args.putString("Telephone",data[4]);
		args.putString("Cellphone",data[5]);
		args.putString("Address",data[6]);
		args.putString("Memo",data[7]);
		((TextView) activity.findViewById(R.id.act_2buttonframe_title)).setText(R.string.editfriend);
		Frag_EditFriend f = Frag_EditFriend.newInstance(args);
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.act_2buttonframe_frame, f,"EditFriend");		
		// Hiding the list fires its onHiddenChanged(true), and Back later shows it again, which
		// reloads it.
		ft.hide(fm.findFragmentByTag("FriendList"));
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack("EditFriend");
		ft.commit();
		
	}

}
