/*
 * Runs the registration-search form, where the user looks up a patient's registrations by ID type,
 * ID number and birthday, or picks a friend whose details are filled in masked. Tapping send
 * checks the input on the UI thread, then posts the fragment itself to a background HandlerThread.
 * There, run() calls two web services in turn: the first finds the patient, and the second uses
 * that patient's data to fetch registration rows. The rows go into a Bundle and open a
 * Frag_search_list. Errors appear as message dialogs posted to the UI thread, and the canclick
 * flag blocks taps until a path ends or a dialog is answered.
 */
package app.SPH.org.Registered;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.SPH.org.R;
import app.SPH.org.Setting.Frag_FriendList;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.IdentificationCard;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.TimeUtility;
import app.SPH.org.Utility.WebServiceSPH;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_search extends Fragment implements Runnable,AdapterView.OnItemClickListener,OnDialogFragmentListener,View.OnClickListener{
	FragmentManager fragmanager;
	FragmentActivity activity;
	Database mdatabase;
	/**
	 * Spinner position from 0 to 3, not the code the service expects; whatmode converts between
	 * the two.
	 */
	int mymode=0;
	String hos_id,language;
	String[] mode;
	HandlerThread mythread;
	Handler myhand;
	String netis,netmsg;
	/**
	 * When a search is sent, at most one of these is non-empty: a chart-number search fills
	 * patnumber and clears idnumber, and other types do the reverse.
	 */
	String idnumber,patnumber;
	String memo;
	String idtype;
	/**
	 * Kept without slashes once chosen in the date dialog, for example "19800517"; in friend mode
	 * it first holds the friend's birthday as given and loses its slashes when the form is shown.
	 */
	String birthday;
	String name;
	/**
	 * Seed for the date picker; month is 1 to 12 here and made zero-based only when the picker is
	 * built.
	 */
	int year,month,day;
	/**
	 * Friend identifier of the form "type/number", split in onHiddenChanged.
	 */
	String id;
	String isfirst;
	/**
	 * Set by onItemClick and not cleared anywhere in this class, so after a friend is picked every
	 * send skips validation and uses the friend's data.
	 */
	boolean friend_auto=false;
	/**
	 * Cleared at the start of each click and set again by each path's end, by a dialog answer or
	 * by the form being shown again, so double taps do not start two searches.
	 */
	private boolean canclick=true;
	
	public static Frag_search newInstance(){
		Frag_search fragment=new Frag_search();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(R.layout.frag_regsearch, container,false);
	}
	
//for创建完成	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		activity=getActivity();//快取Activity
		mdatabase=new Database(activity);
		hos_id=mdatabase.getHospital_ID();
		language=Database.getLanguage(activity);
		// The order must match both whatmode methods: position 0 is code "2", 1 is "1", 2 is "3"
		// and 3 is "4".
		mode=new String[]{getString(R.string.idmode1),getString(R.string.idmode2),getString(R.string.idmode3),getString(R.string.idmode4)};
		ArrayAdapter<String> spinnerlist1=new ArrayAdapter<String>(getActivity(), R.layout.spinner_id_text,mode);
		spinnerlist1.setDropDownViewResource(R.layout.spinner_id_list);
		
		Spinner mSpinner1 = (Spinner)getView().findViewById(R.id.frag_regsearch_idtype);
		mSpinner1.setAdapter(spinnerlist1);
		
		TextView birth=(TextView) getView().findViewById(R.id.frag_regsearch_birthday);
		birth.setOnClickListener(this);
		
		((TextView)activity.findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.regsearch));
		Button sent=((Button)getView().findViewById(R.id.frag_regsearch_sent));
		sent.setText(R.string.sent);
		sent.setOnClickListener(this);
		Button selectfriend=((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton));
		selectfriend.setVisibility(View.VISIBLE);
		selectfriend.setText(R.string.selectfriend);
		selectfriend.setOnClickListener(this);
		
		// An empty birthday makes send refuse until a date is picked, and the picker first opens
		// on 1960-01-01.
		fragmanager=getActivity().getSupportFragmentManager();
		idnumber="";
		patnumber="";
		birthday="";
		year=1960;
		month=1;
		day=1;
		mSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long rowid) {
				// Clears the number only on a real change, so the spinner's first selection
				// callback for position 0 does not wipe the field.
				if(mymode!=position){
					mymode=position;	
					((EditText)getView().findViewById(R.id.frag_regsearch_idnumber)).setText("");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}	
		});
	}
