/*
 * Shows one stored row of the "friends" table, passed in as a Bundle, and lets the user edit and
 * save it or delete it. onActivityCreated fills the form from the arguments, masking the ID number
 * and the birthday, then starts read-only. setEditMode switches the inputs on or off and relabels
 * the shared buttons. onClick saves or asks for confirmation, and onDialogFragmentClick acts on
 * the answer. The two steps share state through the cached record fields: onClick fills them, and
 * the replace branch writes them to the database.
 */
package app.SPH.org.Setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.IdentificationCard;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.Table;
import app.SPH.org.Utility.TimeUtility;

public class Frag_EditFriend extends Fragment implements View.OnClickListener,
		OnDialogFragmentListener {
	FragmentActivity activity;
	/**
	 * Current values of the record. onClick overwrites them from the form before saving, and the
	 * confirmed replace reads them back.
	 */
	String telephone, cellphone, address, others, birthday, name, id;
	String idtype, idnumber, no;
	Toast msg;
	boolean editmode = false;
	/**
	 * Set false while onClick runs. It is reset at the end of onClick and before the early return
	 * on a bad ID.
	 */
	boolean canclick = true;
	/**
	 * Spinner position from 0 to 3, converted to and from the stored type code by the two whatmode
	 * overloads.
	 */
	int mymode;
	HandlerThread mythread;
	Handler myhand;
	LayoutInflater myinflater;
	/**
	 * Date handed to the picker, with month counted from 1. Only year comes from the stored
	 * birthday; month and day stay 1 until a date is picked.
	 */
	int year, month, day;
	Database mdatabase;
	String[] mode;
	Bundle data;

	public Frag_EditFriend() {

	}

	/**
	 * The Bundle must hold the keys No, Name, ID, Birthday, Telephone, Cellphone and Address, plus
	 * Memo, because onActivityCreated reads each without a fallback.
	 */
	public static Frag_EditFriend newInstance(Bundle bd) {

		Frag_EditFriend fragment = new Frag_EditFriend();
		fragment.setArguments(bd);
		return fragment;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Array order is spinner order: whatmode(int) maps position 0 to type "2", 1 to "1", 2 to
		// "3" and 3 to "4".
		mode = new String[] { getString(R.string.idmode1),
				getString(R.string.idmode2), getString(R.string.idmode3),
				getString(R.string.idmode4) };
		activity = this.getActivity();
		mdatabase = new Database(activity);
		name = "";
		id = "";
		birthday = "";
		telephone = "";
		cellphone = "";
		address = "";
		others = "";
		mymode = 0;
		year = 1960;
		month = 1;
		day = 1;
		data = getArguments();

		no = data.getString("No");
		name = data.getString("Name");
		id = data.getString("ID");
		birthday = data.getString("Birthday");
		telephone = data.getString("Telephone");
		cellphone = data.getString("Cellphone");
		address = data.getString("Address");
		others = data.getString("Memo");

		// ID is stored as "type/number" and must contain a slash, e.g. "2/A123456789" gives idtype
		// "2" and idnumber "A123456789".
		String[] temp = id.split("/");
		idtype = temp[0];
		idnumber = temp[1];
		mymode = whatmode(idtype);

		((EditText) activity.findViewById(R.id.friend_editor_name))
				.setText(name);
		((EditText) activity.findViewById(R.id.friend_editor_idnumber))
				.setText(PasswordbyID(idnumber));

		((EditText) activity.findViewById(R.id.friend_editor_idnumber))
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// A field still showing the masked value is cleared when focused, so
							// the user types a full number. onClick treats any text containing "*"
							// as unchanged.
							if (((EditText) activity
									.findViewById(R.id.friend_editor_idnumber))
									.getText().toString().contains("*")) {
								((EditText) activity
										.findViewById(R.id.friend_editor_idnumber))
										.setText("");
							}
						}
					}

				});

		((EditText) activity.findViewById(R.id.friend_editor_birthday))
				.setText(PasswordbyBirthday(birthday));
		((EditText) activity.findViewById(R.id.friend_editor_telephone))
				.setText(telephone);
		((EditText) activity.findViewById(R.id.friend_editor_cellphone))
				.setText(cellphone);
		((EditText) activity.findViewById(R.id.friend_editor_address))
				.setText(address);
		((EditText) activity.findViewById(R.id.friend_editor_memo))
				.setText(others);
		// Stripping slashes leaves year digits first, e.g. "1985/03/07" becomes "19850307" and
		// year becomes 1985.
		birthday = birthday.replace("/", "");
		year = Integer.parseInt(birthday.substring(0, 4));

		ArrayAdapter<String> idmode = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_id_text, mode);
		idmode.setDropDownViewResource(R.layout.spinner_id_list);
		Spinner idtypes = (Spinner) this.getView().findViewById(
				R.id.friend_editor_idtype);
		idtypes.setAdapter(idmode);
		idtypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Only a real change of type clears the number. A selection equal to the current
				// position, such as the initial one set below, keeps the stored number.
				if (mymode != position) {
					((EditText) activity.findViewById(R.id.friend_editor_idnumber))
							.setText("");
					mymode = position;
					idtype = whatmode(mymode);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		// Selects the stored type, then rebuilds idtype from that position so it always holds one
		// of the four codes.
		idtypes.setSelection(mymode);
		idtype = whatmode(mymode);

		Button delete = (Button) activity.findViewById(R.id.friend_editor_delete);
		delete.setVisibility(View.GONE);
		delete.setOnClickListener(this);
		Button previous = (Button) activity
				.findViewById(R.id.act_2buttonframe_previous);
		previous.setText(R.string.cancel_btn);

		((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton))
				.setOnClickListener(this);
		((EditText) activity.findViewById(R.id.friend_editor_birthday))
				.setOnClickListener(this);
		setEditMode(false);

	}

	/**
	 * Enables or disables every input and the spinner together. In edit mode the title button
	 * reads save and delete is shown; otherwise it reads edit and the previous button is
	 * relabelled.
	 */
	public void setEditMode(boolean mode) {
		editmode = mode;
		((EditText) activity.findViewById(R.id.friend_editor_name))
				.setEnabled(mode);

		((EditText) activity.findViewById(R.id.friend_editor_idnumber))
				.setEnabled(mode);
		((EditText) activity.findViewById(R.id.friend_editor_birthday))
				.setEnabled(mode);
		((EditText) activity.findViewById(R.id.friend_editor_telephone))
				.setEnabled(mode);
		((EditText) activity.findViewById(R.id.friend_editor_cellphone))
				.setEnabled(mode);
		((EditText) activity.findViewById(R.id.friend_editor_address))
				.setEnabled(mode);
		((EditText) activity.findViewById(R.id.friend_editor_memo))
				.setEnabled(mode);

		((Spinner) activity.findViewById(R.id.friend_editor_idtype))
				.setEnabled(mode);

		if (mode) {
			((Button) activity.findViewById(R.id.friend_editor_delete))
					.setVisibility(View.VISIBLE);
			((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton))
					.setText(R.string.save);
			((Button) activity.findViewById(R.id.act_2buttonframe_previous))
					.setText(R.string.cancel_btn);
		} else {
			((Button) activity.findViewById(R.id.friend_editor_delete))
					.setVisibility(View.GONE);
			((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton))
					.setText(R.string.edit);
			((Button) activity.findViewById(R.id.act_2buttonframe_previous))
					.setText(R.string.previous);
		}
	}

	@Override
	public void onClick(View v) {
		if (canclick) {
			canclick = false;
			// The title button has two roles: in edit mode it saves, otherwise it only switches to
			// edit mode.
			if (v.getId() == R.id.act_2buttonframe_titlebutton) {
				if (editmode) {
					// 資料存檔
					String getbirth, getnumber, getname;

					getbirth = ((EditText) activity
							.findViewById(R.id.friend_editor_birthday))
							.getText().toString();
					getnumber = ((EditText) activity
							.findViewById(R.id.friend_editor_idnumber))
							.getText().toString();
					getname = ((EditText) activity
							.findViewById(R.id.friend_editor_name)).getText()
							.toString();

					// An empty name keeps the previous name instead of saving a blank.
					if (getname != null)
						if (getname.length() > 0)
							name = getname;
					// Masked text means the number was not retyped, so id keeps its old value. An
					// empty new number also leaves id unchanged, even if the type changed.
					if (!getnumber.contains("*")) {
						idnumber = getnumber;

						if (idnumber != null) {
							if (idnumber.length() > 0) {
								// Only type "2", spinner position 0, is checked with
								// verifyTaiwainID. On failure a toast is shown and nothing is
								// saved; on success the number is upper-cased. Other types are
								// stored as typed.
								if (idtype.equals("2"))
									if (!IdentificationCard
											.verifyTaiwainID(idnumber)) {
										msg = Toast.makeText(activity,
												R.string.iderror, Toast.LENGTH_SHORT);
										msg.show();
										canclick = true;
										return;
									} else {
										idnumber = idnumber.toUpperCase();
									}
								id = idtype + "/" + idnumber;
							}
						}
					}
					// A birthday still masked is kept as stored; a picked date is converted with
					// BirthdayNoSlash.
					if (!getbirth.contains("*"))
						birthday = TimeUtility.BirthdayNoSlash(getbirth);
					telephone = ((EditText) activity.findViewById(R.id.friend_editor_telephone)).getText().toString();
					cellphone = ((EditText) activity.findViewById(R.id.friend_editor_cellphone)).getText().toString();
					address = ((EditText) activity.findViewById(R.id.friend_editor_address)).getText().toString();
					others = ((EditText) activity.findViewById(R.id.friend_editor_memo)).getText().toString();

					String[] condition, value;
					String[][] old = null;
					condition = new String[] { "no" };
					value = new String[] { no };
					// Looks up the row by its "no" key. If no row is found, a new one is inserted
					// at once and the screen closes. If a row exists, only a confirmation dialog
					// is shown, and the update itself runs in onDialogFragmentClick.
					old = mdatabase.search("friends",
							condition, value);
					if (old == null || old.length == 0) {// 如果原資料不存在
						// Eight values: the first is null, followed by the same seven fields, in
						// the same order, that the update writes.
						String[] data = new String[] { null, name, id,
								birthday, telephone, cellphone, address, others };
						mdatabase.insert("friends", data);

						FragmentManager fm = activity
								.getSupportFragmentManager();
						fm.popBackStack();
					} else {// 如果原資料存在
						ShowDialogFragment((byte) 0, getString(R.string.warning),
                                getString(R.string.isreplace), getString(R.string.confirm),
                                getString(R.string.cancel_btn));		
					}

				} else {
					setEditMode(true);
				}
			}
			// Opens the date picker at the cached year, month and day.
			if (v.getId() == R.id.friend_editor_birthday) {
				// 選取生日
				ShowDialogFragment((byte) 1, year, month, day);
			}
			// Deletion only asks here; the row is removed after the user confirms.
			if (v.getId() == R.id.friend_editor_delete) {
				//刪除資料
				ShowDialogFragment((byte) 0, getString(R.string.warning),
						getString(R.string.delete_confirm),
						getString(R.string.confirm), getString(R.string.cancel_btn));
			}

			canclick = true;
		}
	}

	@Override
	public void onDialogFragmentClick(int number, int Button, String Msg) {
		// number is the dialog mode passed to ShowDialogFragment: 1 for the date picker, 0 for
		// message dialogs.
		switch (number) {
		case 1:
			if (Button == DialogInterface.BUTTON_POSITIVE) {
				// 更改日期
				birthday = TimeUtility.MsgToBirthday(Msg, false);
				((EditText) activity.findViewById(R.id.friend_editor_birthday))
						.setText(birthday);
				birthday = TimeUtility.BirthdayNoSlash(birthday);
				year = Integer.parseInt(birthday.substring(0, 4));
				month = Integer.parseInt(birthday.substring(4, 6));
				day = Integer.parseInt(birthday.substring(6, 8));
			}
			break;
		case 0:
			if (Button == DialogInterface.BUTTON_POSITIVE) {
				// Both confirmations use mode 0, so the message text decides the action. The
				// database-error dialog matches neither message, so confirming it does nothing.
				if( Msg.equals(getString(R.string.delete_confirm))){
					//刪除資料
					String[] condition, value;
					condition = new String[] { "no" };
					value = new String[] { no };
					// On success the screen closes. Any other value shows a database error.
					int result=mdatabase.delete("friends", condition, value);
					if(result==Database.CMD_SUCCESS){
						FragmentManager fm = activity
								.getSupportFragmentManager();
						fm.popBackStack();
					}else{
						ShowDialogFragment((byte) 0, getString(R.string.error),
								getString(R.string.error_databasefail), getString(R.string.confirm),
								null);	
					}
				}
				if( Msg.equals(getString(R.string.isreplace))){
					//覆蓋資料
					
					String[] condition = new String[] { "no" };
					String[] value = new String[] { no };
					// Seven values without the "no" key. update pairs them by position with the
					// column names from Table.Friends.getallcolumn, so both must keep the same
					// order.
					String[] data = new String[] { name, id, birthday,
							telephone, cellphone, address, others };

					String[] column = Table.Friends.getallcolumn();

					int result = mdatabase.update("friends",
							column, data, condition, value);

					if (result == Database.CMD_SUCCESS) {
						FragmentManager fm = activity
								.getSupportFragmentManager();
						fm.popBackStack();
					} else {
						ShowDialogFragment((byte) 0, getString(R.string.error),
								getString(R.string.error_databasefail), getString(R.string.confirm),
								null);	
					}
				}
			}
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myinflater = inflater;

		View v = myinflater.inflate(R.layout.frag_friend_editor, container,
				false);

		return v;
	}

	/**
	 * Passes month minus one, e.g. a cached month of 3 is passed as 2. Only mode 1 builds a
	 * dialog.
	 */
	private void ShowDialogFragment(byte mode, int year, int month, int day) {
		// The tag is "MessageDialogFragment" plus the mode. If a dialog with that tag already
		// exists, nothing is shown, so a repeated tap opens no second copy.
		if (CheckDialogIsDismiss("MessageDialogFragment" + mode)) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			DateDialogFragment alertDialogFragment = null;
			if (mode == 1) {
				alertDialogFragment = DateDialogFragment.newDatePickerDialog(
						year, month - 1, day);
			}
			if (alertDialogFragment != null) {
				alertDialogFragment.setOnDialogFragmentListener(this);
				alertDialogFragment.show(fm, "MessageDialogFragment" + mode);
			}
		}
	}

	/**
	 * Mode 0 builds a two-button message and mode 3 a progress dialog. Any other mode shows
	 * nothing.
	 */
	public void ShowDialogFragment(byte mode, String title, String message,
			String Text, String CancelText) {
		if (CheckDialogIsDismiss("MessageDialogFragment" + mode)) {
			FragmentManager fm = getFragmentManager();
			MessageDialogFragment alertDialogFragment = null;
			if (mode == 0) {
				alertDialogFragment = MessageDialogFragment.newMessageDialog(
						title, message, Text, CancelText);
			}
			if (mode == 3) {
				alertDialogFragment = MessageDialogFragment.newProgressDialog(
						title, message);
			}
			if (alertDialogFragment != null) {
				alertDialogFragment.setOnDialogFragmentListener(this);
				alertDialogFragment.show(fm, "MessageDialogFragment" + mode);
			}
		}
	}

	/**
	 * Returns true only when no fragment with this tag is attached to the activity's manager.
	 */
	private boolean CheckDialogIsDismiss(String tag) {
		Fragment myDialogfragment = getActivity()
				.getSupportFragmentManager().findFragmentByTag(tag);
		if (myDialogfragment != null) {
			return false;
		} else {
			return true;
		}
	}

	@SuppressWarnings("unused")
	private void DismissAlertDialogFragment(String tag) {
		DialogFragment myDialogfragment = (DialogFragment) getActivity()
				.getSupportFragmentManager().findFragmentByTag(tag);
		if (myDialogfragment != null) {
			myDialogfragment.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		// The previous button belongs to the activity and stays after this fragment is destroyed,
		// so its label is reset here from the cancel text.
		super.onDestroy();
		((Button) activity.findViewById(R.id.act_2buttonframe_previous))
				.setText(R.string.previous);
	}

	/**
	 * Position to type code; a position outside 0 to 3 returns an empty string.
	 */
	public String whatmode(int type) {
		String result = new String();
		switch (type) {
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

	/**
	 * Type code to position, the reverse of the overload above. Unknown numeric codes give 0, and
	 * a non-numeric code throws NumberFormatException from parseInt.
	 */
	public int whatmode(String idtype) {
		int result = 0;
		int type = Integer.parseInt(idtype);
		switch (type) {
		case 2:
			result = 0;
			break;
		case 1:
			result = 1;
			break;
		case 3:
			result = 2;
			break;
		case 4:
			result = 3;
			break;

		}

		return result;
	}

	public String PasswordbyBirthday(String birthday) {
		String end = birthday.substring(0, 4);
		return end + "/**/**";
	}

	/**
	 * Masks the last four characters, e.g. "A123456789" becomes "A12345****". A number of four
	 * characters or fewer becomes just "****".
	 */
	public String PasswordbyID(String idnumber) {
		String end = "";
		if (idnumber.length() > 4)
			end = idnumber.substring(0, idnumber.length() - 4) + "****";
		else
			end = "****";
		return end;
	}
}
