/*
 * Shows a quick-registration screen for an appointment record passed in as a string array, and
 * lets the user register for an open session of the same doctor. On a background HandlerThread,
 * run queries one web service for date ranges and a second for sessions in that span, then
 * filters, sorts and labels them; the picker dialog changes the selection. The send button posts
 * Registered to the same thread, which looks up the patient, calls one of two registration
 * services and hands the reply to doRegistered. doRegistered builds the result record, may store
 * it, and opens the completion screen. onActivityCreated must run first, because it sets activity,
 * hos_id, language and the appointment fields that both background tasks read and overwrite.
 */
package app.SPH.org.HostRecord;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.SPH.org.R;
import app.SPH.org.Registered.Act_RegComplete;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.Table;
import app.SPH.org.Utility.TimeUtility;
import app.SPH.org.Utility.WebServiceSPH;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Runnable side is the schedule lookup posted in onActivityCreated, the click listener serves
 * the two buttons, and the dialog listener receives the picker's choice.
 */
@SuppressLint("NewApi")
public class Frag_QuickReg extends Fragment implements Runnable,View.OnClickListener,OnDialogFragmentListener{
	
	LayoutInflater myinflater;
	Database mdatabase;
	/**
	 * One worker thread for the schedule lookup and Registered, so they run one at a time in the
	 * order they were posted.
	 */
	HandlerThread mythread;
	Handler myhand;
	FragmentActivity activity;
	Bundle bundle;
	/**
	 * Subtracted from the four-digit year of each start and end date; at 0 the year is kept as it
	 * is.
	 */
	int ROC=0;
	String[][] dbdata;
	//GetData
	String hos_id;
	/**
	 * The incoming record from the arguments key "Data"; indexes 2 to 24 are copied into the
	 * fields below, in the same layout that doRegistered builds.
	 */
	String[] regdata;
	String deptid,deptname,opddate,opdtime,estitime,doctorid,doctorname,subdoctorid,subdoctorname;
	String roomname,roomid,roomlocation,point,spoint,regnumber,memo,isfirst;
	//Data
	String patnumber,idnumber,idtype,name,birthday,address,telephone,cellphone,id;
	/**
	 * Sent as isShowName; the toggle sets it to "Y" when checked and "N" when not.
	 */
	String showname="Y";
	//Data
	ArrayList<String[]> date_data;
	//選擇的日期
	int date_select=0;
	/**
	 * Display labels that run parallel to date_data, so an index chosen in the picker maps
	 * straight back to the same row of date_data.
	 */
	String[] p_date;
	//WebService
	String weaktime,language;
	/**
	 * Set to the startDate of the first returned range and the endDate of the last one, in the
	 * order the service returns them; no min or max is computed.
	 */
	String firstdate,enddate;
	int year,month,day,hour,min;
	/**
	 * The arguments bundle, read in onActivityCreated.
	 */
	Bundle data;
	
	String issave;
	