//for滑開關，判斷顯示資料來源
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The title button belongs to the activity, so it is hidden and unhooked to keep other
		// screens' taps from reaching this form.
		if(hidden){
			((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.GONE);
			((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(null);
		}
		else{
			// A successful search leaves canclick false, so it is reset here when the form is
			// shown again.
			canclick=true;
			((TextView)activity.findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.regsearch));
			Button sent=((Button)getView().findViewById(R.id.frag_regsearch_sent));
			sent.setText(R.string.sent);
			sent.setOnClickListener(this);
			sent.setEnabled(true);
			activity.findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.VISIBLE);
			Button selectfriend=((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton));
			selectfriend.setVisibility(View.VISIBLE);
			selectfriend.setText(R.string.selectfriend);
			selectfriend.setOnClickListener(this);
			
			// Example: id "1/12345678" with birthday "1980/05/17" gives mymode 1, patnumber
			// "12345678", the shown masks "1234oooo" and "1980/oo/oo", and year 1980, month 5, day
			// 17. A malformed value throws and stops the fill silently, leaving the fields partly
			// updated.
			if(friend_auto){
				try{
					String[] splitedid=id.split("/");
					idtype=splitedid[0];
					String hideID=PasswordbyID(splitedid[1]);
					String hidebirth=PasswordbyBirthday(birthday);
					mymode = whatmode(idtype);
					if(idtype.equals("1")){
						idnumber = "";
						patnumber = splitedid[1];
					}
					else{
						idnumber = splitedid[1];
						patnumber = "";
					}
					((Spinner)activity.findViewById(R.id.frag_regsearch_idtype)).setSelection(mymode);
					((Spinner)activity.findViewById(R.id.frag_regsearch_idtype)).setEnabled(false);
					((EditText)activity.findViewById(R.id.frag_regsearch_idnumber)).setText(getString(R.string.autotyping)+hideID);
					((EditText)activity.findViewById(R.id.frag_regsearch_idnumber)).setEnabled(false);
					((EditText)activity.findViewById(R.id.frag_regsearch_birthday)).setText(getString(R.string.autotyping)+hidebirth);
					((EditText)activity.findViewById(R.id.frag_regsearch_birthday)).setEnabled(false);
					birthday=birthday.replace("/", "");
					year=Integer.parseInt(birthday.substring(0,4));
					month=Integer.parseInt(birthday.substring(4,6)); 
					day=Integer.parseInt(birthday.substring(6,8));
				}
				catch(Exception ex){} 
			}	
		}
	}
