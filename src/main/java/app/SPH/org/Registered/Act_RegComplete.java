/*
 * Shows a finished registration and lets the user set a reminder before going to the home page.
 * onCreate reads the saved reminder flags from the sysdata table, copies the registration fields
 * out of the reg string array in the starting intent, and derives a default reminder time from the
 * clinic date and slot. Pressing complete stores a reminder row and schedules an alarm when
 * reminders are on, then offers to add the patient as a friend if no friend row matches. Dialog
 * answers return through onDialogFragmentClick, keyed by the type passed to ShowDialogFragment.
 */
package app.SPH.org.Registered;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.SPH.org.HomePage;
import app.SPH.org.R;
import app.SPH.org.Utility.AlarmController;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.Table;
import app.SPH.org.Utility.TimeUtility;

import java.util.Calendar;

public class Act_RegComplete extends FragmentActivity implements View.OnClickListener,OnDialogFragmentListener{
	String deptid,deptname,hos_name;
	String opddate,opdtime,roomid,roomname,pointid,doctorid,doctorname,subdoctorname,regnumber,name,id,spointid,memo,isfirst;
	String birthday;
	String estitime,roomlocation;
	String dbno;
	
	/**
	 * goodtime is the display text and weaktime the database form of the reminder time; onCreate
	 * and the picker result always set both together.
	 */
	String goodday,goodtime,weaktime;
	/**
	 * Flags held as the strings 0 or 1; they stay 0 if reading sysdata fails.
	 */
	String issave = "0",isweak = "0";
	/**
	 * Reminder time parts, with month 1 to 12 as parsed from opddate.
	 */
	int year,month,day,hour,min;
	
	Button btnok;
	int progress=0;
	
	Resources res;
	