	/**
	 * The bundle must hold a string array under "Data" with at least 25 entries, because
	 * onActivityCreated reads indexes 2 to 24.
	 */
	public static Frag_QuickReg newInstance(Bundle bundle){
        Frag_QuickReg fragment = new Frag_QuickReg();
        fragment.setArguments(bundle);
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myinflater=inflater;
		//建立View
        return myinflater.inflate(R.layout.frag_quickreg, container, false);
    }
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//取出相關資訊
		activity=this.getActivity();
		mdatabase = new Database(activity);
		//Dialog
		ShowDialogFragment((byte) 4, getString(R.string.quickreg),getString(R.string.loading), null, null);
		data=this.getArguments();
		regdata=data.getStringArray("Data");
		hos_id = Database.getHospital_ID(activity);
		language=Database.getLanguage(activity);
		((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.GONE);
		((TextView) activity.findViewById(R.id.act_2buttonframe_title)).setText(R.string.quickreg);
		
		// These fields start from the argument record; once the lookup succeeds, run replaces them
		// with the first sorted session.
		deptid = regdata[2];		//科別ID
		deptname = regdata[3];		//科別姓名
		opddate = regdata[4];		//就診日期
		opdtime = regdata[5];		//就診時段
		estitime = regdata[6];		//預估時間
		roomid = regdata[7];		//診間ID
		roomname = regdata[8];		//診間姓名
		roomlocation = regdata[9];	//診間位置
		point = regdata[10];		//總據點代號
		spoint = regdata[11];		//據點代號
		doctorid = regdata[12];		//醫師ID
		doctorname = regdata[13];	//醫師姓名
		subdoctorid = regdata[14];	//代診醫師ID
		subdoctorname = regdata[15];//代診醫師姓名
		regnumber = regdata[16];	//掛號號碼
		memo = regdata[17];			//掛號說明
		isfirst = regdata[18];		//是否為初診
		name = regdata[19];			//姓名
		id = regdata[20];			//ID
		// For example, "1/A123" gives idtype "1" and patnumber "A123". The id must contain '/',
		// because tempid[1] is read.
		String tempid[] = id.split("/");
		idtype = tempid[0];
		// Type "1" sends the number as patNumber; any other type sends it as idNumber, and the
		// other one is left empty.
		if(idtype.equals("1")){
			patnumber = tempid[1];
			idnumber = "";
		}
		else{
			patnumber = "";
			idnumber = tempid[1];
		}
		
		birthday = regdata[21];		//生日
		telephone = regdata[22];	//電話
		cellphone = regdata[23];	//手機
		address = regdata[24];		//地址
		activity.findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.GONE);
		
