/*
 * Registers a patient for one clinic slot: it gathers an ID, an ID type and a birthday, checks the
 * patient with one web service, then books the slot with another. The slot comes in as a string
 * array; onActivityCreated binds it to fields and labels. A send click checks the input and posts
 * this fragment as a Runnable to a background HandlerThread. run() looks the patient up and then
 * either books directly or, for a first visit, waits until the user confirms in a dialog and sends
 * again with contact fields. doRegistered parses the booking reply, may save it in the local
 * database, and opens the completion activity. The UI thread writes the fields that the worker
 * thread reads.
 */
package app.SPH.org.Registered;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.SPH.org.R;
import app.SPH.org.Setting.Frag_FriendList;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.IdentificationCard;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.Table;
import app.SPH.org.Utility.TimeUtility;
import app.SPH.org.Utility.WebServiceSPH;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same instance is the worker-thread task, the click listener, the dialog callback and the
 * friend-list item listener, so all of them share the fields below.
 */
public class Frag_Regaction extends Fragment implements Runnable,View.OnClickListener, OnDialogFragmentListener, AdapterView.OnItemClickListener {

	/**
	 * The first 17 fields are copied from the argument array in order. The patient fields are
	 * later overwritten by user input, by a friend pick or by the lookup reply.
	 */
	String deptid,deptname,opddate,weekday,opdtime,roomid,roomname,roomlocation,pointid,spointid,doctorid,doctorname,
			subdoctorid,subdoctorname,isfull,canreg,memo,goodday,hos_id,hos_name,language,idnumber,idtype,patnumber,name,isshowname,
			isfirst,telephone,cellphone,address,birthday,authkey,isclosed;
	/**
	 * mode holds the four ID-type labels. Their order is the spinner order that both whatmode
	 * overloads translate to and from type codes.
	 */
	String [] data,mode;
	Database mydatabase;
	Handler myhand;
	FragmentActivity activity;
	HandlerThread mythread;
	/**
	 * Gate against a second click while one is being handled. It is set false on entry and true
	 * again after a 500 ms sleep on the UI thread.
	 */
	private boolean canclick;
	Bundle bundle;
	/**
	 * Patient key in the form "type/number", e.g. type "1" and number "12345" give "1/12345". It
	 * is split again when a friend is picked and is stored in the saved record.
	 */
	String id="";
	/**
	 * mymode is the selected spinner position, 0 to 3.
	 */
	int mymode=0,progress;
	TextView tvtop;
	/**
	 * firstworming becomes true only when the user accepts the first-visit dialog. friend_auto
	 * stays true for the fragment's lifetime once a friend is picked, and it makes submit skip
	 * reading the ID field.
	 */
	boolean firstworming=false,friend_auto=false;
	/**
	 * Starting date for the date picker until a birthday has been chosen.
	 */
	int year=1960,month=1,day=1;
	
