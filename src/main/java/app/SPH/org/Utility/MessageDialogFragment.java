/*
 * Builds one of several dialogs (plain message, spinner progress, progress with one button, friend
 * picker or string picker) from arguments that the static factories store in a Bundle. onCreate
 * reads the type byte, and onCreateDialog switches on it to build the matching dialog. The picker
 * types keep the current choice as a string in a shared field. That field is set when the dialog
 * is built and rewritten by onValueChange as the wheel turns. A button press hands the type, the
 * button code and that string (or the stored message for other types) to the registered listener,
 * then dismisses the fragment.
 */
package app.SPH.org.Utility;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.SPH.org.R;

import net.simonvt.numberpicker.NumberPicker;

public class MessageDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener{
	
	/**
	 * Dialog kinds stored under KEY_TYPE; onCreateDialog switches on them, and a value with no
	 * case there falls back to the default fragment dialog.
	 */
	public static final byte TYPE_MESSAGE = 0;
	public static final byte TYPE_DATE_PICKER = 1;
	public static final byte TYPE_DATE_TIME_PICKER = 2;
	public static final byte TYPE_PROGRESS = 3;
	public static final byte TYPE_WEBSERVICE = 4;
	public static final byte TYPE_FRIENDS = 5;
	public static final byte TYPE_NUMBERPICKER = 6;
	
	/**
	 * Same values as DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, so the which code passed
	 * through onClick can be compared with these constants.
	 */
	public static final int BUTTON_POSITIVE = -1;
	public static final int BUTTON_NEGATIVE = -2;
	
	/**
	 * Result text for the listener; for picker types it is set in onCreateDialog and replaced by
	 * onValueChange, for other types onClick overwrites it with the stored message.
	 */
	private String msg;
	/**
	 * Rows loaded from the friends table; onValueChange indexes them with the picker value, so row
	 * order must match the names shown on the wheel.
	 */
	private String[][] friends;
	private String[] pickdata;
	
	private static final String KEY_TYPE = "TYPE";
	private static final String KEY_TITLE = "TITLE";	
	private static final String KEY_MESSAGE = "MESSAGE";
	private static final String KEY_POSITIVE = "POSITIVE";
	private static final String KEY_NEGATIVE = "NEGATIVE";
	private static final String KEY_SELECTION = "SELECTION";
	private static final String KEY_DATA = "DATA";
	
	private byte mType;
	/**
	 * Held only in this field, not in the arguments, so a fragment recreated by the system has no
	 * listener until the setter is called again; with none set, clicks just dismiss.
	 */
	private OnDialogFragmentListener mListener;
	
	public static MessageDialogFragment newProgressDialog(String title, String message) {
		Bundle b = new Bundle();
		b.putByte(KEY_TYPE, TYPE_PROGRESS);
		b.putString(KEY_TITLE, title);
		b.putString(KEY_MESSAGE, message);
		
		return newInstance(b);
	}
	
	public static MessageDialogFragment newWebServiceDialog(String title, String message, String positive) {
		Bundle b = new Bundle();
		b.putByte(KEY_TYPE, TYPE_WEBSERVICE);
		b.putString(KEY_TITLE, title);
		b.putString(KEY_MESSAGE, message);
		b.putString(KEY_POSITIVE, positive);
		
		return newInstance(b);
	}
	
	
	public static MessageDialogFragment newMessageDialog(String title, String message, String positive, String negative) {
		Bundle b = new Bundle();
		b.putByte(KEY_TYPE, TYPE_MESSAGE);
		b.putString(KEY_TITLE, title);
		b.putString(KEY_MESSAGE, message);
		b.putString(KEY_POSITIVE, positive);
		b.putString(KEY_NEGATIVE, negative);
		
		return newInstance(b);
	}
	
	/**
	 * The message argument is not displayed; onCreateDialog parses it with Integer.parseInt as the
	 * starting friend index, so it must be a decimal number such as "0", or a
	 * NumberFormatException is thrown.
	 */
	public static MessageDialogFragment newFriendDialog(String title, String message, String positive, String negative) {
		Bundle b = new Bundle();
		b.putByte(KEY_TYPE, TYPE_FRIENDS);
		b.putString(KEY_TITLE, title);
		b.putString(KEY_MESSAGE, message);
		b.putString(KEY_POSITIVE, positive);
		b.putString(KEY_NEGATIVE, negative);
		
		return newInstance(b);
	}