		//顯示出來
		((TextView)activity.findViewById(R.id.frag_quickreg_hospital)).setText(getString(R.string.hos_name));
		((TextView)activity.findViewById(R.id.frag_quickreg_date)).setText(TimeUtility.turnagoodday(activity,  opddate, opdtime, false));
		((TextView)activity.findViewById(R.id.frag_quickreg_clinic)).setText(roomlocation);
		((TextView)activity.findViewById(R.id.frag_quickreg_deptname)).setText(deptname);
		((TextView)activity.findViewById(R.id.frag_quickreg_doctorname)).setText(doctorname);
		// An empty or null memo shows the R.string.none text instead.
		if(memo!=null && memo.length()>0)
			((TextView)activity.findViewById(R.id.frag_quickreg_explannation)).setText(memo);
		else
			((TextView)activity.findViewById(R.id.frag_quickreg_explannation)).setText(getString(R.string.none));
		// The name is followed by a full-width comma; an empty name leaves the view as the layout
		// set it.
		if(name!=null && name.length()>0)
			((TextView)activity.findViewById(R.id.frag_quickreg_name)).setText(name+"，");
		ToggleButton toggleButton = ((ToggleButton)activity.findViewById(R.id.frag_quickreg_showname));
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					showname = "Y";
				else
					showname = "N";
			}
		});
		// This makes the toggle match showname's starting value of "Y". The listener fires only if
		// the checked state actually changes.
		toggleButton.setChecked(true);
		//Button
		((Button)activity.findViewById(R.id.frag_quickreg_anotherdate)).setOnClickListener(this);
		((Button)activity.findViewById(R.id.frag_quickreg_sent)).setOnClickListener(this);
		
		// The thread is created only when missing and is reused by onClick; onDestroy quits it and
		// clears both references.
		if(mythread==null){
			mythread=new HandlerThread("QuickReg");
			mythread.start();
		}
		if(myhand==null)
			myhand=new Handler(mythread.getLooper());
		//執行續
		myhand.post(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void run() {
		// Runs on the worker thread. Any exception, including parse errors, missing JSON keys, an
		// empty range list or no usable session, goes to the catch, which dismisses the loading
		// dialog and disables both buttons.
		try{
			//Web Service Parameter
			String ws_Address=getString(R.string.ws03);
			String[] key_name={"hospitalID"};
			String[] key_value={hos_id};
			// 連線 
			String getdata=WebServiceSPH.getWebServiceDataNoLoadingBar(activity,ws_Address, key_name, key_value,10000);
			if(getdata!=null){
				//將資訊存在字串陣列
				String jsondata=getdata.substring(getdata.indexOf("=")+1,getdata.lastIndexOf(";"));
				JSONObject json_total=new JSONObject(jsondata);
				String isSuccess = json_total.getString("isSuccess");
				String message = json_total.getString("message");
				// Only "Y" counts as success; anything else throws, so the general failure dialog
				// appears and the server message is not shown.
				if(isSuccess.equals("Y")){
					//取出JSONArray
					String jsondata_array;
					// The array is taken from the first '[' onward, which is the first array in
					// the reply.
					jsondata_array=jsondata.substring(jsondata.indexOf("["));
					JSONArray json_array=new JSONArray(jsondata_array);
					JSONObject json_data;
					List<String> tempfristdate = new ArrayList<String>();
					List<String> tempenddate = new ArrayList<String>();
					//限制日期	範圍
					for(int i=0;i<json_array.length();i++){
						json_data = json_array.getJSONObject(i);
						String startdate = json_data.getString("startDate");
						String enddate = json_data.getString("endDate");
						// startDate and endDate are read by position: characters 0 to 3 are the
						// year, 4 and 5 the month, and 6 and 7 the day.
						int  tye=Integer.parseInt(startdate.substring(0,4))-ROC;
						int  tye_e=Integer.parseInt(enddate.substring(0,4))-ROC;
						String tempdate =tye+"/"+startdate.substring(4,6)+"/"+startdate.substring(6,8)+"~"+tye_e+"/"+enddate.substring(4,6)+"/"+enddate.substring(6,8);
						tempfristdate.add(startdate);
						tempenddate.add(enddate);
					}
					// An empty range array makes get(0) throw, which leads to the failure path.
					firstdate = tempfristdate.get(0);
					enddate = tempenddate.get(tempenddate.size()-1);
					//Web Service Parameter
					String ws_Address2=getString(R.string.ws04);
					String[] key_name2={"hospitalID","language","opdBeginDate","opdEndDate","doctorID","deptID"};
					String[] key_value2={hos_id,language,firstdate,enddate,doctorid,deptid};
					//連線
					String getdata2=WebServiceSPH.getWebServiceDataNoLoadingBar(activity,ws_Address2, key_name2, key_value2,10000);
					String jsondata2=getdata2.substring(getdata2.indexOf("=")+1,getdata2.lastIndexOf(";"));
					json_total=new JSONObject(jsondata2);
					isSuccess = json_total.getString("isSuccess");
					message = json_total.getString("message");
					// If the server rejects this call, its message is shown and both buttons are
					// disabled; the loading dialog is still dismissed after the if chain.
					if(isSuccess.equals("Y")){
						jsondata_array=jsondata2.substring(jsondata2.indexOf("["));
						JSONArray s_json_array=new JSONArray(jsondata_array);
						//有查到看診內容
						if(s_json_array.length()>0){
							List<String[]> tempdata=new ArrayList<String[]>();
							for(int i=0;i<s_json_array.length();i++){
								// Column layout for each session: 0 dept, 2 date, 3 weekday, 4
								// time slot, 5 room, 10 doctor, 14 isFull, 15 canReg and 16 memo.
								String	data[] = new String[17];
								JSONObject jsondata_2 = s_json_array.getJSONObject(i);
								data[0]=jsondata_2.getString("deptID");	//科別代號
								data[1]=jsondata_2.getString("deptName");	//科別名稱
								data[2]=jsondata_2.getString("opdDate");	//就診日期
								data[3]=jsondata_2.getString("weekDay");	//星期一到日的其中一天
								data[4]=jsondata_2.getString("opdTimeID");	//就診時段
								data[5]=jsondata_2.getString("roomID");		//診間代號
								data[6]=jsondata_2.getString("roomName");	//診間名稱
								data[7]=jsondata_2.getString("roomLocation");//診間位置
								data[8]=jsondata_2.getString("pointID");		//總據點代號
								data[9]=jsondata_2.getString("spointID");	//據點代號
								data[10]=jsondata_2.getString("doctorID");	//醫師代號
								data[11]=jsondata_2.getString("doctorName"); //醫師姓名
								data[12]=jsondata_2.getString("subDoctorID");//代診醫師代號
								data[13]=jsondata_2.getString("subDoctorName");//代診醫師姓名
								data[14]=jsondata_2.getString("isFull");		//是否額滿
								data[15]=jsondata_2.getString("canReg");		//是否開放Mobile預約掛號
								data[16]=jsondata_2.getString("memo");		//備註說明
								// A session is kept only if it has a non-empty room, the same
								// doctor as the current doctorid, isFull "N" and canReg "Y".
								if(data[5]!=null && data[5].length()>0 && data[10].equals(doctorid) && data[14].equals("N") && data[15].equals("Y")){
									tempdata.add(data);
								}
							}
							// Sorting compares strings, first by opdDate and then, for equal
							// dates, by opdTimeID.
							Collections.sort(tempdata,new Comparator(){
								public int compare(Object obj, Object another) {
									String[] s_obj = (String[])obj;
									String[] s_another = (String[])another;
									int i = s_obj[2].compareTo(s_another[2]);  
				                    if (i == 0) {
				                    	return s_obj[4].compareTo(s_another[4]);
				                 	}
									return i;
								}
                        	});
							//填入物件儲存
							date_data=new ArrayList<String[]>(tempdata);
							//列出所有的日期單	
							p_date=new String[date_data.size()];
							for(int j=0;j<date_data.size();j++){
								p_date[j]=TimeUtility.turnagoodday(activity,  date_data.get(j)[2], date_data.get(j)[3],  date_data.get(j)[4], false);
							}
							// date_select starts at 0, so the first sorted session replaces the
							// argument fields; estitime and regnumber keep their argument values.
							// If every row was filtered out, get(0) throws and the failure path
							// runs.
							if(date_select!=-1){
								deptid = date_data.get(date_select)[0];	 	//科別代號
								deptname = date_data.get(date_select)[1];	//科別名稱
								opddate = date_data.get(date_select)[2];	//就診日期
								opdtime = date_data.get(date_select)[4];	//就診時段
								roomid = date_data.get(date_select)[5];		//診間代號
								roomname = date_data.get(date_select)[6];	//診間名稱
								roomlocation = date_data.get(date_select)[7];//診間位置
								point = date_data.get(date_select)[8];		//總據點代號
								spoint = date_data.get(date_select)[9];		//據點代號
								doctorid = date_data.get(date_select)[10];	//醫師代號
								doctorname = date_data.get(date_select)[11]; //醫師姓名
								subdoctorid = date_data.get(date_select)[12];//代診醫師代號
								subdoctorname = date_data.get(date_select)[13];//代診醫師姓名
								memo = date_data.get(date_select)[16];		//備註說明
							}
							
						}else{
							throw new Exception("nodata");
						}
						//檢查是否都為空
						if(p_date==null || p_date.length<=0)
							throw new Exception("nodata");
						//更新畫面
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(isVisible()){
									String tempdate = TimeUtility.turnagoodday(activity, opddate, opdtime, true);
									((TextView)activity.findViewById(R.id.frag_quickreg_date)).setText(tempdate);
									((TextView)activity.findViewById(R.id.frag_quickreg_deptname)).setText(deptname);
									((TextView)activity.findViewById(R.id.frag_quickreg_clinic)).setText(roomlocation);
									((TextView)activity.findViewById(R.id.frag_quickreg_doctorname)).setText(doctorname);
									((TextView)activity.findViewById(R.id.frag_quickreg_explannation)).setText(memo);
									((TextView)activity.findViewById(R.id.frag_quickreg_date)).setText(p_date[date_select]);
								}
							}
						});
					}
					else{
						ShowDialogFragment((byte) 0, getString(R.string.error),message , getString(R.string.confirm), null);
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								((Button)activity.findViewById(R.id.frag_quickreg_anotherdate)).setEnabled(false);
								((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(false);
							}
						});
					}
				}
				else{
					throw new Exception("No Data");
				}
			}
			else{
				throw new Exception("No Data");
			}
			// This is reached after success and after a server-side rejection of the second call.
			DismissAlertDialogFragment("MessageDialogFragment4");
		}catch(Exception e){
			//ProgressDialog Dismis
			DismissAlertDialogFragment("MessageDialogFragment4");
			
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ShowDialogFragment((byte) 0, getString(R.string.error),getString(R.string.error_webservicefail) , getString(R.string.confirm), null);
					((Button)activity.findViewById(R.id.frag_quickreg_anotherdate)).setEnabled(false);
					((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(false);
				}
			});
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frag_quickreg_anotherdate://選其他日期
			// The picker lists p_date with index 0 selected first; its result comes back to
			// onDialogFragmentClick as type 6.
			ShowPickerFragment(getString(R.string.selectadate), p_date, 0, getString(R.string.confirm), getString(R.string.cancel_btn));
			break;
		case R.id.frag_quickreg_sent://直接掛號
			((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(false);
			// The thread is created again if missing; posting to the same worker makes Registered
			// run after any schedule lookup that is still pending.
			if(mythread==null){
				mythread=new HandlerThread("QuickReg");
				mythread.start();
			}
			if(myhand==null)
				myhand=new Handler(mythread.getLooper());
			//執行續
			myhand.post(Registered);
			break;
		default:
			break;
		}
	}

	//設定連結中的預設View
	public void setProcessView(final boolean emp,final boolean pro,final boolean ret){
			// emp shows the empty-state container, pro shows its progress bar and ret shows its
			// refresh layout. The no-data view appears only when both pro and ret are false, and
			// emp false hides the whole container.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					//檢查是否為顯示頁面
					if(isVisible()){
						if(emp){//是否啟動
							activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.VISIBLE);
							//連線
							if(pro)
								activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.VISIBLE);
							else
								activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.GONE);
							//重新整理
							if(ret)
								activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.VISIBLE);
							else
								activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.GONE);
							//沒有資料
							if(pro || ret)
								activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.GONE);
							else
								activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.VISIBLE);
						}else
							activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.GONE);
					}
				}
			});
	}
	
	@Override
	public void onDestroy() {
		// removeCallbacks drops only tasks that have not started. quit stops the looper, so a task
		// that is already running finishes, but nothing later in the queue runs.
		super.onDestroy();
		//關閉執行續
		if(myhand!=null){
			myhand.removeCallbacks(this);
			myhand.removeCallbacks(Registered);
			myhand=null;
		}
		if(mythread!=null){
			mythread.quit();
			mythread=null;
		}
	}
	
	/**
	 * Looks up the patient through ws11, then overwrites patnumber, idnumber, idtype, name,
	 * isfirst and memo from the first array item. It waits 500 ms and then calls the first-visit
	 * service ws06 when isfirst is "Y", or ws05 otherwise. doRegistered handles either reply.
	 */
	Runnable Registered = new Runnable(){

		@Override
		public void run() {
			String jsondata = new String();
			//Web Service Parameter
			String ws_Address=getString(R.string.ws11);
			String[] key_name={"hospitalID","language","patNumber","idNumber","idType","birthday"};
			// The birthday is passed through TimeUtility.BirthdayNoSlash here; the ws06 call below
			// sends the stored birthday as it is, while ws05 converts it again.
			String[] key_value={hos_id,language,patnumber,idnumber,idtype,TimeUtility.BirthdayNoSlash(birthday)};
			try{
				// 連線 
				String getdata=WebServiceSPH.getWebServiceData(activity,ws_Address, key_name, key_value,30000);
				if(getdata!=null && getdata.length()>0){
					//將資訊存在字串陣列
					jsondata=getdata.substring(getdata.indexOf("=")+1,getdata.lastIndexOf(";"));
					JSONObject json_total=new JSONObject(jsondata);
					String isSuccess = json_total.getString("isSuccess");
					String message = json_total.getString("message");
					if(isSuccess.equals("Y")){
						//取出JSONArray
						String jsondata_array;
						jsondata_array=jsondata.substring(jsondata.indexOf("["));
						if(jsondata_array!=null || jsondata_array!=""){
							JSONArray json_array=new JSONArray(jsondata_array);
							// Only the first patient entry is used; an empty array throws and goes
							// to the catch.
							JSONObject json_data = json_array.getJSONObject(0);
							patnumber = json_data.getString("patNumber");
							idnumber = json_data.getString("idNumber");
							idtype = json_data.getString("idType");
							name = json_data.getString("name");
							isfirst = json_data.getString("isFirst");
							memo = json_data.getString("memo");
						}
						
						if(isfirst.equals("Y")){
							//Web Service Parameter
							String ws_Address2=activity.getString(R.string.ws06);
							String[] key_name2={"hospitalID","language","patNumber","idNumber","idType","birthday","isShowName","opdDate","deptID","opdTimeID","doctorID","roomID","subDoctorID",
									"name","gender","blood","allergy","marry","telephone","cellphone","address","cityCode","districtCode","ip"};
							// The first-visit call sends empty strings for gender, blood, allergy,
							// marriage, city, district and ip.
							String[] key_value2={hos_id,language,patnumber,idnumber,idtype,birthday,showname,opddate,deptid,opdtime,doctorid,roomid,subdoctorid,
									name,"","","","",telephone,cellphone,address,"","",""};
							//連線
							SystemClock.sleep(500L);
							String getdata2=WebServiceSPH.getWebServiceData(activity,ws_Address2, key_name2, key_value2,40000);
							doRegistered(getdata2);
						}else{
							//Web Service Parameter
							String ws_Address2=activity.getString(R.string.ws05);
							String[] key_name2={"hospitalID","language","patNumber","idNumber","idType","birthday","isShowName","opdDate","deptID","opdTimeID","doctorID","roomID","subDoctorID","ip"};
							String[] key_value2={hos_id,language,patnumber,idnumber,idtype,TimeUtility.BirthdayNoSlash(birthday),showname,opddate,deptid,opdtime,doctorid,roomid,subdoctorid,""};
							//連線
							SystemClock.sleep(500L);
							String getdata2=WebServiceSPH.getWebServiceData(activity,ws_Address2, key_name2, key_value2,30000);
							doRegistered(getdata2);
						}
					}else{
						// On a server rejection, its message is shown and send is enabled again,
						// so the user can retry.
						ShowDialogFragment((byte) 0, getString(R.string.error),message , getString(R.string.confirm), null);
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(true);
							}
						});
					}
				}else
					throw new Exception("No Data");
			}catch(Exception e){
				// Any exception shows the general web-service failure and enables send again.
				e.printStackTrace();
				ShowDialogFragment((byte) 0, getString(R.string.error),getString(R.string.error_webservicefail), getString(R.string.confirm), null);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(true);
					}
				});
			}
		}
	};

	//取得資訊後的後續動作
	public void doRegistered(String getdata){
		// Turns a registration reply into a 26-element record in the same layout as the "Data"
		// argument. A null or empty reply only enables send again. A failure reply shows the
		// server message. A parse error shows the no-response message. Each of these returns
		// early, so no activity is started.
		bundle=new Bundle();
		String[] regdata;
		// This local mdatabase hides the field; it is created at the end of the first try, so the
		// second try only runs once it exists.
		Database mdatabase;
		try{
			if(getdata==null || getdata.length()<=0){
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(true);
					}
				});
				return;
			}
			//將資訊存在字串陣列
			String jsondata=getdata.substring(getdata.indexOf("=")+1,getdata.lastIndexOf(";"));
			JSONObject json_total=new JSONObject(jsondata);
			String isSuccess = json_total.getString("isSuccess");
			String message = json_total.getString("message");
			if(!isSuccess.equals("Y")){
				ShowDialogFragment((byte) 0, getString(R.string.error),message , getString(R.string.confirm), null);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(true);
					}
				});
				return;
			}
			//取出JSONArray
			String jsondata_array;
			jsondata_array=jsondata.substring(jsondata.indexOf("["));
			JSONArray json_array=new JSONArray(jsondata_array);
			JSONObject json_data = json_array.getJSONObject(0);
			regdata = new String[26];
			regdata[0]=null;
			// Index 1 defaults to "0" and becomes "1" only when the history setting below is "1".
			regdata[1]="0";
			regdata[2]=json_data.getString("deptID");	//科別代號
			regdata[3]=json_data.getString("deptName");	//科別名稱
			regdata[4]=json_data.getString("opdDate");	//就診日期
			regdata[5]=json_data.getString("opdTimeID");	//就診時段
			regdata[6]=json_data.getString("estiTime");	//預估時間
			regdata[7]=json_data.getString("roomID");		//診間代號
			regdata[8]=json_data.getString("roomName");	//診間名稱
			regdata[9]=json_data.getString("roomLocation");//診間位置
			// Indexes 10 and 11 are left empty, while indexes 18 to 24 come from this fragment's
			// fields, not from the reply.
			regdata[10]="";	//總據點代號
			regdata[11]="";	//據點代號
			regdata[12]=json_data.getString("doctorID");	//醫師代號
			regdata[13]=json_data.getString("doctorName"); //醫師姓名
			regdata[14]=json_data.getString("subDoctorID");//代診醫師代號
			regdata[15]=json_data.getString("subDoctorName");//代診醫師姓名
			regdata[16]=json_data.getString("regNumber");	//看診號碼
			regdata[17]=json_data.getString("memo");		//備註說明
			regdata[18]=isfirst;		//是否為初診
			regdata[19]=json_data.getString("name");	//姓名
			// id is the "type/number" string from the arguments, which keeps index 20 in the
			// format onActivityCreated splits.
			regdata[20]=id;	//ID
			regdata[21]=birthday;	//生日
			regdata[22]=telephone;		//電話
			regdata[23]=cellphone;		//手機
			regdata[24]=address;	//地址
			regdata[25]="";
			mdatabase = new Database(activity);
		}catch(Exception e){
			ShowDialogFragment((byte) 0,null,getString(R.string.webservicenorespond),getString(R.string.confirm),null);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(true);
				}
			});
			return;
		}
		try{
			//存入資料庫
			if(mdatabase.search("sysdata",new String[]{"no"}, new String[]{"0",})!=null){
				String savehistory = mdatabase.search("sysdata", Table.System.getsettingcolumn())[0][1];
				if(savehistory.equals("1")){
					regdata[1] = savehistory;
					mdatabase.insert("patdata", regdata);
				}
			}
			// The record goes to Act_RegComplete under "reg", and this activity is finished, so
			// Back does not return to the form.
			bundle.putStringArray("reg",regdata);
			
			Intent intent=new Intent();
			intent.setClass(activity, Act_RegComplete.class);
			intent.putExtras(bundle);
			startActivity(intent);
			activity.finish();
		}catch(Exception e){
			
		}
	}

	@Override
	public void onDialogFragmentClick(int type,int button, String string) {
		// Type 0 message dialogs need no follow-up; type 6 is the date picker, whose string is the
		// chosen index as decimal text.
		switch (type) {
		case 0:
			if(string.equals(getString(R.string.webservicenorespond))){
				
			}else{
				
			}
			break;
		case 6:
			if(button==DialogInterface.BUTTON_POSITIVE){
				date_select = Integer.parseInt(string);
				// The chosen row's fields replace the current selection, which the next Registered
				// sends. Only the date and clinic views are refreshed here, and send is enabled.
				if(date_select!=-1){
					deptid = date_data.get(date_select)[0];	 	//科別代號
					deptname = date_data.get(date_select)[1];	//科別名稱
					opddate = date_data.get(date_select)[2];	//就診日期
					opdtime = date_data.get(date_select)[4];	//就診時段
					roomid = date_data.get(date_select)[5];		//診間代號
					roomname = date_data.get(date_select)[6];	//診間名稱
					roomlocation = date_data.get(date_select)[7];//診間位置
					point = date_data.get(date_select)[8];		//總據點代號
					spoint = date_data.get(date_select)[9];		//據點代號
					doctorid = date_data.get(date_select)[10];	//醫師代號
					doctorname = date_data.get(date_select)[11]; //醫師姓名
					subdoctorid = date_data.get(date_select)[12];//代診醫師代號
					subdoctorname = date_data.get(date_select)[13];//代診醫師姓名
					memo = date_data.get(date_select)[16];		//備註說明
					
					String tempdate = TimeUtility.turnagoodday(activity,  opddate, opdtime, true);
					((TextView)activity.findViewById(R.id.frag_quickreg_date)).setText(tempdate);
					((TextView)activity.findViewById(R.id.frag_quickreg_clinic)).setText(roomlocation);
					((Button)activity.findViewById(R.id.frag_quickreg_sent)).setEnabled(true);
				}
			}
			break;
		default:
			break;
		}
	}

	//顯示提示Dialog
	public void ShowDialogFragment(byte mtype,String title,String message,String msg_btn,String cancel_btn){
		// A dialog is shown only when no fragment already has the tag
		// "MessageDialogFragment"+mtype, so each type appears at most once. Types 1 and 2 create
		// no dialog.
		if(CheckDialogIsDismiss("MessageDialogFragment"+mtype)){
			FragmentManager fmanager= activity.getSupportFragmentManager();
			MessageDialogFragment m_Dialog =null;
			switch(mtype){
			case 0:
				m_Dialog = MessageDialogFragment.newMessageDialog(title, message, msg_btn, cancel_btn);
				break;
			case 1:
				
				break;
			case 2:
				
				break;
			case 3:
				m_Dialog = MessageDialogFragment.newProgressDialog(title, message);
				break;
			case 4:
				m_Dialog = MessageDialogFragment.newWebServiceDialog(title, message, msg_btn);
				break;
			}
			if(m_Dialog!=null){
				// The listener routes button presses back to onDialogFragmentClick, together with
				// the dialog's type.
				m_Dialog.setOnDialogFragmentListener(this);
				m_Dialog.show(fmanager, "MessageDialogFragment"+mtype);
			}
		}
	}
	
	//顯示滾輪Dialog
	private void ShowPickerFragment(String title,String[] formlist,int fromList_Select,String msg_btn,String cancel_btn){
		// The tag uses type 6, which matches the case that onDialogFragmentClick handles for the
		// picker result.
		if(CheckDialogIsDismiss("MessageDialogFragment"+6)){
			FragmentManager fmanager= activity.getSupportFragmentManager();
			MessageDialogFragment m_Dialog = MessageDialogFragment.newNumberPickerDialog(title, formlist, fromList_Select, msg_btn, cancel_btn);
			if(m_Dialog!=null){
				m_Dialog.setOnDialogFragmentListener(this);
				m_Dialog.show(fmanager, "MessageDialogFragment"+6);
			}
		}
	}
	
	//檢查對話盒是否已經消失
	private boolean CheckDialogIsDismiss(final String Dialog_TAG_){
		FragmentManager fragm;
		fragm=this.getActivity().getSupportFragmentManager();
		// The result is true when no fragment with the tag is attached, meaning a new dialog of
		// that type may be shown.
		Fragment m_Dialog=fragm.findFragmentByTag(Dialog_TAG_);
		if(m_Dialog==null){
			return true;
		}else
			return false;
	}
	
	//使Dialog消失
	private void DismissAlertDialogFragment(String Dialog_TAG_){
		FragmentManager fragm;
		fragm=this.getActivity().getSupportFragmentManager();
		// The tagged fragment is cast to DialogFragment and dismissed; a missing tag does nothing.
		DialogFragment m_Dialog=(DialogFragment) fragm.findFragmentByTag(Dialog_TAG_);
		if(m_Dialog!=null)
			m_Dialog.dismiss();
	}
	
}