	/**
	 * The array must have at least 17 entries, because onActivityCreated reads indices 0 to 16.
	 */
	public static Frag_Regaction newInstance(String[]in_data){
		Bundle args = new Bundle();
		args.putStringArray("Data", in_data);
		Frag_Regaction fragment = new Frag_Regaction();
		fragment.setArguments(args);
		return fragment;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		canclick=true;
		progress=0;
		// The label order here sets the spinner positions: whatmode(int) maps position 0 to "2", 1
		// to "1", 2 to "3" and 3 to "4".
		mode=new String[]{getString(R.string.idmode1),getString(R.string.idmode2),getString(R.string.idmode3),getString(R.string.idmode4)};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Defines the xml file for the fragment
		return inflater.inflate(R.layout.frag_regaction, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity=getActivity();
		// A shorter array throws ArrayIndexOutOfBoundsException on the reads below.
		data=getArguments().getStringArray("Data");

		deptid = data[0];
		deptname = data[1];//department name
		opddate = data[2];
		weekday = data[3];
		opdtime = data[4];//opdTime
		roomid = data[5];//roomID
		roomname = data[6];//room name
		roomlocation = data[7];
		pointid = data[8];
		spointid = data[9];
		doctorid = data[10];//doctor id
		doctorname = data[11];//doctor 醫生
		subdoctorid = data[12];//sub doctor id
		subdoctorname = data[13];//sub doctor name
		isfull = data[14];
		canreg = data[15];
		memo = data[16];
		
		mydatabase=new Database(getActivity());		
		// Starts empty, not null, so the isfirst.equals("Y") check in onClick works before any
		// server reply.
		isfirst="";
		isshowname="N";
		hos_name=mydatabase.getHospital_Name();
		hos_id=mydatabase.getHospital_ID();
		language = Database.getLanguage(activity);
		((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.VISIBLE);
		((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setText(getString(R.string.selectfriend));
		((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(this);
		// Adapter for the id type spinner
		ArrayAdapter<String> pagingAdapter = new ArrayAdapter<String>(this.getActivity(),R.layout.spinner_id_text,mode );
		// Specify the layout to use when the list of choices appears
		pagingAdapter.setDropDownViewResource(R.layout.spinner_id_list);
		Spinner idtypespn=(Spinner)getView().findViewById(R.id.frag_regaction_idtype);
		// Apply the adapter to the spinner
		idtypespn.setAdapter(pagingAdapter);
		
		// Builds the display date text from the slot's date, weekday and time.
		goodday= TimeUtility.turnagoodday(this.getActivity(),opddate, weekday, opdtime, false);

		((TextView)getView().findViewById(R.id.frag_regaction_hospital)).setText(hos_name);;//hospital
		((TextView)getView().findViewById(R.id.frag_regaction_date)).setText(goodday);//日期
		((TextView)getView().findViewById(R.id.frag_regaction_deptname)).setText(deptname);//科別
		((TextView)getView().findViewById(R.id.frag_regaction_roomname)).setText(roomlocation);//room place
		((TextView)getView().findViewById(R.id.frag_regaction_doctorname)).setText(doctorname+subdoctorname);//doctor,sub doctor
		((TextView)getView().findViewById(R.id.frag_regaction_explannation)).setText(memo!=null&&memo.length()>0?memo:getString(R.string.none));//說明;
		
		EditText birthbtn=(EditText)getView().findViewById(R.id.frag_regaction_birthday);
		birthbtn.setOnClickListener(this);
		
		// Together with TYPE_NULL, a listener that accepts no characters keeps the keyboard from
		// editing this field. Its text is set only by the date picker result or by friend
		// autofill.
		birthbtn.setKeyListener(new NumberKeyListener() {
			
			@Override
			public int getInputType() {
				return InputType.TYPE_NULL;
			}
			
			@Override
			protected char[] getAcceptedChars() {
				char[]ch={};
				return ch;
			}
		});
		((TextView)activity.findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.registered));
		// The toggle is looked up through the activity rather than this fragment's view.
		ToggleButton autoshowbtn=(ToggleButton)activity.findViewById(R.id.frag_regaction_showname);
		autoshowbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isshowname="Y";
				}else{
					isshowname="N";
				}
			}
		});
		// The listener fires only when the state changes, so this sets isshowname to "Y" only if
		// the toggle starts unchecked.
		autoshowbtn.setChecked(true);
		((Button)getView().findViewById(R.id.frag_regaction_sent)).setOnClickListener(this);
		
		// Switching the ID type clears the typed number. The first selection of position 0 matches
		// the initial mymode of 0, so it clears nothing.
		idtypespn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if(mymode!=position){
					
					((EditText)getView().findViewById(R.id.frag_regaction_idnumber)).setText("");
					mymode=position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				((Spinner)getView().findViewById(R.id.frag_regaction_idtype)).setSelection(0);
			}
		});
		// Spinner position 0 corresponds to type code "2".
		idtypespn.setSelection(0);
		idtype=whatmode(0);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// While hidden, the shared title button is removed and its listener is dropped, so clicks
		// cannot reach a hidden form.
		if(hidden){
			((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.GONE);
			((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(null);
		}else{
			canclick=true;
			((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.VISIBLE);
			((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setText(getString(R.string.selectfriend));
			((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(this);
			((TextView)activity.findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.registered));
			// On return from the friend list, the picked friend's id is applied. For example,
			// "1/12345" gives type "1", which is treated as a patient number, so patnumber is
			// "12345" and idnumber is empty.
			if(friend_auto){
				try{
					String[]temp=id.split("/");
					idtype=temp[0];
					// The fields show masked values, e.g. id "A123456789" shows "A12345oooo" and
					// birthday "1980/05/17" shows "1980/oo/oo".
					String idpwd=PasswordbyID(temp[1]);
					String birthpwd=PasswordbyBirthday(birthday);
	
					// mymode is set before setSelection, so the selection listener sees no change
					// and does not clear the masked text.
					mymode=whatmode(idtype);
					if(idtype.equals("1")){//idtype==1 => patnumber
						idnumber="";
						patnumber=temp[1];
					}else{
						idnumber=temp[1];
						patnumber="";
					}
					
					((Spinner)activity.findViewById(R.id.frag_regaction_idtype)).setSelection(mymode);
					((Spinner)activity.findViewById(R.id.frag_regaction_idtype)).setEnabled(false);
					((EditText)activity.findViewById(R.id.frag_regaction_idnumber)).setText(getString(R.string.autotyping)+idpwd);
					((EditText)activity.findViewById(R.id.frag_regaction_idnumber)).setEnabled(false);
					((EditText)activity.findViewById(R.id.frag_regaction_birthday)).setText(getString(R.string.autotyping)+birthpwd);
					((EditText)activity.findViewById(R.id.frag_regaction_birthday)).setEnabled(false);
					
					// The birthday must be yyyy/MM/dd. "1980/05/17" becomes "19800517", giving
					// year 1980, month 5 and day 17 for the picker. Any parse failure ends the
					// block silently.
					birthday=birthday.replace("/", "");
					year=Integer.parseInt(birthday.substring(0,4));
					month=Integer.parseInt(birthday.substring(4,6));
					day=Integer.parseInt(birthday.substring(6, 8));
					
					// A newly picked friend must confirm the first-visit dialog again if the
					// server reports a first visit.
					firstworming=false;
				}catch(Exception e){}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive while canclick is false are dropped.
		if(canclick){
			canclick=false;
			switch(v.getId()){
				case R.id.frag_regaction_birthday:
					ShowDialogFragment((byte)1,year,month,day);
					break;
				case R.id.frag_regaction_sent:
					((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(false);
					// One worker thread and handler are created on the first send and reused for
					// later sends. onDestroy quits the thread.
					if(mythread==null){
						mythread=new HandlerThread("webservice");
						mythread.start();
					}
					if(myhand==null){
						myhand=new Handler(mythread.getLooper());			
					}
					address="";
					// The type code is recomputed from the spinner on every send. After a friend
					// pick, mymode came from the friend's type and the field is not read, because
					// it only shows masked text.
					idtype=whatmode(mymode);
					//first id number and pwd
					if(!friend_auto){
						String iddata=((EditText)getView().findViewById(R.id.frag_regaction_idnumber)).getText().toString();
	
						// An empty ID or birthday shows a toast, re-enables send and returns
						// before anything is posted.
						if(iddata==null||iddata.length()<=0){
							Toast.makeText(getActivity(), R.string.noinputdata, Toast.LENGTH_SHORT).show();	
							((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
							SystemClock.sleep(500);
							canclick=true;
							return;
						}else if(birthday==null||birthday.length()<=0){
							Toast.makeText(getActivity(), R.string.noinputdata, Toast.LENGTH_SHORT).show();	
							((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
							SystemClock.sleep(500);
							canclick=true;
							return;
						}else{
							if(idtype.equals("1")){//idtype==1 => patnumber
								// Taken from the field on every submit, so a corrected number
								// replaces one from an earlier submit or server reply.
								patnumber=iddata;
								idnumber="";
								id=idtype+"/"+patnumber;
							}else{
								// Type "2" must pass IdentificationCard.verifyTaiwainID. Types "3"
								// and "4" are sent as typed.
								if(idtype.equals("2")){//taiwain id
									if(!IdentificationCard.verifyTaiwainID(iddata)){//身分證錯誤
										Toast.makeText(getActivity(),R.string.iderror, Toast.LENGTH_SHORT).show();	
										((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
										SystemClock.sleep(500);
										canclick=true;
										return;
									}
									// Same rule as patnumber: the field value is used on every
									// submit. It is upper-cased before sending.
									idnumber=iddata.toUpperCase();
									patnumber="";
								}else{
									idnumber=iddata;
									patnumber="";
								}
								id=idtype+"/"+idnumber;
							}		
						}
					}
					//第一次報到
					if(isfirst.equals("Y")&&firstworming){
						telephone=""+((EditText)activity.findViewById(R.id.frag_regaction_telephone)).getText();
						cellphone=""+((EditText)activity.findViewById(R.id.frag_regaction_cellphone)).getText();
						address=""+((EditText)activity.findViewById(R.id.frag_regaction_address)).getText();
						myhand.post(this);
					}else{
						myhand.post(this);
					}
					break;
				case R.id.act_2buttonframe_titlebutton:
					// The friend list is added over this fragment, which is hidden and put on the
					// back stack. Popping it shows this fragment again and triggers
					// onHiddenChanged(false).
					Frag_FriendList mylist=Frag_FriendList.newInstance(Frag_FriendList.MODE_REGISTERED);
					mylist.setOnItemClickListener(this);
					FragmentTransaction myfra=activity.getSupportFragmentManager().beginTransaction();
					myfra.add(R.id.act_2buttonframe_frame,mylist,"FriendList");
					myfra.hide(this);
					myfra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					myfra.addToBackStack("FriendList");
					myfra.commit();
				default:
					break ;
			}
			// This sleep blocks the UI thread for 500 ms before clicks are accepted again.
			SystemClock.sleep(500);
			canclick=true;
		}
	}
	
	@Override
	public void run() {
		// The lookup request sends the birthday without slashes. patnumber and idnumber hold
		// whichever of the two the ID type uses; the other is empty.
		String iddata = new String();
		String[]paranamedata={"hospitalID","language","patNumber","idNumber","idType","birthday"};
		String[]paradata={hos_id,language,patnumber,idnumber,idtype,TimeUtility.BirthdayNoSlash(birthday)};
		String wsName=getString(R.string.ws11);
		try {
			String resultstr=WebServiceSPH.getWebServiceData(activity, wsName, paranamedata,paradata,30000);
			if(resultstr!=null&&resultstr.length()>0){
				// The reply is expected to carry JSON between the first "=" and the last ";", e.g.
				// "x={...};" gives "{...}". A missing ";" makes substring throw, which ends in the
				// generic error dialog.
				int first=resultstr.indexOf("=");
				int last=resultstr.lastIndexOf(";");
				resultstr=resultstr.substring(first+1, last);
			}else{
				throw new Exception(getString(R.string.error_webservicefail));
			}
			JSONObject mainobj = new JSONObject(resultstr);
			String isSuccess=mainobj.getString("isSuccess");
			String message=mainobj.getString("message");
			if(isSuccess.equals("Y")){
				// The array starting at the first "[" holds the patient. Its first element
				// replaces the number, type, name, first-visit flag and memo taken from the input.
				String dataarr=resultstr.substring(resultstr.indexOf("["));
				if(dataarr!=null || dataarr!=""){
					JSONArray dataobj = new JSONArray(dataarr);
					JSONObject inobj =dataobj.getJSONObject(0);
					patnumber = inobj.getString("patNumber");
					idnumber = inobj.getString("idNumber");
					idtype = inobj.getString("idType");
					name = inobj.getString("name");
					isfirst = inobj.getString("isFirst");
					memo=inobj.getString("memo");
				}
				//此病人為初掛
				if(isfirst.equals("Y")){
					if(firstworming){
						
						String []paramaname={"hospitalID","language","patNumber","idNumber","idType","birthday","isShowName","opdDate","deptID","opdTimeID","doctorID","roomID","subDoctorID","name","gender","blood","allergy","marry","telephone","cellphone","address","cityCode","districtCode","ip"};
						String []paramadata={hos_id,language,patnumber,idnumber,idtype,birthday,isshowname,opddate,deptid,opdtime,doctorid,roomid,subdoctorid,name,""/*sex*/,""/*blood*/,""/*allergy*/,""/*marry*/,telephone,cellphone,address,""/*cityCode*/,""/*districtCode*/,""/*ip*/};
						String wsnameadds=activity.getString(R.string.ws06);
						SystemClock.sleep(500);
						String data=WebServiceSPH.getWebServiceData(activity, wsnameadds, paramaname, paramadata,40000);
						doRegistered(data);
					}else{
						ShowDialogFragment((byte)0,null,getString(R.string.firsttimeworming),getString(R.string.confirm),getString(R.string.cancel_btn));
					}
				}else{
					// Returning patients never see the first-visit fields, so they are hidden on
					// the UI thread before booking.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.findViewById(R.id.frag_regaction_firstlay).setVisibility(View.GONE);
							activity.findViewById(R.id.frag_regaction_firsttimememo).setVisibility(View.GONE);
							activity.findViewById(R.id.frag_regaction_regshow).setVisibility(View.VISIBLE);
						}
					});
					// The ordinary booking sends the slot identifiers from the arguments together
					// with the looked-up patient fields and the show-name choice.
					String []paramaname={"hospitalID","language","patNumber","idNumber","idType","birthday","isShowName","opdDate","deptID","opdTimeID","doctorID","roomID","subDoctorID","ip"};
					String []paramadata={hos_id,language,patnumber,idnumber,idtype,TimeUtility.BirthdayNoSlash(birthday),isshowname,opddate,deptid,opdtime,doctorid,roomid,subdoctorid,""};
					String wsnameadds=activity.getString(R.string.ws05);//regnow
					SystemClock.sleep(500);
					String data=WebServiceSPH.getWebServiceData(activity, wsnameadds, paramaname, paramadata,30000);
					doRegistered(data);
					firstworming=false;
				}
			}else{
				// A refusal closes any open progress or message dialog, shows the server's message
				// and re-enables send.
				DismissAlertDialogFragment("MessageDialogFragment4");
				DismissAlertDialogFragment("MessageDialogFragment3");
				ShowDialogFragment((byte)0,getString(R.string.error),message,getString(R.string.confirm),null);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
					}
				});
			}
		} catch (Exception e) {
			// Any failure in the lookup or booking path, including JSON errors, ends here with a
			// generic web-service error.
			e.printStackTrace();
			ShowDialogFragment((byte)0,getString(R.string.error),getString(R.string.error_webservicefail),getString(R.string.confirm),null);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
				}
			});
		}
		// The progress dialog is dismissed whatever the outcome.
		DismissAlertDialogFragment("MessageDialogFragment3");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The tag is read as an array: index 1 is the name, 2 the "type/number" id, 3 the birthday
		// with slashes, 4 the telephone and 5 the cellphone. onHiddenChanged applies these values
		// when this fragment is shown again.
		String[] idinfo=(String[])v.getTag();
		try{
			friend_auto=true;
			name=idinfo[1];
			this.id=idinfo[2];
			birthday=idinfo[3];
			telephone=idinfo[4];
			cellphone=idinfo[5];
		}catch (Exception e){
			
		}
	}
	
	/**
	 * Parses the booking reply into a 26-entry record and opens Act_RegComplete with it. The
	 * record is saved locally only when the local setting allows it.
	 */
	public void doRegistered(String data){
		bundle= new Bundle();
		String [] regdata=null;
		Database savedb=null;
		try{
			// Empty data re-enables send, and the thrown exception leads to the no-response dialog
			// below.
			if(data==null||data.length()<=0){
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
					}
				});
				throw new Exception("null data");
			}
			// A progress dialog tagged "MessageDialogFragment3" stays up while the reply is parsed
			// and the next screen is started.
			ShowDialogFragment((byte)3,null,getString(R.string.loading),null,null);
			int first=data.indexOf("=");
			int last=data.lastIndexOf(";");
			data=data.substring(first+1, last);
			//處理正常掛號資料接收
			JSONObject mainobj = new JSONObject(data);
			String isSuccess = mainobj.getString("isSuccess");
			String message = mainobj.getString("message");
			// 有錯誤
			if (!isSuccess.equals("Y")) {
				DismissAlertDialogFragment("MessageDialogFragment3");
				ShowDialogFragment((byte)0,getString(R.string.error),message,getString(R.string.confirm),null);
			} else { // 正常掛號
				String regData = data.substring(data.indexOf("["));
				JSONArray powdata = new JSONArray(regData);
				int key=0;
				JSONObject inobj = powdata.getJSONObject(key++);
				String sot_id = inobj.getString("opdTimeID");// 時間別ID
				String dept = inobj.getString("deptName");// 科別名稱
				// These locals shadow the fields of the same names, so the record carries the
				// server's values and the fragment's fields are left unchanged.
				String deptid=inobj.getString("deptID");//科別ID
				String opddate=inobj.getString("opdDate");//日期ID
				String opdtime=inobj.getString("estiTime");//看診時段名稱
				String room = inobj.getString("roomName");// 診間名稱
				String roomid=inobj.getString("roomID");//診間ID
				String roompos = inobj.getString("roomLocation");// 診間位置
				String doctornamestr = inobj.getString("doctorName");// 醫生名稱
				String doctorid=inobj.getString("doctorID");//醫生ID
				String doctorsub = inobj.getString("subDoctorName");// 陪診醫生
				String subdoctorid=inobj.getString("subDoctorID");//陪診醫生ID
				String qnum=inobj.getString("regNumber");//排隊號碼
				String explantain=inobj.getString("memo");// 說明
				String pat = inobj.getString("name"); // 病患名字
				String pathtel=telephone;
				String patcellphone=cellphone;
				String patadd=address;
				// Index 1 starts as "0" and becomes the setting value when saved. Index 20 is the
				// "type/number" id and index 21 is the birthday as currently held.
				regdata=new String[]{null,"0",deptid,dept,opddate,sot_id,opdtime,roomid,room,roompos,"","",doctorid,doctornamestr,subdoctorid,doctorsub,qnum,explantain,isfirst,pat,id,birthday,pathtel,patcellphone,patadd,""};
				savedb=new Database(activity);
			}
		}catch(Exception e){
			DismissAlertDialogFragment("MessageDialogFragment3");
			ShowDialogFragment((byte)0,null,getString(R.string.webservicenorespond),getString(R.string.confirm),null);
		}
		// savedb is non-null only after a successful parse, and it gates both the local save and
		// the screen change.
		if(savedb!=null){
			try{
				//先儲存到本地端資料庫
				if(savedb.search("sysdata", new String[]{"no"}, new String []{"0"})!=null){//資料表存在
					//查詢是否可以儲存病人資料
					String settinginfo=savedb.search("sysdata", Table.System.getsettingcolumn())[0][1];
					
					// The record is inserted into patdata only if the sysdata row exists and its
					// setting column reads "1". In every successful case it is still passed to the
					// completion screen.
					if(settinginfo.equals("1")){//可儲存
						regdata[1]=settinginfo;
						savedb.insert("patdata", regdata);
					}
				}
				// The completion activity receives the record under the key "reg".
				bundle.putStringArray("reg",regdata);
				Intent it = new Intent();
				it.setClass(activity, Act_RegComplete.class);
				it.putExtras(bundle);
				startActivity(it);
				DismissAlertDialogFragment("MessageDialogFragment3");
				// The hosting activity closes after the completion screen is launched.
				activity.finish();
			}catch(Exception e){}
		}
		// Both message dialogs are dismissed again, which covers the error paths above.
		DismissAlertDialogFragment("MessageDialogFragment4");
		DismissAlertDialogFragment("MessageDialogFragment3");
	}

	@Override
	public void onDialogFragmentClick(int id, int which, String tag) {
		// The id matches the dialog kind passed to ShowDialogFragment: 1 is the date picker, whose
		// tag carries the chosen date, and 0 is a message dialog, whose tag carries its message
		// text.
		switch(id){
			case 1:
				// For example, "1980/05/17" sets the picker to year 1980, month 5, day 17. The
				// field shows the slashed form, and birthday keeps "19800517".
				birthday=TimeUtility.MsgToBirthday(tag,false);
				String[] temp=birthday.split("/");
				year=Integer.parseInt(temp[0]);
				month=Integer.parseInt(temp[1]);
				day=Integer.parseInt(temp[2]);
				((TextView)getView().findViewById(R.id.frag_regaction_birthday)).setText(birthday);
				birthday=TimeUtility.BirthdayNoSlash(birthday);
				getActivity().findViewById(R.id.frag_regaction_sent).requestFocus();//按生日使輸入法關閉
				break;
			// Closing any message dialog re-enables send, so a rejected or failed request can be
			// sent again.
			case 0:
				((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
				DismissAlertDialogFragment("MessageDialogFragment4");
				DismissAlertDialogFragment("MessageDialogFragment3");
				// The first-visit confirmation is recognized by comparing the tag to its message
				// text.
				if(tag.equals(getString(R.string.firsttimeworming))){
					if(which==DialogInterface.BUTTON_POSITIVE){
						activity.findViewById(R.id.frag_regaction_firstlay).setVisibility(View.VISIBLE);
						activity.findViewById(R.id.frag_regaction_firsttimememo).setVisibility(View.VISIBLE);
						activity.findViewById(R.id.frag_regaction_regshow).setVisibility(View.GONE);
						// A second send now takes the first-visit path in onClick and run(). The
						// friend button is removed so the contact fields stay tied to this
						// patient.
						firstworming=true;	
						((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.GONE);
						((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(null);
					}else{
						// Declining clears the flag, so onClick does not read the contact fields.
						// A later lookup that reports a first visit asks again.
						isfirst="";
					}
				}
				DismissAlertDialogFragment("MessageDialogFragment4");
				DismissAlertDialogFragment("MessageDialogFragment3");
				break;
			default:
				break;
		}
	}
	
	/**
	 * 用病歷號類型和輸入的 給予對應的代號
	 * @param mymode 病歷號類型的選項位置
	 * */
	public String whatmode(int mymode){
		// Maps position 0 to "2", 1 to "1", 2 to "3" and 3 to "4". Any other position returns an
		// empty string.
		String result=new String();
		switch(mymode){
			case 0:
				result="2";
				break;
			case 1:
				result="1";
				break;
			case 2:
				result="3";
				break;
			case 3:
				result="4";
				break;
		}
		return result;
	}
	/**
	 * 用代號 給予對應的病歷號類型
	 * @param whatmode 輸入代號
	 * */
	public int whatmode(String whatmode){
		// The inverse of the position mapping: "1" gives 1, "3" gives 2, "4" gives 3, and "2" or
		// any other number gives 0. A non-numeric code throws NumberFormatException.
		int type=Integer.parseInt(whatmode);
		int result=0;
		switch(type){
			case 1:
				result=1;
				break;
			case 3:
				result=2;
				break;
			case 4:
				result=3;
				break;
			default:	
				break;
		}
		return result;
	}
	
	/**
	 * The tag is "MessageDialogFragment" plus the id, e.g. 3 gives "MessageDialogFragment3". No
	 * dialog is shown while one with that tag exists. Ids 0, 3 and 5 build dialogs; other ids show
	 * nothing.
	 */
	private void ShowDialogFragment(byte id, String title, String message, String positive, String negative){
		boolean append=CheckDialogIsDismiss("MessageDialogFragment"+id);
		if(append){
			FragmentManager fm = getActivity().getSupportFragmentManager();
			MessageDialogFragment dialog = null;
			switch(id){
			case 0:
				dialog = MessageDialogFragment.newMessageDialog(title, message, positive, negative);
				break;
			case 3:
				dialog = MessageDialogFragment.newProgressDialog(title, message);
				break;
			case 5:
				dialog = MessageDialogFragment.newFriendDialog(title, message, positive, negative);
				break;
			}
			if(dialog!=null){
				dialog.setOnDialogFragmentListener(this);
				dialog.show(fm, "MessageDialogFragment"+id);
			}
		}
	}
	
	/**
	 * The date picker uses the tag "MessageDialogFragment1", so a second birthday click does not
	 * open a second picker.
	 */
	private void ShowDialogFragment(byte id,int in_year,int in_month,int in_day){
		boolean append=CheckDialogIsDismiss("MessageDialogFragment"+id);
		if(append){
			FragmentManager fm = getActivity().getSupportFragmentManager();
			DateDialogFragment dialog = null;
			switch(id){
			case 1:
				// The picker takes a zero-based month, so May (5) is passed as 4.
				dialog = DateDialogFragment.newDatePickerDialog(in_year, in_month-1, in_day);
				break;
			}
			if(dialog!=null){
				dialog.setOnDialogFragmentListener(this);
				dialog.show(fm, "MessageDialogFragment"+id);
			}
		}
	}
	
	/**
	 * True when no fragment with this tag is in the activity's fragment manager.
	 */
	private boolean CheckDialogIsDismiss(String tag){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		return fragment==null;
	}
	
	private void DismissAlertDialogFragment(String tag) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
		if (fragment != null) {
			fragment.dismiss();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Send is enabled again each time the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((Button)activity.findViewById(R.id.frag_regaction_sent)).setEnabled(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes a pending lookup and stops the worker looper. A run() that is already executing
		// is not interrupted.
		if(myhand!=null){
			myhand.removeCallbacks(this);
			myhand=null;
		}
		if(mythread!=null){
			mythread.quit();
			mythread=null;
		}
	}
	
	/**
	 * Keeps the first four characters, e.g. "1980/05/17" becomes "1980/oo/oo". Input shorter than
	 * four characters throws.
	 */
	public String PasswordbyBirthday(String in_birthday){
		String str = in_birthday.substring(0, 4)+"/oo/oo";
		return str;
	}

	/**
	 * Replaces the last four characters, e.g. "A123456789" becomes "A12345oooo". An id of four
	 * characters or fewer becomes "oooo".
	 */
	public String PasswordbyID(String in_id){
		String str ="";
		if(in_id.length()>4){
			str = in_id.substring(0, in_id.length()-4)+"oooo";
		}else{
			str = "oooo";
		}
		return str;
	}
}
