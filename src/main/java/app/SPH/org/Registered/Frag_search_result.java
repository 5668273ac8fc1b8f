/*
 * Shows the details of one clinic registration handed in through the "Data" and "User" arguments,
 * and manages a reminder alarm for it. onActivityCreated fills the screen and reads any saved
 * alarm from the local "alarmdata" table. onClick then saves or removes that alarm, opens a
 * date-time picker or asks to cancel the registration. The date-time picker and the confirmation
 * prompt report back through onDialogFragmentClick. A confirmed cancellation runs on a private
 * HandlerThread: run() calls the web service and, on success only, deletes the local rows and the
 * alarm. The five values deptid, opddate, opdtime, roomid and doctorid identify the registration
 * both in database conditions and in the alarm key.
 */
package app.SPH.org.Registered;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.SPH.org.R;
import app.SPH.org.Utility.AlarmController;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.Table;
import app.SPH.org.Utility.TimeUtility;
import app.SPH.org.Utility.WebServiceSPH;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_search_result extends Fragment
implements OnDialogFragmentListener,Runnable,View.OnClickListener{

	String savecheck="0";
	/**
	 * The arguments must hold a "Data" string array of at least 17 entries, a "User" array of at
	 * least 6 and an int "position", because onActivityCreated reads them without checks.
	 */
	public static Frag_search_result newInstance(Bundle args){
		
		Frag_search_result frag_searchresult=new Frag_search_result();
		frag_searchresult.setArguments(args);
		return frag_searchresult;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_regsearch_resultconfirm, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Bundle args=getArguments();
		activity=getActivity();
		mdatabase=new Database(activity);
		hos_name=mdatabase.getHospital_Name();
		hos_id=mdatabase.getHospital_ID();
		language=Database.getLanguage(activity);
		// The thread and its handler are created only once and reused if this method runs again;
		// onDestroy quits the thread and clears both references.
		if(mythread==null){
			mythread=new HandlerThread("search_result");
			mythread.start();
		}
		if(myhand==null){
			myhand=new Handler(mythread.getLooper());
		}
		// Only indices 0 to 6, 9 to 14 and 16 of the array are read here.
		data=args.getStringArray("Data");
		deptid=data[0];
		deptname=data[1];
		opddate=data[2];
		opdtime=data[3];
		roomid=data[4];
		roomname=data[5];
		roomlocation=data[6];
		doctorid=data[9];
		doctorname=data[10];
		subdoctorid=data[11];
		subdoctorname=data[12];
		regnumber=data[13];
		memo=data[14];
		estitime=data[16];
		String[] user=args.getStringArray("User");
		name=user[0];
		isfirst=user[1];
		patnumber=user[2];
		idnumber=user[3];
		idtype=user[4];
		birthday=user[5];
		position=args.getInt("position");
		// id joins the identity type to either the patient number (type "1") or the identity
		// number; for example type "2" with identity number X gives "2/X".
		if(idtype.equals("1")){
			id=idtype+"/"+patnumber;
		}else{
			id=idtype+"/"+idnumber;
		}
		// opddate is read as eight digits: four for the year, then two for the month and two for
		// the day, with the month kept 1-based.
		year=Integer.parseInt(opddate.substring(0,4));
		month=Integer.parseInt(opddate.substring(4,6));
		day=Integer.parseInt(opddate.substring(6,8));
		// The session code sets the default alarm time to 9:00, 14:00 or 18:30; any other code
		// leaves hour and min unchanged.
		switch (Integer.parseInt(opdtime)){
		default:
			break;
		case 1:
			hour=9;
			min=0;		
			break;
		case 2:
			hour=14;
			min=0;						
			break;
		case 3:
			hour=18;
			min=30;												
			break;
		}
		String date=TimeUtility.turnagoodday(getActivity(), data[2], data[3], true);
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_hospital)).setText(hos_name);
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_date)).setText(date);
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_deptname)).setText(deptname);
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_doctorname)).setText(doctorname);
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_roomname)).setText(roomlocation);
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_memo)).setText(
				(memo!=null && memo.length()>0)? memo:getString(R.string.none));
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_estitime)).setText(
				(estitime!=null && estitime.length()>0)? estitime:getString(R.string.none));
		((TextView)getActivity().findViewById(R.id.regsearch_resultconfirm_regnumber)).setText(regnumber);
		((TextView)getActivity().findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.searchresult));
		// These defaults stand if the lookup below throws, for example when no row matches; the
		// alarm then shows the session start time.
		isweak="0";
		oldset=isweak;
		try{
			String[] select={"isweak","weaktime"};//要再選取的資料
			String[] source=Table.Alarm.getAlarmSettingColumns();//再原始資料中搜尋
			String[] condition={deptid,opddate,opdtime,roomid,doctorid};//搜尋條件			
			String[][] result=mdatabase.search("alarmdata",select,source,condition);
			isweak=result[0][0];
			oldset=result[0][0];
			best_time=result[0][1];
			
			// weaktime is split on spaces, colons and slashes, and its numbers are read in order
			// as year, month, day, hour and minute. More than five parts throws before any field
			// is assigned, so the session-time defaults remain.
			String[] text=best_time.replace(" ","/").replace(":","/").split("/");
			int[] data=new int[5];
			for(int i=0;i<text.length;i++){
				data[i]=Integer.parseInt(text[i]);
			}				
			
			year=data[0];
			month=data[1];
			day=data[2];
			hour=data[3];
			min=data[4];
			
		}catch(Exception e){
			
		}
		// Both texts are rebuilt from the final five fields: best_time for display and dbtime for
		// storage.
		best_time=TimeUtility.TimeToText(activity, year, month, day, hour, min, false);
		dbtime=TimeUtility.TimeToDBTime(year, month, day, hour, min, false);
		((TextView)activity.findViewById(R.id.regsearch_resultconfirm_alarmtime)).setText(best_time);
		ToggleButton swch=(ToggleButton)activity.findViewById(R.id.regsearch_resultconfirm_showname);
		// The save button is flipped only when the new state differs from oldset, and oldset then
		// follows. For example, with "0" stored, switching on enables save and switching back off
		// disables it again.
		swch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TextView text=(TextView)activity.findViewById(R.id.regsearch_resultconfirm_alarmtime);
				if(isChecked){
					isweak="1";
					if(!oldset.equals(isweak)){
						Button savebtn=(Button)activity.findViewById(R.id.regsearch_resultconfirm_complete);
						savebtn.setEnabled(!savebtn.isEnabled());
						oldset="1";
					}
					
					text.setTextColor(Color.BLUE);
					text.setOnClickListener(Frag_search_result.this);
					text.setEnabled(true);				
				}else{
					isweak="0";
					if(!oldset.equals(isweak)){
						Button savebtn=(Button)activity.findViewById(R.id.regsearch_resultconfirm_complete);
						savebtn.setEnabled(!savebtn.isEnabled());
						oldset="0";
					}					
					
					text.setTextColor(Color.GRAY);
					text.setOnClickListener(null);
					text.setEnabled(false);				
				}
			}
		});		
		// The listener is already attached, so setChecked may call it, but oldset equals isweak at
		// this point and the save button is not flipped.
		if(isweak.equals("1")){
			swch.setChecked(true);
			//UI:由原先的設定修改狀態
			TextView text=(TextView)activity.findViewById(R.id.regsearch_resultconfirm_alarmtime);
			text.setTextColor(Color.BLUE);
			text.setOnClickListener(this);
			text.setEnabled(true);				
		}else{
			swch.setChecked(false);
			//UI:設定為未變更狀況
			TextView text=(TextView)activity.findViewById(R.id.regsearch_resultconfirm_alarmtime);
			text.setTextColor(Color.GRAY);
			text.setOnClickListener(null);
			text.setEnabled(false);				
		}		
		
		Button comp=(Button)getActivity().findViewById(R.id.regsearch_resultconfirm_complete);
		comp.setOnClickListener(this);
		// Save starts disabled and becomes usable only through the toggle listener or a confirmed
		// time choice.
		comp.setEnabled(false);
		Button cancel=(Button)getActivity().findViewById(R.id.regsearch_resultconfirm_cancel);
		cancel.setOnClickListener(this);	
	}

	@Override
	public void onClick(View v) {
		// canclick is cleared while a click is handled. The 500 ms pause at the end runs on the
		// calling thread before the flag is set back.
		if(canclick){
			canclick=false;
			switch(v.getId()){			
			default:
				break;
			case R.id.regsearch_resultconfirm_alarmtime:
				//日期時間選擇
				ShowDialogFragment((byte)2,year,month,day,hour,min);
				break;	
			case R.id.regsearch_resultconfirm_complete:
				try{
					//將查詢結果儲存
					if(isweak.equals("1")){
						//將資料寫入或更新資料庫
						String[] condition={deptid,opddate,opdtime,roomid,doctorid};
						String[] column={"isweak","weaktime"};
						String[] basedata={isweak,dbtime};
						String[] source=Table.Alarm.getAlarmSettingColumns();;
						String[][] result=mdatabase.search("alarmdata", column, source, condition);
						// A null result or an empty first cell counts as no saved row, so a full
						// row is inserted; otherwise only isweak and weaktime are updated.
						if(result==null||result[0][0].length()==0){
							//加入新的資料
							Table.Alarm.getAllColumns();
							// insert receives values without column names, so this array is
							// matched to the table's columns by position.
							String[] cal={
									null,
									deptid,
									deptname,
									opddate,
									opdtime,
									estitime,
									roomid,
									roomname,
									roomlocation,
									doctorid,
									doctorname,
									subdoctorname,
									regnumber,
									memo,
									isfirst,
									isweak,
									dbtime,
									name,
									id,
									birthday,
									""
							};
							mdatabase.insert("alarmdata", cal);
						}else{
							//更新
							mdatabase.update("alarmdata", column, basedata, source, condition);
						}
						// The row is read back in full and becomes the "Data" bundle of the alarm.
						// An empty read gives an error dialog and no alarm.
						mdatabase=new Database(getActivity());
						String[][] refresh=mdatabase.search("alarmdata", Table.Alarm.getAllColumns(), source, condition);
						if(refresh!=null){
							//設定鬧鐘
							Calendar calendar=Calendar.getInstance();
							// Calendar months are zero-based, hence month-1. set() with five
							// fields leaves seconds and milliseconds at their current values;
							// AlarmController.setAlarm sets the seconds to zero.
							calendar.set(year, month-1, day, hour, min);
							long date=calendar.getTimeInMillis();
							Bundle args=new Bundle();
							args.putStringArray("Data", refresh[0]);	
							// The key is the five identifying values joined without separators;
							// cancelAlarm later uses the same key.
							AlarmController.setAlarm(getActivity(),args ,deptid+opddate+opdtime+roomid+doctorid,date);
						}else{
							ShowDialogFragment((byte)0,getString(R.string.error),getString(R.string.error_databasefail),getString(R.string.confirm),null);
						}
					}else{
						//移除資料
						try{
							AlarmController.cancelAlarm(activity, deptid+opddate+opdtime+roomid+doctorid);
							Database baza=new Database(activity);
							String[] source=Table.Alarm.getAlarmSettingColumns();;
							String[] condition={deptid,opddate,opdtime,roomid,doctorid};
							baza.delete("alarmdata",source,condition);						
						}catch(Exception e){
							
						}
					}
					// The list fragment tagged "search_list" must be present. If it is missing,
					// the outer catch shows a database error dialog, and the screen still closes
					// below.
					Frag_search_list list=(Frag_search_list)getFragmentManager().findFragmentByTag("search_list");
					list.notifyadapter();				
				}catch(Exception e){
					ShowDialogFragment((byte)0,getString(R.string.error),getString(R.string.error_databasefail),getString(R.string.confirm),null);
				}
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.regsearch_resultconfirm_cancel:
				// A positive answer comes back through onDialogFragmentClick with ID 0 and starts
				// run() on the background thread.
				ShowDialogFragment((byte)0, null, getString(R.string.deletereg_confirm), getString(R.string.yes), getString(R.string.no));
				break;			
			}
			SystemClock.sleep(500L);
			canclick=true;
		}
	}

	@Override
	public void onDialogFragmentClick(int ID,int which,String message) {
		if(ID==2){
			if(which==DialogInterface.BUTTON_POSITIVE){
				// The picker's message holds five slash-separated numbers with a zero-based month,
				// which is why one is added to keep month 1-based.
				String[] text=message.split("/");
				int[] data=new int[5];
				for(int i=0;i<text.length;i++){
					data[i]=Integer.parseInt(text[i]);
				}
				year=data[0];
				month=data[1]+1;
				day=data[2];
				hour=data[3];
				min=data[4];
				best_time=TimeUtility.MsgToText(activity, message, false);
				dbtime=TimeUtility.MsgToDBTime(message, false);
				((TextView)activity.findViewById(R.id.regsearch_resultconfirm_alarmtime)).setText(best_time);				
				Button savebtn=(Button)activity.findViewById(R.id.regsearch_resultconfirm_complete);
				savebtn.setEnabled(true);				
				ToggleButton swch=(ToggleButton)activity.findViewById(R.id.regsearch_resultconfirm_showname);
				// This replaces the listener set in onActivityCreated with one that does not touch
				// the save button, so after a time is chosen, toggling leaves save enabled.
				swch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						TextView text=(TextView)activity.findViewById(R.id.regsearch_resultconfirm_alarmtime);
						if(isChecked){
							isweak="1";								
							text.setTextColor(Color.BLUE);
							text.setOnClickListener(Frag_search_result.this);
							text.setEnabled(true);				
						}else{
							isweak="0";										
							text.setTextColor(Color.GRAY);
							text.setOnClickListener(null);
							text.setEnabled(false);				
						}
					}
				});	
			}
		}
		if(ID==0){
			// run() shows this notice only after the service confirms the cancellation; the
			// registration at position is then removed from the list and this screen is closed.
			if(message.equals(getString(R.string.deletereg_complete))){
				FragmentManager manager=getFragmentManager();
				Frag_search_list list=(Frag_search_list)manager.findFragmentByTag("search_list");
				list.removeresult(position);
				manager.popBackStack();
			}
			if(message.equals(getString(R.string.deletereg_confirm))&&which==DialogInterface.BUTTON_POSITIVE){
				myhand.post(this);
			}
		}
	}

	
	@Override
	public void run() {
		//透過正常性網路服務取得必要資料
		String data;
		try{
			final String function=getString(R.string.ws08);
			final String param[]={"hospitalID","language","patNumber","idNumber","idType","birthday","opdDate","deptID","opdTimeID",
					"doctorID","roomID","ip"};
			final String value[]={hos_id,language,patnumber,idnumber,idtype,birthday,opddate,deptid,opdtime,doctorid,roomid,""};
			// The service call passes all twelve parameters, with an empty "ip", and a timeout of
			// 30000.
			data=WebServiceSPH.getWebServiceData(activity, function, param, value, 30000);	
			if(data!=null && data.length()>0){
				// Keeps the text between the first "=" and the last ";", so a reply such as
				// x={...}; leaves the JSON object {...}.
				data=data.substring(data.indexOf("=")+1, data.lastIndexOf(";"));
				final JSONObject object=new JSONObject(data);
				final String isSuccess=object.getString("isSuccess");
				final String message=object.getString("message");
				if(isSuccess.equals("Y")){
					// The array is parsed from the first "[" of the object text, and processTime
					// is read from its first element.
					data=data.substring(data.indexOf("["));
					final JSONArray array=new JSONArray(data);
					String sub[]=new String[]{"processTime"};
					JSONObject subobject=array.getJSONObject(0);
					for(int i=0;i<sub.length;i++){
						processTime=subobject.getString(sub[i]);
					}
					ShowDialogFragment((byte)0, "", activity.getString(R.string.deletereg_complete),activity.getString(R.string.confirm), null);//UI:回前頁
				}else{
					ShowDialogFragment((byte)0, activity.getString(R.string.error),message, activity.getString(R.string.confirm), null);
					return;
				}
			}else{
				ShowDialogFragment((byte)0, activity.getString(R.string.error),activity.getString(R.string.webservicenorespond), activity.getString(R.string.confirm), null);
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
			ShowDialogFragment((byte)0, activity.getString(R.string.error),activity.getString(R.string.error_webservicedown), activity.getString(R.string.confirm), null);
			return;
		}
		// These steps run only after a successful reply: the alarm is cancelled and the rows
		// matching the five values are deleted from "patdata" and "alarmdata"; errors here are
		// ignored.
		try{
			AlarmController.cancelAlarm(activity, deptid+opddate+opdtime+roomid+doctorid);
			String[] condition={deptid,opddate,opdtime,roomid,doctorid};
			String[] source={
					/*0*/"deptid",
					/*1*/"opddate",
					/*2*/"opdtime",
					/*3*/"roomid",
					/*4*/"doctorid"
			};
			Database database=new Database(activity);
			database.delete("patdata",source,condition);
			database.delete("alarmdata",new String[]{"deptid","opddate","opdtime","roomid","doctorid"},condition);						
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Maps 0 to "2", 1 to "1", 2 to "3" and 3 to "4"; any other number gives an empty string.
	 */
	public String whatmode(int num){
		//將下拉式選單內容與開反過來
		String type=new String();
		switch(num){
		default:
			break;
		case 0:
			type="2";
			break;
		case 1:
			type="1";
			break;
		case 2:
			type="3";
			break;
		case 3:
			type="4";
			break;
		}
		return type;
	}
	
	String birthday;
	String dbtime;
	/**
	 * hour, min, year, month and day hold the chosen alarm time, with month 1-based.
	 */
	int hour;
	int min;		
	int year;
	int month;
	int day;
	String id;
	/**
	 * oldset and isweak hold "1" or "0"; oldset is the switch state last applied to the save
	 * button.
	 */
	String oldset;
	String best_time;
	String memo;
	String estitime;
	String processTime;
	String hos_name;
	String hos_id;
	String idnumber;
	private boolean canclick=true;
	String name;
	String[] data;
	String[] mode;
	/**
	 * position is the index of this registration in the list fragment and is passed to
	 * removeresult after a cancellation.
	 */
	int position;
	int mymode;
	Handler myhand;
	HandlerThread mythread;
	FragmentActivity activity;
	int progress=0;
	String doctorid;
	String language;
	String subdoctorid;
	String subdoctorname;
	String isfirst;
	String idtype;
	String isweak;
	Database mdatabase;
	String patnumber;
	String regnumber;
	String deptname;
	String doctorname;
	String deptid;
	String roomid;
	String roomlocation;
	String roomname;
	String opddate;
	String opdtime;
	ToggleButton togbtn;
	
	private void ShowDialogFragment(final byte which,final String title,final String msg,final String pos,final String neg){
		// run() calls this on mythread, so the dialog is looked up and added on the UI thread,
		// allowing state loss, so a reply arriving while the app is in the background still
		// leaves its message.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// A dialog still shown under the same tag stops a new one. Only types 0 and 3
				// build a dialog; other values show nothing.
				boolean isDismiss=CheckDialogIsDismiss("MessageDialogFragment"+which);
				if(isDismiss){
					FragmentManager manager=activity.getSupportFragmentManager();
					MessageDialogFragment dialog=null;
					switch(which){
					case 0:
						dialog=MessageDialogFragment.newMessageDialog(title, msg, pos, neg);
						break;
					case 3:
						dialog=MessageDialogFragment.newProgressDialog(title, msg);				
						break;
					}
					if(dialog!=null){
						dialog.setOnDialogFragmentListener(Frag_search_result.this);
						manager.beginTransaction().add(dialog, "MessageDialogFragment"+which).commitAllowingStateLoss();
					}
				}
			}
		});
	}
	/**
	 * Runs on the calling thread, the UI thread when called from onClick. Type 1 passes a
	 * zero-based month to the picker, while type 2 passes the fields unchanged.
	 */
	private void ShowDialogFragment(byte which,int year,int month,int day,int hr,int min){
		boolean isDismiss=CheckDialogIsDismiss("MessageDialogFragment"+which);
		if(isDismiss){
			FragmentManager manager=activity.getSupportFragmentManager();
			DateDialogFragment dialog=null;
			switch(which){
			case 1:
				dialog=DateDialogFragment.newDatePickerDialog(year, month-1, day);
				break;
			case 2:
				dialog=DateDialogFragment.newDateTimePickerDialog(getString(R.string.confirm), getString(R.string.cancel_btn), year, month, day, hr, min);
				break;
			}
			if(dialog!=null){
				dialog.setOnDialogFragmentListener(this);
				dialog.show(manager, "MessageDialogFragment"+which);
			}
		}
	}
	/**
	 * Returns true when no fragment with this tag is attached.
	 */
	private boolean CheckDialogIsDismiss(String tag){
		FragmentManager manager=activity.getSupportFragmentManager();
		return manager.findFragmentByTag(tag)==null;
	}
	/**
	 * Dismisses the dialog under this tag if one is present, and does nothing otherwise.
	 */
	private void DismissAlertDialogFragment(String tag){
		FragmentManager manager=activity.getSupportFragmentManager();
		DialogFragment dialogFragment=(DialogFragment)manager.findFragmentByTag(tag);
		if(dialogFragment!=null){
			dialogFragment.dismiss();
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// quit() drops any runnable not yet started, so a pending cancellation posted to myhand is
		// discarded when the fragment is destroyed.
		if(mythread!=null){
			mythread.quit();
			mythread=null;
			myhand=null;
		}
	}
}