	/**
	 * selection is the starting index into data, and it is also the result sent if the user never
	 * turns the wheel.
	 */
	public static MessageDialogFragment newNumberPickerDialog(String title, String[] data, int selection, String positive, String negative) {
		Bundle b = new Bundle();
		b.putByte(KEY_TYPE, TYPE_NUMBERPICKER);
		b.putString(KEY_TITLE, title);
		b.putStringArray(KEY_DATA, data);
		b.putInt(KEY_SELECTION, selection);
		b.putString(KEY_POSITIVE, positive);
		b.putString(KEY_NEGATIVE, negative);
		
		return newInstance(b);
	}
	
	/**
	 * Arguments go through setArguments so that the type and texts are still there if the system
	 * recreates the fragment.
	 */
	private static MessageDialogFragment newInstance(Bundle b) {
		MessageDialogFragment d = new MessageDialogFragment();
		d.setArguments(b);
		
		return d;
	}
	
	public void setOnDialogFragmentListener(OnDialogFragmentListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getArguments();
		// mType must be set here, before onCreateDialog and the click callbacks read it; a Bundle
		// without the key yields 0, which is TYPE_MESSAGE.
		mType = b.getByte(KEY_TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		
		Bundle mbundle = getArguments();
		
		switch (mType) {
		case TYPE_MESSAGE:
			dialog = new AlertDialog.Builder(getActivity())
			.setTitle(mbundle.getString(KEY_TITLE))
			.setMessage(mbundle.getString(KEY_MESSAGE))
			.setPositiveButton(mbundle.getString(KEY_POSITIVE), this)
			.setNegativeButton(mbundle.getString(KEY_NEGATIVE), this)
			.create();
			break;
			
		case TYPE_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			progressDialog.setTitle(mbundle.getString(KEY_TITLE));
			progressDialog.setMessage(mbundle.getString(KEY_MESSAGE));
				
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// The fragment is made non-cancelable as well as the dialog, so neither back nor an
			// outside touch removes the spinner, and it stays until the caller dismisses it.
			setCancelable(false);
				
			dialog = progressDialog;
			break;
		case TYPE_WEBSERVICE:
			AlertDialog.Builder webDialogBulider = new AlertDialog.Builder(getActivity());
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			progressDialog.setTitle(mbundle.getString(KEY_TITLE));
			progressDialog.setMessage(mbundle.getString(KEY_MESSAGE));
			// This is the only button, and its press reaches onClick with BUTTON_POSITIVE and the
			// stored message.
			progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, mbundle.getString(KEY_POSITIVE), this);
				
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			setCancelable(false);
				
			dialog = progressDialog;
			break;
		case TYPE_FRIENDS:
			Database fdb = new Database(getActivity());
			friends = fdb.search(Table.Friends.TABLE_NAME) ;
			String title = mbundle.getString(KEY_TITLE);
			// The index must lie in 0 to friends.length-1, because it is used both as the wheel
			// value and to index friends when building the first msg.
			int selection = Integer.parseInt(mbundle.getString(KEY_MESSAGE));
			if (friends != null && friends.length > 0) {
		        
		        // column 0 of each row is the row number, the name follows at 1
		        final String [] friendNames = new String[friends.length];
		        // The wheel shows these names, while its values stay the indices 0 to n-1 into
		        // friends.
		        for (int a = 0; a < friends.length; a++) {
		        	friendNames[a] = friends[a][1];
		        }
		        
		        LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View numberPickerView = li.inflate(R.layout.dialog_numberpicker, null);
				NumberPicker picker = (NumberPicker) numberPickerView.findViewById(R.id.numberPicker);
				picker.setMinValue(0);
				picker.setMaxValue(friendNames.length - 1);
				picker.setValue(selection);
				
				// index|-|name/id/birthday/telephone/cellphone/address/others, as onValueChange builds it
				msg = selection + "|-|" +
						friends[selection][1] + "/" +
						friends[selection][2] + "/" +
						friends[selection][3] + "/" +
						friends[selection][4] + "/" +
						friends[selection][5] + "/" +
						friends[selection][6] + "/" +
						friends[selection][7];
				// Registered after setValue, so the starting choice is the string built above
				// until the user turns the wheel.
				picker.setOnValueChangedListener(this);
		        
				picker.setDisplayedValues(friendNames);
		        dialog = new AlertDialog.Builder(getActivity())
		                .setTitle(title)
		                .setView(numberPickerView)
		                .setPositiveButton(mbundle.getString(KEY_POSITIVE), this)
		                .setNegativeButton(mbundle.getString(KEY_NEGATIVE), this)
		       		.create();
		    } else {
		    	// With no friend rows msg is never set, and onClick then reports "-1|-|" for the
		    	// confirm button.
		    	dialog = new AlertDialog.Builder(getActivity())
			        .setMessage(getString(R.string.nodata))
			        .setPositiveButton(getString(R.string.confirm), this)
			        .create();
		    }
		    
		    break;
		   
		case TYPE_NUMBERPICKER:
		    LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View numberPickerView = li.inflate(R.layout.dialog_numberpicker, null);
			
			pickdata = mbundle.getStringArray(KEY_DATA);
			selection = mbundle.getInt(KEY_SELECTION);
			NumberPicker picker = (NumberPicker) numberPickerView.findViewById(R.id.numberPicker);
			picker.setMinValue(0);
			// With null data the range collapses to 0..0, and the no-data dialog below is shown
			// instead of the picker.
			picker.setMaxValue(pickdata != null ? pickdata.length - 1 : 0);
			picker.setValue(selection);
			// Example: selection 3 gives msg "3"; turning the wheel to 5 makes it "5" through
			// onValueChange.
			msg = "" + selection;
			// Wrapping is off, so the wheel stops at the first and last entries instead of
			// cycling.
			picker.setWrapSelectorWheel(false);
			picker.setOnValueChangedListener(this);
			
			if (pickdata != null) {
				picker.setDisplayedValues(pickdata);
				dialog = new AlertDialog.Builder(getActivity())
			        .setTitle(mbundle.getString(KEY_TITLE))
			        .setView(numberPickerView)
			        .setPositiveButton(mbundle.getString(KEY_POSITIVE), this)
			        .setNegativeButton(mbundle.getString(KEY_NEGATIVE), this)
			        .create();
			} else {
				dialog = new AlertDialog.Builder(getActivity())
				        .setMessage(getString(R.string.nodata))
				        .setPositiveButton(getString(R.string.confirm), this)
				        .create();
			}
			break;
			
		default:
			// Types without a case, including the two picker constants declared but not handled
			// above, get the base fragment's dialog.
			dialog = super.onCreateDialog(savedInstanceState);
			break;
		}
		
		return dialog;
	}
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the message type reports a cancel (back press or outside touch), as a negative
		// press carrying the stored message; other types send nothing on cancel.
		if (mType == TYPE_MESSAGE && mListener != null) {
			mListener.onDialogFragmentClick(mType, BUTTON_NEGATIVE, 
					this.getArguments().getString(KEY_MESSAGE));
		} 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Picker types send the tracked choice, and an empty one becomes "-1|-|", meaning index -1
		// with nothing after the separator.
		if (mType == TYPE_FRIENDS || mType == TYPE_NUMBERPICKER)  {
			if (msg == null || msg.length() == 0) {
				msg="-1|-|";
			}
		} else {
			// Other types send back the message they were created with whichever button was
			// pressed, so only the button code tells the presses apart.
			msg = this.getArguments().getString(KEY_MESSAGE);
		}
		if (mListener != null) {
			mListener.onDialogFragmentClick(mType, which, msg);
		}
		// The dismiss comes after the callback, so the listener runs while the fragment is still
		// attached.
		dismiss();
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (mType == TYPE_FRIENDS) {
			// Example: turning to value 2 gives "2|-|" followed by columns 1 to 7 of friends[2]
			// joined by slashes, so every friends row needs at least eight columns.
			msg = newVal + "|-|" +
				friends[newVal][1] + "/" +
				friends[newVal][2] + "/" +
				friends[newVal][3] + "/" +
				friends[newVal][4] + "/" +
				friends[newVal][5] + "/" +
				friends[newVal][6] + "/" +
				friends[newVal][7];
		}
		if (mType == TYPE_NUMBERPICKER) {
			msg = "" + newVal;
		}
	}
	
	
}
