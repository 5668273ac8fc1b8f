/*
 * Runs an outpatient progress lookup screen. Two bottom buttons switch the fragment tagged
 * "opdprogress" between a saved-friend list and a department list. Tapping a department pushes a
 * department detail fragment onto the back stack. Tapping a friend posts WS10 on a background
 * HandlerThread, which calls a web service, turns the JSON rows into string arrays and pushes a
 * friend detail fragment. The fields data, myhand and mythread are shared by the click handlers,
 * WS10, the dialog callback and onDestroy; the mode buttons, the dialog callback, onDestroy and
 * WS10's catch quit the thread and clear both, so the next friend tap builds them again.
 */
package app.SPH.org.OPDProgress;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Registered.Frag_DeptList;
import app.SPH.org.Setting.Frag_FriendList;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.TimeUtility;
import app.SPH.org.Utility.WebServiceSPH;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements all four listener types so that this activity receives the button clicks, friend row
 * taps, department child taps and dialog button presses itself.
 */
public class Act_OPDProgress extends FragmentActivity implements View.OnClickListener , ExpandableListView.OnChildClickListener ,
AdapterView.OnItemClickListener, OnDialogFragmentListener{

	/**
	 * Used only as values of the mode field.
	 */
	public static int SELECT_DEPT = 1;
	public static int SELECT_FRIEND = 0;

	/**
	 * Used here only to read the "friends" table once in onCreate.
	 */
	Database mdatabase;
	
	// current selection mode (SELECT_FRIEND or SELECT_DEPT)
	int mode;

	/**
	 * Both are read once in onCreate and sent as the first two WS10 parameters.
	 */
	String language;
	String hos_id;

	/**
	 * Tag of the last tapped row: a department row holds [id, name]; a friend row holds the name
	 * at 1, "type/number" at 2 and the birthday at 3.
	 */
	String[] data;

	/**
	 * Worker handler and thread for WS10; null means not yet created or already torn down.
	 */
	Handler myhand;
	HandlerThread mythread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_2button_frame);

		mdatabase = new Database(this);

		Button BT = (Button) findViewById(R.id.act_2buttonframe_previous);
		BT.setText(R.string.previous);
		BT.setOnClickListener(this);
		
		TextView topbar = (TextView) findViewById(R.id.act_2buttonframe_title);
		topbar.setText(R.string.opdprogress);
		
		language = Database.getLanguage(this);
		hos_id = Database.getHospital_ID(this);

		// A null or empty friends table starts in department mode; any row starts in friend mode.
		String[][] friends = mdatabase.search("friends");
		if ((friends != null) && (friends.length != 0)) {
			mode = SELECT_FRIEND;

			findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.VISIBLE);
			
			Button BT1 = (Button) findViewById(R.id.act_2buttonframe_bottomleft);
			BT1.setText(R.string.selectfriend);
			// The button for the current mode is disabled, drawn pressed and loses its listener,
			// so tapping it cannot rebuild the same list; the other button stays live.
			BT1.setEnabled(false);
			BT1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom_click));
			BT1.setOnClickListener(null);

			Button BT2 = (Button) findViewById(R.id.act_2buttonframe_bottomright);
			BT2.setText(R.string.selectdept);
			BT2.setEnabled(true);
			BT2.setOnClickListener(this);
			BT2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom));

			Frag_FriendList SVFL = Frag_FriendList.newInstance(Frag_FriendList.MODE_OPDPROGRESS);
			SVFL.setOnItemClickListener(this);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The "opdprogress" tag is what the detail screens look up to hide this list.
			transaction.replace(R.id.act_2buttonframe_frame, SVFL, "opdprogress");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();

		} else {
			mode = SELECT_DEPT;

			Button BT1 = (Button) findViewById(R.id.act_2buttonframe_bottomleft);
			BT1.setEnabled(true);
			BT1.setText(R.string.selectfriend);
			BT1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom));
			BT1.setOnClickListener(this);

			Button BT2 = (Button) findViewById(R.id.act_2buttonframe_bottomright);
			BT2.setEnabled(false);
			BT2.setText(R.string.selectdept);
			BT2.setOnClickListener(null);
			BT2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom_click));

			Frag_DeptList SVDL = Frag_DeptList.newInstance(Frag_DeptList.MODE_OPDPROGRESS);
			SVDL.setOnChildClickListener(this);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.act_2buttonframe_frame, SVDL, "opdprogress");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	@Override
	public void onClick(View v) {
		// Clears a queued lookup and quits the worker before switching lists; removeCallbacks only
		// drops a lookup that has not yet started.
		try{
			if(myhand!= null){
				myhand.removeCallbacks(WS10);
				myhand = null;
			}
			
			if(mythread != null){
				mythread.quit();
				mythread = null;
			}
		}catch(Exception ex){
			myhand = null;
			mythread = null;
		}
		
		switch (v.getId()) {
		case R.id.act_2buttonframe_bottomleft:
			Frag_FriendList SVFL = Frag_FriendList.newInstance(Frag_FriendList.MODE_OPDPROGRESS);
			SVFL.setOnItemClickListener(this);
			FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
			transaction2.replace(R.id.act_2buttonframe_frame, SVFL, "opdprogress");
			transaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction2.commit();

			mode = SELECT_FRIEND;
			
			Button BT_XY = (Button) findViewById(R.id.act_2buttonframe_bottomleft);
			BT_XY.setEnabled(false);
			BT_XY.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom_click));
			BT_XY.setOnClickListener(null);
			
			Button BT_XZ = (Button) findViewById(R.id.act_2buttonframe_bottomright);
			BT_XZ.setEnabled(true);
			BT_XZ.setOnClickListener(this);
			BT_XZ.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom));
			
			break;
		case R.id.act_2buttonframe_bottomright:
			Frag_DeptList SVDL = Frag_DeptList.newInstance(Frag_DeptList.MODE_OPDPROGRESS);
			SVDL.setOnChildClickListener(this);
			FragmentTransaction transaction3 = getSupportFragmentManager().beginTransaction();
			transaction3.replace(R.id.act_2buttonframe_frame, SVDL, "opdprogress");
			transaction3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction3.commit();

			mode = SELECT_DEPT;
			
			Button BT_YX = (Button) findViewById(R.id.act_2buttonframe_bottomleft);
			BT_YX.setEnabled(true);
			BT_YX.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom));
			BT_YX.setOnClickListener(this);
			
			Button BT_YZ = (Button) findViewById(R.id.act_2buttonframe_bottomright);
			BT_YZ.setEnabled(false);
			BT_YZ.setOnClickListener(null);
			BT_YZ.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bottom_click));
			
			break;
		case R.id.act_2buttonframe_previous:
			try{
				// Back stack entries come only from the detail fragments added in onChildClick and
				// WS10; popping one shows the list again, and the title, changed to the department
				// or friend name, is reset.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getSupportFragmentManager().popBackStack();
					
					TextView topbar2 = (TextView) findViewById(R.id.act_2buttonframe_title);
					topbar2.setText(R.string.opdprogress);

				}else{
					finish();
				}
			}catch(Exception ex){
				finish();
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
		data = (String[])view.getTag();
		
		// The thread is created lazily and reused by later taps until something quits it.
		if(mythread == null){
			mythread = new HandlerThread("webservice");
			mythread.start();
		}
		
		// After a successful lookup myhand is null but mythread lives on, so a new Handler is
		// bound to the existing looper.
		if(myhand == null){
			myhand = new Handler(mythread.getLooper());
		}
		
		// Each tap posts one WS10; taps during a running lookup queue behind it on the same
		// looper.
		myhand.post(WS10);
	}

	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Department rows are tagged [deptID, deptName].
		data = (String[])v.getTag();
		final String deptID = data[0];
		final String deptName = data[1];

		TextView topbar = (TextView) findViewById(R.id.act_2buttonframe_title);
		topbar.setText(deptName);
		
		Bundle bundle = new Bundle();
		bundle.putString("Dept_ID", deptID);
		bundle.putString("Dept_Name", deptName);
		Frag_OPDProgress_Dept FOD = Frag_OPDProgress_Dept.newInstance(bundle);
		FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
		// The detail is added rather than replacing the list, and the list is hidden, so popping
		// the back stack shows the list as it was.
		transaction2.add(R.id.act_2buttonframe_frame, FOD, "Frag_OPDProgress_Friend");
		transaction2.hide(getSupportFragmentManager().findFragmentByTag("opdprogress"));
		transaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction2.addToBackStack("Frag_OPDProgress_Friend");
		transaction2.commit();
		
		// Returning false reports the click as not consumed.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try{
			// Same teardown as onClick so no queued lookup runs after the activity is gone.
			if(myhand!= null){
				myhand.removeCallbacks(WS10);
				myhand = null;
			}
			
			if(mythread != null){
				mythread.quit();
				mythread = null;
			}
		}catch(Exception ex){
			myhand = null;
			mythread = null;
		}
	}
	
	/**
	 * Performs one friend lookup on the worker thread: builds the request from data, parses the
	 * reply, and either shows the friend detail or a dialog.
	 */
	Runnable WS10 = new Runnable() {
		
		@Override
		public void run() {
			// The tapped row is read once: a tap during the call below changes the field, not this lookup.
			final String[] data = Act_OPDProgress.this.data;
			try {
				String friendname = data[1];
				
				String idstring = data[2]; // type/id No
				// The text before "/" is the type; with "1/123456" the number becomes pat and
				// idnum stays empty, while "2/A123" sets idnum and leaves pat empty.
				String type = idstring.split("/")[0];
				String idnum = "";
				String pat = "";
				if(type.equals("1")){
					idnum = "";
					pat = data[2].split("/")[1];
				}else{
					idnum = data[2].split("/")[1];
					pat = "";
				}
				
				String birthday = data[3];

			
				String WS10URL = getString(R.string.ws10);

				String[] WS10PARAM_NAME = { "hospitalID", "language",
						"patNumber", "idNumber", "idType",
						"birthday" };
				// Values pair by position with WS10PARAM_NAME, so both arrays must keep the same
				// order; the birthday is reformatted by TimeUtility.BirthdayNoSlash.
				String[] WS10PARAM = { hos_id, language,
						pat, idnum, type, 
						TimeUtility.BirthdayNoSlash(birthday)};

				String WS10data = WebServiceSPH.getWebServiceData(Act_OPDProgress.this, WS10URL, 
						WS10PARAM_NAME, WS10PARAM, 40000);

				if (WS10data != null && WS10data.length() > 0) {

					// Keeps the text between the first "=" and the last ";", so "x={...};" yields
					// "{...}"; a reply with no ";" throws and ends in the catch's no-response
					// dialog.
					String temp = WS10data.substring(WS10data.indexOf("=") + 1,
							WS10data.lastIndexOf(";"));

					JSONObject gson = new JSONObject(temp);
					String iss = gson.getString("isSuccess");
					String msg = gson.getString("message");
					if (iss.equals("Y")) {
						// Takes everything from the first "["; if there is none, substring(-1)
						// throws and the catch handles it.
						String jsonData = temp.substring(temp.indexOf("["));
						if (jsonData != null && jsonData.length() > 0) {

							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The bottom mode bar is hidden on the UI thread once a
									// successful reply arrives.
									findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.GONE);
								}
							});
							
							JSONArray jsonArray = new JSONArray(jsonData);
							
				    		ArrayList<String[]> list = new ArrayList<String[]>();
				    		// A missing key in any row throws from getString and aborts the whole
				    		// lookup through the catch.
				    		for (int i = 0; i < jsonArray.length(); i++) {

				    			JSONObject jsonobj = jsonArray.getJSONObject(i);

				    			String deptID = jsonobj.getString("deptID");
				    			String deptName = jsonobj.getString("deptName");
				    			String timeID = jsonobj.getString("opdTimeID");
				    			String roomID = jsonobj.getString("roomID");
				    			String roomName = jsonobj.getString("roomName");
				    			String location = jsonobj.getString("roomLocation");
				    			String start = "";
				    			String end = "";
				    			String docID = jsonobj.getString("doctorID");
				    			
				    			String docName = jsonobj.getString("doctorName");
				    			String subDocName = jsonobj.getString("subDoctorName");
				    			String callNO = jsonobj.getString("calledNumber");
				    			String waitCO = jsonobj.getString("waitCount");
				    			String regNO = jsonobj.getString("regNumber");
				    			String regCO = jsonobj.getString("regCount");
				    			String memo = jsonobj.getString("memo");
				    			// Each row becomes 16 strings; start and end are always empty and
				    			// regCO sits before regNO, so readers of "Data" must index by this
				    			// order.
				    			list.add(new String[]{deptID, deptName, timeID, roomID, roomName, location, start, end, docID, docName, subDocName, callNO,  waitCO, regCO, regNO, memo});

				    		}

				    		
							Bundle bundle = new Bundle();
							bundle.putSerializable("Data", list);
							// The tapped friend row travels with the results under "Friend".
							bundle.putStringArray("Friend", data);

							Frag_OPDProgress_Friend FOF = Frag_OPDProgress_Friend.newInstance(bundle);

							FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
							transaction2.add(R.id.act_2buttonframe_frame, FOF, "Frag_OPDProgress_Friend");
							// Same add, hide and back stack pattern as a department tap.
							transaction2.hide(getSupportFragmentManager().findFragmentByTag("opdprogress"));
							transaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							transaction2.addToBackStack("Frag_OPDProgress_Friend");
							transaction2.commit();


							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									TextView topbar = (TextView) findViewById(R.id.act_2buttonframe_title);
									// Sets the title to the friend's name, which the previous
									// button later resets.
									topbar.setText(friendname);
								}
							});
						
							
						} // getDataSuccess
					}else{//getdataSuccess = n
						// When isSuccess is not "Y", the server's message is shown in a type 0
						// message dialog.
						ShowDialogFragment((byte)0, null, msg, getString(R.string.confirm), null);
					}
				}else{//WSdataNULL
					ShowDialogFragment((byte)0, null, getString(R.string.webservicenorespond), getString(R.string.confirm), null);
				}
				
				// Only the handler is cleared here; the thread keeps running for reuse by the next
				// tap.
				synchronized (Act_OPDProgress.this) {
					myhand = null;
				}
			} catch (Exception e) {
				// Any parse or network exception ends the lookup with the no-response dialog. It also
				// quits the thread, so the next click starts a fresh one.
				try {
					synchronized (Act_OPDProgress.this) {
						if (myhand != null) {
							myhand.removeCallbacks(WS10);
							myhand = null;
						}

						if (mythread != null) {
							mythread.quit();
							mythread = null;
						}
					}
					ShowDialogFragment((byte)0, null, getString(R.string.webservicenorespond), getString(R.string.confirm), null);
				} catch (Exception ex) {
					myhand = null;
					mythread = null;
				}
			}
			
			// Runs on every path, dismissing any dialog tagged "MessageDialogFragment4".
			DismissMessageDialogFragment("MessageDialogFragment4");
		}
	};

	@Override
	public void onDialogFragmentClick(int type, int whichbutton, String tag) {
		if(myhand != null){
			myhand.removeCallbacks(WS10);
			myhand = null;
		}
		
		if(mythread != null){
			mythread.quit();
			mythread = null;
		}
		
		DismissMessageDialogFragment("MessageDialogFragment4");
		
	}
	
	/**
	 * Shows at most one dialog per type: the tag is "MessageDialogFragment" plus the type, and if
	 * a fragment with that tag exists, nothing happens. Type 3 builds a progress dialog, type 0 a
	 * message dialog, and any other type shows nothing.
	 */
	private void ShowDialogFragment(byte type, String title, String detail, String confirm, String cancel){
		if(CheckDialogIsDismiss("MessageDialogFragment"+type)){
			FragmentManager fragmentManager = getSupportFragmentManager();
			
			MessageDialogFragment newFragment = null;
			switch (type) {
			case 3:
				newFragment = MessageDialogFragment.newProgressDialog(title, detail);
				break;
			case 0:
				newFragment = MessageDialogFragment.newMessageDialog(title, detail, confirm, cancel);
				break;
			default:
				break;
			}
			
			if(newFragment != null){
				// set listener
				newFragment.setOnDialogFragmentListener(this);
				newFragment.show(fragmentManager, "MessageDialogFragment"+type);
			}
		}
	}

	/**
	 * Type 1 opens a date picker; the month passed in is decremented for the picker, so 5 becomes
	 * 4.
	 */
	private void ShowDialogFragment(byte type, int year, int month, int day){
		if(CheckDialogIsDismiss("MessageDialogFragment"+type)){
			FragmentManager fragmentManager = getSupportFragmentManager();
			DateDialogFragment newFragment = null;
			switch (type) {
			case 1:
				
				newFragment = DateDialogFragment.newDatePickerDialog(year, month-1, day);
				break;
			default:
				break;
			}
			if(newFragment != null){
				// set listener
				newFragment.setOnDialogFragmentListener(this);
				newFragment.show(fragmentManager, "MessageDialogFragment"+type);
			}
		}
	}
	
	/**
	 * True when no fragment with this tag is attached.
	 */
	private boolean CheckDialogIsDismiss(String name){
		return (getSupportFragmentManager().findFragmentByTag(name) == null ? true : false);
	}
	
	/**
	 * Does nothing when no fragment carries the tag.
	 */
	private void DismissMessageDialogFragment(String tag){
		DialogFragment df = ((DialogFragment)getSupportFragmentManager().findFragmentByTag(tag));
		if(df != null){
			df.dismiss();
		}
	}
}
