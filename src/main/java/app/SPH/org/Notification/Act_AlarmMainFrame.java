/*
 * An activity that shows one appointment's details from a string array passed in the launching
 * intent. It lets the user turn a reminder on or off with a two-position seek bar and pick its
 * time, then save it or remove it. Saving writes the "alarmdata" table and schedules through
 * AlarmController; removing cancels the alarm and deletes the row. Cancelling the registration
 * runs run() on a HandlerThread, which calls a web service and then clears the local rows. Dialog
 * answers come back to onDialogFragmentClick, which routes them by dialog type and message text.
 * The alarm key is deptid+opddate+opdtime+roomid+doctorid, the same string for setAlarm and
 * cancelAlarm.
 */
package app.SPH.org.Notification;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.SPH.org.HomePage;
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

public class Act_AlarmMainFrame extends FragmentActivity implements Runnable, View.OnClickListener,
		OnDialogFragmentListener {

	String name;
	String id;
	String birthday;
	/**
	 * Positions 1 to 14 and 16 to 19 are read in onCreate; positions 0 and 15 are not read here.
	 */
	String[] alarmdata;
	String deptid;
	String deptname;
	String opddate;
	String opdtime;
	String estitime;
	String roomid;
	String roomname;
	String roomlocation;
	String doctorid;
	String doctorname;
	String subdoctorname;
	String regnumber;
	String memo;
	String hos_name;
	String hos_id;
	String language;
	Database mdatabase;
	String patnumber;
	String idnumber;
	String idtype;
	HandlerThread mythread;
	Handler myhand;
	/**
	 * Mirrors the seek bar position, 0 to 16, so the release handler can test where the thumb
	 * stopped.
	 */
	int progress = 0;
	String weaktime;
	String isfirst;
	/**
	 * Reminder time fields parsed from weaktime; month is one-based here, and Calendar.set in
	 * onClick subtracts one.
	 */
	int year;
	int month;
	int day;
	int hour;
	int min;
	/**
	 * "1" means the reminder is on and "0" means off; the complete button branches on it.
	 */
	String isweak = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_alarmframe);
		// The array must hold at least 20 entries, because index 19 is read below.
		alarmdata = this.getIntent().getExtras().getStringArray("Data");
		deptid = alarmdata[1];
		deptname = alarmdata[2];
		opddate = alarmdata[3];
		opdtime = alarmdata[4];
		estitime = alarmdata[5];
		roomid = alarmdata[6];
		roomname = alarmdata[7];
		roomlocation = alarmdata[8];
		doctorid = alarmdata[9];
		doctorname = alarmdata[10];
		subdoctorname = alarmdata[11];
		regnumber = alarmdata[12];
		memo = alarmdata[13];
		isfirst = alarmdata[14];
		weaktime = alarmdata[16];
		name = alarmdata[17];
		id = alarmdata[18];
		birthday = alarmdata[19];

		mdatabase = new Database(this);
		hos_name = mdatabase.getHospital_Name();
		hos_id = Database.getHospital_ID(this);
		language = Database.getLanguage(this);

		Button cbutton = (Button) findViewById(R.id.act_alarmframe_complete);
		cbutton.setOnClickListener(this);
		Button candelbutton = (Button) findViewById(R.id.act_alarmframe_cancel);
		candelbutton.setOnClickListener(this);

		TextView ctimeview = (TextView) findViewById(R.id.act_alarmframe_weaktime);
		ctimeview.setOnClickListener(this);
		// The time view starts disabled and gray to match isweak "0"; only the seek bar release
		// enables it.
		ctimeview.setEnabled(false);
		ctimeview.setTextColor(Color.GRAY);
		final SeekBar sbar = (SeekBar) findViewById(R.id.act_alarmframe_alarmseekbar);
		sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Act_AlarmMainFrame.this.progress = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// snap the switch-like seek bar to either end
				if (Act_AlarmMainFrame.this.progress > 8) {
					// Releasing at 9 jumps to 16 and turns the reminder on; releasing at 8 or
					// below drops to 0 in the else branch.
					Act_AlarmMainFrame.this.progress = 16;
					sbar.setProgress(Act_AlarmMainFrame.this.progress);
					isweak = "1";
					TextView ww = (TextView) findViewById(R.id.act_alarmframe_weaktime);
					ww.setEnabled(true);
					ww.setTextColor(Color.BLUE);
				} else {
					Act_AlarmMainFrame.this.progress = 0;
					sbar.setProgress(Act_AlarmMainFrame.this.progress);
					isweak = "0";
					TextView ww = (TextView) findViewById(R.id.act_alarmframe_weaktime);
					ww.setEnabled(false);
					ww.setTextColor(Color.GRAY);
				}
			}

		});
		// progress is still 0, so the bar opens in the off position.
		sbar.setProgress(progress);

		TextView hospital = (TextView) findViewById(R.id.act_alarmframe_hospital);
		hospital.setText(hos_name);
		TextView date = (TextView) findViewById(R.id.act_alarmframe_date);
		date.setText(opddate);
		TextView regtime = (TextView) findViewById(R.id.act_alarmframe_deptname);
		regtime.setText(deptname);
		TextView doctorname = (TextView) findViewById(R.id.act_alarmframe_doctorname);
		doctorname.setText(this.doctorname);

		TextView regnumberview = (TextView) findViewById(R.id.act_alarmframe_regnumber);
		regnumberview.setText(regnumber);
		TextView address = (TextView) findViewById(R.id.act_alarmframe_roomname);
		address.setText(roomlocation);
		TextView eti = (TextView) findViewById(R.id.act_alarmframe_estimatetime);
		eti.setText(estitime);
		TextView wti = (TextView) findViewById(R.id.act_alarmframe_weaktime);
		wti.setText(weaktime);
		// Spaces and colons become slashes so that year/month/day hour:minute splits into five
		// parts; each part must be numeric for parseInt.
		String[] wds = weaktime.replace(" ", "/").replace(":", "/").split("/");
		year = Integer.parseInt(wds[0]);
		month = Integer.parseInt(wds[1]);
		day = Integer.parseInt(wds[2]);
		hour = Integer.parseInt(wds[3]);
		min = Integer.parseInt(wds[4]);
		try {
			String[] whereclause = { deptid, opddate, opdtime, roomid,
					doctorid };
			String[] columns = Table.Alarm.getAlarmSettingColumns();
			// The lookup uses the same five values that make up the alarm key.
			String[][] result = mdatabase.search("alarmdata",
					columns, whereclause);
			if (result != null) {
				String strV = result[0][1];
				if (strV.length() > 0) {

				}
			}
		} catch (Exception e) {
			// Any database failure during the lookup only shows a toast; the screen stays open.
			Toast.makeText(this,
					getString(R.string.error_databasefail),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.act_alarmframe_complete) {// 完成
			if (isweak.equals("1")) {
				try {
					String isw = "1";
					// The chosen fields are converted to the text form stored in the weaktime
					// column.
					String time = TimeUtility.TimeToDBTime(year, month, day,
							hour, min, false);
					String[] whereclause = { deptid, opddate, opdtime, roomid,
							doctorid };
					String[] columns = Table.Alarm.getAlarmSettingColumns();

					String[] cl = { "isweak", "weaktime" };
					String[] args = { isw, time };
					Database db = new Database(this);
					int result = db.update("alarmdata", cl, args,
							columns, whereclause);
					// On CMD_FAILED no alarm is scheduled; the user sees only the error dialog.
					if (result == Database.CMD_FAILED) {
						ShowDialogFragment(
								(byte) 0,
								getString(R.string.error),
								getString(R.string.error_databasefail),
								getString(R.string.confirm), null);
					} else {
						Calendar cal = Calendar.getInstance();
						// Calendar months are zero-based, hence month - 1; seconds are set to 0.
						cal.set(year, month - 1, day, hour, min, 0);
						long setalarmtimes = cal.getTimeInMillis();
						cal.setTimeInMillis(setalarmtimes);
						Bundle ad = new Bundle();
						ad.putStringArray("Data", alarmdata);
						AlarmController.setAlarm(this, ad, deptid + opddate
								+ opdtime + roomid + doctorid,
								setalarmtimes);
						// This message text is matched in onDialogFragmentClick to return to
						// HomePage.
						ShowDialogFragment(
								(byte) 0,
								null,
								getString(R.string.settime_complete),
								getString(R.string.confirm), null);
					}
				} catch (Exception e) {
					ShowDialogFragment(
							(byte) 0,
							getString(R.string.error),
							getString(R.string.error_databasefail),
							getString(R.string.confirm), null);
				}
			} else {
				try {
					// With the reminder off, completing cancels the alarm under the same key,
					// deletes the row and closes the screen.
					AlarmController.cancelAlarm(this, deptid + opddate
							+ opdtime + roomid + doctorid);
					String[] whereclause = { deptid, opddate, opdtime, roomid,
							doctorid };
					String[] columns = Table.Alarm.getAlarmSettingColumns();
					Database db = new Database(this);
					db.delete("alarmdata", columns, whereclause);
					finish();
				} catch (Exception e) {

				}
			}
		}
		if (v.getId() == R.id.act_alarmframe_cancel) {// 取消掛號
			// Only asks; the yes answer arrives in onDialogFragmentClick, which starts the web
			// request.
			ShowDialogFragment((byte) 0, null,
					getString(R.string.deletereg_confirm),
					getString(R.string.yes), getString(R.string.no));
		}
		if (v.getId() == R.id.act_alarmframe_weaktime) {// 設定時間
			// Type 2 opens the date-time picker seeded with the current reminder fields.
			ShowDialogFragment((byte) 2, year, month,
					day, hour, min);
		}
	}

	@Override
	public void onDialogFragmentClick(int DialogType, int resultCode, String message) {
		if (DialogType == 2) {
			if (resultCode == DialogInterface.BUTTON_POSITIVE) {
				TextView yeartime = (TextView) findViewById(R.id.act_alarmframe_weaktime);
				// The picker returns its fields joined by slashes; more than five parts would
				// overrun ity.
				String[] oss = message.split("/");
				int[] ity = new int[5];
				for (int z = 0; z < oss.length; z++) {
					ity[z] = Integer.parseInt(oss[z]);
				}
				year = ity[0];
				// The month is raised by one to the one-based form the rest of the activity uses.
				month = ity[1] + 1;
				day = ity[2];
				hour = ity[3];
				min = ity[4];
				weaktime = TimeUtility.TimeToText(this, year, month, day, hour,
						min, false);
				yeartime.setText(weaktime);
			}
		}
		// Type 0 dialogs are told apart only by message text, so these string resources must
		// differ.
		if (DialogType == 0) {
			if (message.equals(getString(R.string.deletereg_confirm))) {
				if (resultCode == DialogInterface.BUTTON_POSITIVE) {
					if (mythread == null) {
						mythread = new HandlerThread("friend_progress");
						mythread.start();
					}
					// Posting only when the handler is new stops a second confirm from queuing
					// another request while one is pending.
					if (myhand == null) {
						myhand = new Handler(mythread.getLooper());
						myhand.post(this);
					}
				}
			} else if (message.equals(getString(R.string.deletereg_complete))) {
				Intent it = new Intent();
				it.setClass(this, HomePage.class);
				startActivity(it);
				finish();
			} else if (message.equals(getString(R.string.settime_complete))) {
				Intent it = new Intent();
				it.setClass(this, HomePage.class);
				startActivity(it);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a queued run and stops the looper so no new request starts after the activity is
		// gone.
		if (myhand != null) {
			myhand.removeCallbacks(this);
			myhand = null;
		}
		if (mythread != null) {
			mythread.quit();
			mythread = null;
		}
	}

	@Override
	public void run() {
		try {
			String UrlResource = getString(R.string.ws08);
			// The row's id is "type/number", built as Frag_search_result does: type "1" carries
			// the patient number, every other type the ID number; the other one goes out empty.
			idtype = id.substring(0, id.indexOf("/"));
			patnumber = "";
			idnumber = "";
			if (idtype.equals("1")) {
				patnumber = id.substring(id.indexOf("/") + 1);
			} else {
				idnumber = id.substring(id.indexOf("/") + 1);
			}
			// Keys pair with valuedata by position; ip is sent empty.
			String[] keydata = { "hospitalID", "language", "patNumber",
					"idNumber", "idType", "birthday", "opdDate", "deptID",
					"opdTimeID", "doctorID", "roomID", "ip" };
			String[] valuedata = { hos_id, language, patnumber, idnumber,
					idtype, birthday, opddate, deptid, opdtime, doctorid,
					roomid, "" };
			String backdata = WebServiceSPH.getWebServiceData(this,
					UrlResource, keydata, valuedata, 30000);
			if (backdata != null && backdata.length() > 0) {
				String head = "=";
				// The reply wraps JSON between the first '=' and the last ';'; for example,
				// x={...}; becomes {...}.
				backdata = backdata.substring(backdata.indexOf(head) + 1,
						backdata.lastIndexOf(";"));
				JSONObject jobb = new JSONObject(backdata);
				// A missing isSuccess or message key throws into the outer catch, which shows the
				// web-service-down dialog.
				String isSuccess = jobb.getString("isSuccess");
				String message = jobb.getString("message");
				if (isSuccess.equals("Y")) {
					try {
						// Parsing from the first '[' and reading processTime of the first element
						// must succeed. Otherwise the inner catch shows the database error and no
						// local data is removed.
						backdata = backdata.substring(backdata.indexOf("["));
						(new JSONArray(backdata))
								.getJSONObject(0).getString("processTime");

						AlarmController.cancelAlarm(this, deptid + opddate
								+ opdtime + roomid + doctorid);
						Database db = new Database(this);
						// patdata rows are matched by names, not ids, unlike the alarmdata delete
						// below.
						String[] whereclause = { deptname, opddate, opdtime,
								roomname, doctorname };
						String[] columns = { "deptname", "opddate", "opdtime",
								"roomname", "doctorname" };
						db.delete("patdata", columns,
								whereclause);
						db.delete("alarmdata", Table.Alarm.getAlarmSettingColumns(),
								new String[] { deptid, opddate, opdtime, roomid,
										doctorid });
						// This message text sends the user to HomePage from onDialogFragmentClick.
						ShowDialogFragment(
								(byte) 0, null,
								getString(R.string.deletereg_complete),
								getString(R.string.confirm), null);
					} catch (Exception e) {
						ShowDialogFragment(
								(byte) 0,
								getString(R.string.error),
								getString(R.string.error_databasefail),
								getString(R.string.confirm), null);
					}
				} else {
					// A refusal shows the server's own message text.
					ShowDialogFragment((byte) 0,
							getString(R.string.error), message,
							getString(R.string.confirm), null);
				}

			} else {
				ShowDialogFragment(
						(byte) 0,
						getString(R.string.error),
						getString(R.string.webservicenorespond),
						getString(R.string.confirm), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ShowDialogFragment(
					(byte) 0,
					getString(R.string.error),
					getString(R.string.error_webservicedown),
					getString(R.string.confirm), null);
		}
		// Clearing both lets a later confirm build a fresh thread and handler. onDestroy may null
		// the fields meanwhile, so each is read once.
		Handler hand = myhand;
		if (hand != null) {
			hand.removeCallbacks(this);
			myhand = null;
		}
		HandlerThread thread = mythread;
		if (thread != null) {
			thread.quit();
			mythread = null;
		}
	}

	/**
	 * Maps positions 0 to 3 to the codes "2", "1", "3" and "4"; for example, 1 gives "1". Any
	 * other position returns an empty string.
	 */
	public String whatmode(int position) {
		String result = new String();
		switch (position) {
		case 0:
			result = "2";
			break;
		case 1:
			result = "1";
			break;
		case 2:
			result = "3";
			break;
		case 3:
			result = "4";
			break;
		}
		return result;
	}

	private void ShowDialogFragment(byte DialogType, String title,
			String message, String yes, String no) {
		// The tag is "MessageDialogFragment" plus the type. A dialog is shown only when none with
		// that tag exists, so two of the same type never stack.
		boolean isdismiss = CheckDialogIsDismiss("MessageDialogFragment" + DialogType);
		if (isdismiss) {
			FragmentManager fm = this.getSupportFragmentManager();
			DialogFragment dialog = null;
			// Type 3 builds a progress dialog and type 0 a message dialog; other types show
			// nothing.
			switch (DialogType) {
			case 3:
				dialog = MessageDialogFragment.newProgressDialog(title,
						message);
				break;
			case 0:
				dialog = MessageDialogFragment.newMessageDialog(title, message,
						yes, no);
				break;
			}
			if (dialog != null) {
				((MessageDialogFragment) dialog)
						.setOnDialogFragmentListener(this);
				dialog.show(fm, "MessageDialogFragment" + DialogType);
			}
		}
	}

	private void ShowDialogFragment(byte DialogType, int year, int month,
			int day, int hour, int minute) {
		// Shares the tag scheme with the message dialogs, so each type number is one slot across
		// both methods.
		boolean isdismiss = CheckDialogIsDismiss("MessageDialogFragment" + DialogType);
		if (isdismiss) {
			FragmentManager fm = this.getSupportFragmentManager();
			DialogFragment dialog = null;
			switch (DialogType) {
			case 1:
				// Type 1 receives a zero-based month; type 2 receives the one-based field as
				// stored.
				dialog = DateDialogFragment
						.newDatePickerDialog(year, month - 1, day);
				break;
			case 2:
				dialog = DateDialogFragment.newDateTimePickerDialog(
						getString(R.string.confirm),
						getString(R.string.cancel_btn), year, month, day, hour,
						minute);
				break;
			}
			if (dialog != null) {
				((DateDialogFragment) dialog)
						.setOnDialogFragmentListener(this);
				dialog.show(fm, "MessageDialogFragment" + DialogType);
			}
		}
	}

	/**
	 * Returns true when no fragment with the tag is present, meaning a new dialog may be shown.
	 */
	private boolean CheckDialogIsDismiss(String TAG) {
		FragmentManager fm = this.getSupportFragmentManager();
		Fragment dialog = fm.findFragmentByTag(TAG);
		if (dialog == null) {
			return true;
		} else {
			return false;
		}
	}

	private void DismissAlertDialogFragment(String TAG) {
		FragmentManager fm = this.getSupportFragmentManager();
		// Dismisses the dialog with this tag only if it is present.
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(TAG);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