//for點事件
	@Override
	public void onClick(View v){
		// Each path below must restore canclick, or leave it to a dialog callback, or the form
		// stops taking taps.
		if(!canclick)
			return;
		canclick=false;
		switch(v.getId()){
			case R.id.act_2buttonframe_titlebutton:
				//選擇親友快速帶入資料
				Frag_FriendList friendlist=Frag_FriendList.newInstance(Frag_FriendList.MODE_REGISTERED);
				friendlist.setOnItemClickListener(this);
				FragmentTransaction transaction=activity.getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.act_2buttonframe_frame,friendlist,"FriendList");
				transaction.hide(this);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.addToBackStack("FriendList");
				transaction.commit();
				// Half-second pause on the UI thread before clicks are allowed again, which
				// throttles repeated opening of the friend list.
				SystemClock.sleep(500);
				canclick=true;
				break;
							
			case R.id.frag_regsearch_sent:
				((Button)getView().findViewById(R.id.frag_regsearch_sent)).setEnabled(false);
				if(friend_auto==false){
					idnumber = ((EditText)getView().findViewById(R.id.frag_regsearch_idnumber)).getText().toString();
					idtype = whatmode(mymode);
					patnumber="";
					if(idnumber==null || idnumber.length()<=0){
						Toast.makeText(getActivity(), R.string.noinputdata, Toast.LENGTH_SHORT).show();
						SystemClock.sleep(500);
						canclick=true;
						((Button)getView().findViewById(R.id.frag_regsearch_sent)).setEnabled(true);
						return;
					}
					if(birthday==null || birthday.length()<=0){
						Toast.makeText(getActivity(), R.string.noinputdata, Toast.LENGTH_SHORT).show();
						SystemClock.sleep(500);
						canclick=true;
						((Button)getView().findViewById(R.id.frag_regsearch_sent)).setEnabled(true);
						return;
					}
					// A chart-number search moves the typed value into patnumber so it is sent in
					// the patient-number slot.
					if(idtype.equals("1")){
						patnumber=idnumber;
						idnumber="";
					}
					else if(idtype.equals("2")){
						// Only the national-ID type is checked by IdentificationCard, and it is
						// uppercased only after it passes.
						if(!IdentificationCard.verifyTaiwainID(idnumber)){
							Toast.makeText(getActivity(), R.string.iderror, Toast.LENGTH_SHORT).show();
							SystemClock.sleep(500);
							canclick=true;
							((Button)getView().findViewById(R.id.frag_regsearch_sent)).setEnabled(true);
							return;
						}
						idnumber = idnumber.toUpperCase();
					}
					// The thread is created on the first send and reused for later ones; the
					// handler is bound to its looper so run() executes off the UI thread.
					if(mythread==null){
						mythread=new HandlerThread("search");
						mythread.start();
					}
					if(myhand==null){
						myhand=new Handler(mythread.getLooper());
					}
					myhand.post(this);
				}
				else{
					// Friend mode skips every check and sends the values onHiddenChanged derived
					// from the friend's id and birthday.
					if(mythread==null){
						mythread=new HandlerThread("search");
						mythread.start();
					}
					if(myhand==null){
						myhand=new Handler(mythread.getLooper());
					}
					myhand.post(this);
				}
				break;
					
					
				case R.id.frag_regsearch_birthday:
					// Opens the picker at the current year, month and day; canclick stays false
					// until onDialogFragmentClick handles the choice.
					if(CheckDialogIsDismiss("MessageDialogFragment"))
						ShowDialogFragment((byte)1,year,month,day);
					break;
					
		}
	}
	
	//遮蔽生日與證號以供顯示
		public String PasswordbyBirthday(String str){
			String backstring="";
			backstring=str.substring(0,4)+"/oo/oo";
			return backstring;
		}
		/**
		 * Replaces the last four characters, so "A123456789" becomes "A12345oooo", and a value of
		 * four or fewer characters becomes just "oooo".
		 */
		public String PasswordbyID(String str){
			String backstring="";
			if(str.length()>4)
				backstring=str.substring(0,str.length()-4)+"oooo";
			else
				backstring="oooo";
			return backstring;
		}
	
		//下拉選單位置轉換為證號類別代碼
		public String whatmode(int input){
			String stringbackiput=new String();
			switch(input){
				case 0:	//身分證
					stringbackiput="2";
					break;
				case 1:	//病歷號
					stringbackiput="1";
					break;
				case 2:	//護照
					stringbackiput="3";
					break;
				case 3:	//居留證
					stringbackiput="4";
					break;
			}
			return stringbackiput;
		}
	
		//證號類別代碼轉換為下拉選單位置
		public int whatmode(String input){
			int intbackiput=0;
			switch(Integer.parseInt(input)){
				case 2:	//身分證
					intbackiput=0;
					break;
				case 1:	//病歷號
					intbackiput=1;
					break;
				case 3:	//護照
					intbackiput=2;
					break;
				case 4:	//居留證
					intbackiput=3;
					break;
			}
			return intbackiput;
		}
//for警告視窗點選事件
	@Override
	public void onDialogFragmentClick(int dialogType, int button,String str) {
		DismissMessageDialogFragment("MessageDialogFragment4");
		canclick=true;
		((Button)getView().findViewById(R.id.frag_regsearch_sent)).setEnabled(true);
		switch (dialogType)
		{
			case 0:
				((Button)activity.findViewById(R.id.frag_regsearch_sent)).setEnabled(true);
				break;
			case 1:
				// The chosen date goes through TimeUtility.MsgToBirthday, and after the slashes
				// are removed, characters 0–4, 4–6 and 6–8 are read as year, month and day.
				String birthdaytext=TimeUtility.MsgToBirthday(str,false);
				birthday=birthdaytext.replace("/", "");
				year=Integer.parseInt(birthday.substring(0,4));
				month=Integer.parseInt(birthday.substring(4,6)); 
				day=Integer.parseInt(birthday.substring(6,8)); 
				((TextView)getView().findViewById(R.id.frag_regsearch_birthday)).setText(birthdaytext);
				getActivity().findViewById(R.id.frag_regsearch_sent).requestFocus();
				break;
		}
	}
//for系統終結
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes a queued search and ends the worker looper so no thread outlives the fragment.
		if(myhand!=null)
		{
			myhand.removeCallbacks(this);
			myhand=null;
		}
		if(mythread!=null)
		{
			mythread.quit();
			mythread=null;
		}
	}
	