	Database db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reg_complete);
		
		db=new Database(this);
		// The first search only checks that the row with no 0 exists; the settings come from the
		// first row of a second search, isweak from column 0 and issave from column 1.
		try{	
			//get save weaktime and isweak setting
			String[][] s =db.search("sysdata", new String[] {"no"},new String[] {"0"});
			if (s==null) {
				Toast.makeText(this, R.string.error_systeminitfail, Toast.LENGTH_LONG).show();
			}else{
				s=db.search("sysdata", Table.System.getsettingcolumn());
				isweak = s[0][0];
				issave = s[0][1];
			}
		}catch(Exception e){
			Toast.makeText(this, R.string.error_systeminitfail, Toast.LENGTH_LONG).show();
		}
		
		// The reminder time view is clickable and blue only while reminders are on.
		if(isweak.equals("1")){
			progress=16;
			TextView weaker = (TextView) this.findViewById(R.id.act_regcomplete_weaktime);
			weaker.setEnabled(true);
			weaker.setTextColor(Color.BLUE);
		}else{
			progress=0;
			TextView weaker = (TextView) this.findViewById(R.id.act_regcomplete_weaktime);
			weaker.setEnabled(false);
			weaker.setTextColor(Color.GRAY);
		}
		
		hos_name=db.getHospital_Name();
		
		// Indexes 0, 1 and 14 of the array are not read here.
		String[] s = getIntent().getExtras().getStringArray("reg");
		deptid=s[2];
		deptname=s[3];
		opddate=s[4];
		opdtime=s[5];
		estitime=s[6];
		roomid=s[7];
		roomname=s[8];
		roomlocation=s[9];
		pointid=s[10];
		spointid=s[11];
		doctorid=s[12];
		doctorname=s[13];
		subdoctorname=s[15];
		regnumber=s[16];
		memo=s[17];
		isfirst=s[18];
		name=s[19];
		id=s[20];
		birthday=s[21];
		birthday = TimeUtility.BirthdayNoSlash(birthday);
		goodday=TimeUtility.turnagoodday(this,opddate,opdtime,true);
		
		((TextView)this.findViewById(R.id.act_regcomplete_hospital)).setText(hos_name);
		((TextView)this.findViewById(R.id.act_regcomplete_date)).setText(goodday);
		((TextView)this.findViewById(R.id.act_regcomplete_deptname)).setText(deptname);
		((TextView)this.findViewById(R.id.act_regcomplete_roomname)).setText(roomlocation);
		((TextView)this.findViewById(R.id.act_regcomplete_doctorname)).setText(doctorname);
		((TextView)this.findViewById(R.id.act_regcomplete_regnumber)).setText(regnumber);
		((TextView)this.findViewById(R.id.act_regcomplete_memo)).setText((memo==null||memo.length()==0)?getString(R.string.none):memo);
		((TextView)this.findViewById(R.id.act_regcomplete_estitime)).setText((estitime==null||estitime.length()==0)?getString(R.string.none):estitime);
		
		ToggleButton showname = (ToggleButton) this.findViewById(R.id.act_regcomplete_showname);
		// Registered before setChecked below, so a checked start also passes through this
		// listener.
		showname.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isweak = "1";
					TextView weaker = (TextView) Act_RegComplete.this.findViewById(R.id.act_regcomplete_weaktime);
					weaker.setEnabled(true);
					weaker.setTextColor(Color.BLUE);
				}else{
					isweak = "0";
					TextView weaker = (TextView) Act_RegComplete.this.findViewById(R.id.act_regcomplete_weaktime);
					weaker.setEnabled(false);
					weaker.setTextColor(Color.GRAY);
				}
			}
		});
		if(isweak.equals("1")){
			showname.setChecked(true);
		}else{
			showname.setChecked(false);
		}
		
		TextView weakview=(TextView) this.findViewById(R.id.act_regcomplete_weaktime);
		weakview.setOnClickListener(this);
		
		//time restore
		year=Integer.parseInt(opddate.substring(0, 4));
		month=Integer.parseInt(opddate.substring(4, 6));
		day=Integer.parseInt(opddate.substring(6, 8));
		// opd time slot: 0 dawn, 1 morning, 2 afternoon, 3 night
		switch(Integer.parseInt(opdtime)){
		case 0:
			hour=6;
			min=0;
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
		goodtime=TimeUtility.TimeToText(this,year,month,day,hour,min,false);
		weaktime=TimeUtility.TimeToDBTime(year,month,day,hour,min,false);			
		weakview.setText(goodtime);
		
		((Button)this.findViewById(R.id.act_regcomplete_complete)).setOnClickListener(this);
		
	}
	/**
	 * Set false while a click is handled and back to true after the 500 ms sleep at the end of
	 * onClick.
	 */
	private boolean canclick=true;
	@Override
	public void onClick(View v) {
		if(canclick){
			
			canclick=false;
			switch (v.getId()) {
			case R.id.act_regcomplete_complete:
				Database db=new Database(this);
				if(isweak.equals("1")){//Record data
					try{
						// Row for alarmdata: a leading null, the registration fields, the isweak
						// flag, the reminder time in database form, the patient name, id and
						// birthday, and an empty last field; the same array goes to the alarm
						// under the Data key.
						String[] time = new String[]{null,deptid,deptname,opddate,opdtime,estitime,roomid,roomname,roomlocation,doctorid,doctorname,subdoctorname,
								regnumber,memo,this.isfirst,this.isweak,this.weaktime,this.name,this.id,this.birthday,""};
						db.insert("alarmdata", time);
						
						Calendar cal=Calendar.getInstance();
						// Calendar months start at 0, hence month-1; seconds are set to 0.
						cal.set(year, month-1, day, hour, min, 0);
						long timeInMillis=cal.getTimeInMillis();
						cal.setTimeInMillis(timeInMillis);
						Bundle s=new Bundle();
						s.putStringArray("Data",time);
						
						// The alarm key joins the dept id, date, slot, room id and doctor id.
						AlarmController.setAlarm(this, s, deptid+opddate+opdtime+roomid+doctorid, timeInMillis);
					}catch(Exception e){
						ShowDialogFragment((byte) 0, getString(R.string.error),getString(R.string.error_databasefail), getString(R.string.confirm), null);
					}
				}
				// A friend must match on both id and birthday; with no match the add-friend prompt
				// shows, otherwise the home page opens at once.
				String[][] isfriends=db.search("friends", new String[] {"id","birthday"},new String[] {this.id,this.birthday});
				if (isfriends==null||isfriends.length==0) {
					ShowDialogFragment((byte) 0, getString(R.string.newdata),getString(R.string.isaddfriend), getString(R.string.yes), getString(R.string.no));
				}else {
					Intent i=new Intent();
					i.setClass(Act_RegComplete.this, HomePage.class);
					startActivity(i);
				}				
				break;
				
			case R.id.act_regcomplete_weaktime:
				ShowDialogFragment((byte) 2,year,month,day,hour,min);				
				break;
			}
			// Blocks the UI thread for 500 ms before canclick is reset.
			SystemClock.sleep(500);
			canclick=true;
		}
		
	}
	@Override
	public void onDialogFragmentClick(int id, int which, String msg) {
		switch(id){
			case 0:
				// Type-0 dialogs share id 0, so the message text tells the add-friend prompt apart
				// from the error dialog.
				if(msg.equals(getString(R.string.isaddfriend))){
					// Either answer opens the home page; only yes inserts a friend row of name, id
					// and birthday with empty trailing fields.
					if(which==DialogInterface.BUTTON_POSITIVE){
						String[] s=new String[]{null,name,this.id,birthday,"","","",""};
						
						Database db=new Database(this);
						db.insert("friends", s);
					}
					
					Intent i=new Intent();
					i.setClass(Act_RegComplete.this, HomePage.class);
					startActivity(i);
				}else{
					((Button)this.findViewById(R.id.act_regcomplete_complete)).setEnabled(true);
				}
				break;
			case 2:
				if(which==DialogInterface.BUTTON_POSITIVE){
					goodtime=TimeUtility.MsgToText(this,msg,false);
					
					// msg holds year/month/day/hour/minute; the month part is treated as 0-based
					// and raised by one, so 2 becomes 3.
					String[] date=msg.split("/");
					year=Integer.parseInt(date[0]);
					month=Integer.parseInt(date[1]);
					month++;
					day=Integer.parseInt(date[2]);
					hour=Integer.parseInt(date[3]);
					min=Integer.parseInt(date[4]);
					weaktime=TimeUtility.TimeToDBTime(year,month,day,hour,min,false);
					
					TextView weaker = (TextView) this.findViewById(R.id.act_regcomplete_weaktime);
					weaker.setText(goodtime);
					
					this.findViewById(R.id.act_regcomplete_complete).requestFocus();
				}
				break;
		}
	}
	// type: 0 message, 1 date picker, 2 date-time picker, 3 progress
	private void ShowDialogFragment(byte type,Object...messages){
		if(CheckDialogIsDismiss("MessageDialogFragment"+type)){
			FragmentManager fm = getSupportFragmentManager();
			MessageDialogFragment dialog = null;
			DateDialogFragment datedialog = null;
			switch(type){
				case 0:
					dialog=MessageDialogFragment.newMessageDialog((String) messages[0], (String) messages[1],(String)  messages[2], (String) messages[3]);
					break;
				case 1:
					// The date picker takes a 0-based month, hence the -1.
					datedialog=DateDialogFragment.newDatePickerDialog((Integer) messages[0], ((Integer) messages[1]) - 1,(Integer) messages[2]);
					break;
				case 2:
					datedialog=DateDialogFragment.newDateTimePickerDialog(getString(R.string.confirm),getString(R.string.cancel_btn),(Integer) messages[0], (Integer) messages[1],(Integer) messages[2],(Integer) messages[3],(Integer) messages[4]);
					break;
				case 3:
					dialog=MessageDialogFragment.newProgressDialog((String) messages[0], (String) messages[1]);
					break;
			}
			if(dialog!=null){
				dialog.setOnDialogFragmentListener(this);
				dialog.show(fm, "MessageDialogFragment"+type);
			}else if(datedialog!=null){
				datedialog.setOnDialogFragmentListener(this);
				datedialog.show(fm, "MessageDialogFragment"+type);
			}
		}
	}
	
	//check dialog is exist
	private boolean CheckDialogIsDismiss(String tag){
		FragmentManager fm = getSupportFragmentManager();
		// True when no fragment with the tag is attached, so a new one may be shown.
		if(fm.findFragmentByTag(tag)==null){
			return true;
		}else{
			return false;
		}
	}
	
	//dismiss dialog
	private void DismissAlertDialogFragment(String tag){
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
		if(dialog!=null)dialog.dismiss();
	}
}