//for回應主程式的Event
	@Override
	public void run() {
		// Runs on the worker thread: the patient lookup comes first, and its isFirst, patNumber,
		// idNumber and idType feed the registration query.
		netis=null;
		netmsg=null;
		isfirst=null;
		String[] subitem1={"hospitalID", "language", "patNumber", "idNumber", "idType", "birthday"};
		String[] subdata1={hos_id, language, patnumber, idnumber, idtype, birthday};
		String ws11=getString(R.string.ws11);
		try{
			String webS11 = WebServiceSPH.getWebServiceData(activity, ws11, subitem1, subdata1,20000);
			if(webS11==null || webS11.length()<=0)
				throw new Exception("");
									
			// The JSON is cut from between the first "=" and the last ";", so "x={...};" yields
			// "{...}"; if either mark is missing, substring throws and the catch shows the generic
			// error.
			String jsons11=webS11.substring(webS11.indexOf("=")+1,webS11.lastIndexOf(";"));
			JSONObject webdata11=new JSONObject(jsons11);
			String netis11=webdata11.getString("isSuccess");
			String netmsg11=webdata11.getString("message");
			if(netis11.equals("Y"))
			{
				// Parsing starts at the first "[" and takes element 0 as the patient record.
				jsons11=jsons11.substring(jsons11.indexOf("["));
				JSONObject object=new JSONArray(jsons11).getJSONObject(0);
				patnumber=object.getString("patNumber");
				idnumber=object.getString("idNumber"); 
				idtype=object.getString("idType");
				name=object.getString("name");
				isfirst=object.getString("isFirst");
				memo=object.getString("memo");
				
				String[] subitem={"hospitalID", "language", "isFirst", "patNumber", "idNumber", "idType", "birthday"};
				String[] subdata={hos_id, language, isfirst, patnumber, idnumber, idtype, birthday};
				SystemClock.sleep(500);
				String ws07=getString(R.string.ws07);
				String webS07 = WebServiceSPH.getWebServiceData(activity, ws07, subitem, subdata,30000);
		
				if(webS07!=null && webS07.length()>0)
				{
					String jsons07=webS07.substring(webS07.indexOf("=")+1,webS07.lastIndexOf(";"));
					JSONObject webdata07=new JSONObject(jsons07);
					String netistmp=webdata07.getString("isSuccess");
					String netmsgtmp=webdata07.getString("message");

					if(netistmp.equals("Y"))
					{
						List<String[]> eachlist=new ArrayList<String[]>();
						jsons07=jsons07.substring(jsons07.indexOf("["));
						JSONArray array=new JSONArray(jsons07);
						// Each row becomes a String[18] whose positions Frag_search_Adapter reads
						// by index: 1 is the department name, 2 and 3 the date and time, 10 the
						// doctor name and 13 the number, while 0, 2, 3, 4 and 9 are used for the
						// alarm match.
						for(int i=0;i<array.length();i++)
						{
							String[] item=new String[18];
							object=array.getJSONObject(i);
							item[0] = object.getString("deptID");
							item[1] = object.getString("deptName");
							item[2] = object.getString("opdDate");
							item[3] = object.getString("opdTimeID");
							item[4] = object.getString("roomID");
							item[5] = object.getString("roomName");
							item[6] = object.getString("roomLocation");
							item[7] = object.getString("pointID");
							item[8] = object.getString("spointID");
							item[9] = object.getString("doctorID");
							item[10] = object.getString("doctorName");
							item[11] = object.getString("subDoctorID");
							item[12] = object.getString("subDoctorName");
							item[13] = object.getString("regNumber");
							item[14] = object.getString("memo");
							item[15] = object.getString("calledNumber");
							item[16] = object.getString("estiTime");
							item[17] = object.getString("name");
							eachlist.add(item);
						}
							
						Bundle presend=new Bundle();
						presend.putString("isfirst", isfirst);
						presend.putString("patnumber", patnumber);
						presend.putString("idnumber", idnumber);
						presend.putString("idtype", idtype);
						presend.putString("birthday", birthday);
						presend.putString("name", name);
						presend.putParcelableArrayList("Data", (ArrayList) eachlist);
								
						FragmentManager manager=activity.getSupportFragmentManager();
						// The list is added only when nothing is on the back stack, so a search
						// finishing while the friend list is open adds no second screen, and only
						// while this form is still added, so it does not open over the other tab.
						if(isAdded() && manager.getBackStackEntryCount()==0)
						{
							Frag_search_list frag=Frag_search_list.newInstance(presend);
							FragmentTransaction mytransaction=manager.beginTransaction();
							mytransaction.add(R.id.act_2buttonframe_frame,frag,"search_list");
							// Hides the fragment tagged "fragment0", not necessarily this
							// instance.
							mytransaction.hide(manager.findFragmentByTag("fragment0"));
							mytransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							mytransaction.addToBackStack("search_list");
							mytransaction.commitAllowingStateLoss();
						}
							
						// The bottom bar is changed on the UI thread and shown again by
						// onHiddenChanged when the form returns.
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(isAdded())
									activity.findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.GONE);
							}							
						});
					}
					else
					{
						// A service-side failure shows the server's message; taps come back only
						// when the user answers the dialog.
						ShowDialogFragment((byte)0, activity.getString(R.string.error),netmsgtmp, activity.getString(R.string.confirm),null);
					}	
				}
				else
					throw new Exception("");
			}
			else
			{
				ShowDialogFragment((byte)0, activity.getString(R.string.error),netmsg11, activity.getString(R.string.confirm),null);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The error dialog is posted and the send button is re-enabled on the UI thread, since
			// this block runs on the worker thread.
			ShowDialogFragment((byte)0, activity.getString(R.string.error),activity.getString(R.string.webservicenorespond), activity.getString(R.string.confirm),null);
			canclick=true;
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(getView()!=null)
						((Button)getView().findViewById(R.id.frag_regsearch_sent)).setEnabled(true);
				}
			});	
		}	
		DismissMessageDialogFragment("MessageDialogFragment4");
	}
//for顯示警告視窗
	private void ShowDialogFragment(final byte type,final String title,final String message,final String buttonl,final String buttonm)
	{
		// run() calls this on the worker thread, so the dialog is looked up and added on the UI
		// thread; only while this form is still added, and allowing state loss, so a search ending
		// while the app is in the background still leaves its message.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The tag includes the type, so only one dialog of each type exists at a time.
				if(isAdded() && CheckDialogIsDismiss("MessageDialogFragment"+type))
				{
					FragmentManager manager=activity.getSupportFragmentManager();
					MessageDialogFragment mydialog=null;
					// Type 3 builds a progress dialog and type 0 a message with buttons; any other
					// type adds nothing.
					switch(type)
					{
						case 3:
							mydialog=MessageDialogFragment.newProgressDialog(title,message);
							break;
						case 0:
							mydialog=MessageDialogFragment.newMessageDialog(title,message,buttonl,buttonm);
							break;
					}
					if(mydialog!=null)
					{
						mydialog.setOnDialogFragmentListener(Frag_search.this);
						manager.beginTransaction().add(mydialog,"MessageDialogFragment"+type).commitAllowingStateLoss();
					}
				}
			}
		});
	}
	
	/**
	 * Called on the UI thread from onClick, unlike the message version, so it shows the dialog
	 * directly.
	 */
	private void ShowDialogFragment(byte type,int year,int month,int day)
	{
		if(CheckDialogIsDismiss("MessageDialogFragment"+type))
		{
			FragmentManager manager=getActivity().getSupportFragmentManager();
			DateDialogFragment mydialog=null;
			switch(type)
			{						
				case 1:
					// The picker takes a zero-based month, so month 5 becomes 4 here.
					mydialog=DateDialogFragment.newDatePickerDialog(year,month-1,day);
					break;
			}
			if(mydialog!=null)
			{
				mydialog.setOnDialogFragmentListener(this);
				mydialog.show(manager,"MessageDialogFragment"+type);
			}
		}
	}
	
	private boolean CheckDialogIsDismiss(String tag)
	{
		// True when no fragment with this tag is attached to the activity.
		return (activity.getSupportFragmentManager().findFragmentByTag(tag)==null)? true:false;
	}
	
	private void DismissMessageDialogFragment(String tag)
	{
		DialogFragment frag=(DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		if(frag!=null)
			frag.dismiss();
	}
	//選取親友後記錄其資料供自動帶入
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The row tag from the friend list holds the name at 1, the "type/number" id at 2 and the
		// birthday at 3. friend_auto is set before these are read, so a short tag still turns
		// friend mode on, with whatever values were there before.
		String[] info=(String[])view.getTag();
		try{
			friend_auto=true;
			name=info[1];
			this.id=info[2];
			birthday=info[3];
		}
		catch(Exception ex){}
	}
}
