/*
 * Shows saved records read from the "patdata" table as a list, lets the user mark rows for
 * deletion in an edit mode, and opens a quick-registration screen for a chosen row. Clicks on the
 * row buttons, relayed by the adapter, and on the activity's header and bottom buttons all arrive
 * at onClick here. Each deletion is confirmed in a message dialog and then only queued, in
 * deletedata or the deleteall flag. The database changes only when Save is pressed, while Cancel
 * drops the queue and reloads from the table.
 */
package app.SPH.org.HostRecord;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;

import java.util.ArrayList;

public class Frag_HostRecord extends Fragment implements Runnable, View.OnClickListener ,OnDialogFragmentListener {

	Database mdatabase;
	
	Handler myhand;
	HandlerThread mythread;
	LayoutInflater myinflater;
    Frag_HostReocrd_Adapter adapter ;
	ListView listview;
    
    Bundle data ;
    FragmentActivity activity;
    ArrayList<String[]> changedata;
    /**
     * Column-0 values of rows confirmed for deletion; on save each one deletes the rows whose "no"
     * column matches it.
     */
    ArrayList<String> deletedata ;
    String[][] dbdata;
    /**
     * Row picked by the last row-button click. For a delete click it holds the {position, column
     * 0} pair from the button tag; for quick registration it holds the full row array.
     */
    String[] onsetdata;
    View onsetview;

    /**
     * Set when delete-all is pressed and kept only if the dialog is confirmed. On save it makes
     * the whole table be deleted instead of the queued keys.
     */
    boolean deleteall = false;
	boolean editmode = false;
    private boolean canclick = true;

    String memo;
    String reg;
    String weaktime;
    String deptname;
    String deptid;
    String doctorname;
    String subdoctorname;
    String opddate;
    String opdtime;
    int hour;
    int year;
    int min;
    int month;
    int day;
    String roomname;


	public static Frag_HostRecord newInstance() {
		return new Frag_HostRecord();
	}

	@Override		
	public void onActivityCreated (Bundle savedInstanceState){

	    super.onActivityCreated(savedInstanceState);
			
	}	

    @Override
    public void onResume(){
        super.onResume();

        // Everything is rebuilt on each resume, so any queued edits are discarded, edit mode is
        // left and the list is reloaded from the database.
        activity = getActivity();
        mdatabase = new Database(activity);
        listview = (ListView) activity.findViewById(R.id.frag_ListView);
        adapter = new Frag_HostReocrd_Adapter(this);
        listview.setAdapter(adapter);
        // Row buttons report to this fragment through the adapter's own click listener.
        adapter.setOnClickListener(this);

        changedata = new ArrayList<String[]>();
        deletedata = new ArrayList<String>();
        editmode = false;
        deleteall = false;
        ((Act_HostRecord)activity).setButtonset(getString(R.string.previous),getString(R.string.edit),null,null);

        ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(this);
        ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.VISIBLE);
        ((Button)activity.findViewById(R.id.act_2buttonframe_titlebutton)).setText(R.string.edit);

        ((Button)activity.findViewById(R.id.act_2buttonframe_previous)).setOnClickListener(this);

        ((Button)activity.findViewById(R.id.act_2buttonframe_bottomleft)).setOnClickListener(this);
        ((Button)activity.findViewById(R.id.act_2buttonframe_bottomleft)).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_delete));

        showList();

    }

    @Override
    public void onHiddenChanged (boolean hidden){
        super.onHiddenChanged (hidden);

        // While quick registration covers this fragment only the back button stays. When the list
        // shows again, the title and Edit button come back and edit mode is left.
        if(hidden){
            ((Act_HostRecord)activity).setButtonset(getString(R.string.previous),null,null,null);
        }else{
            ((TextView)activity.findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.hostrecord));
            ((Act_HostRecord)activity).setButtonset(getString(R.string.previous),getString(R.string.edit),null,null);

            editmode = false;
            canclick = true;

        }

    }

    public void showList(){
        try{
            // A null result shows the no-data view, and so does any exception. A non-null result,
            // even an empty array, hides the empty view.
            dbdata = mdatabase.search("patdata");
            if(dbdata != null){
                // setItem copies the rows into a new list, so rows removed from the adapter later
                // do not alter dbdata.
                adapter.setItem(dbdata);
                setProcessView(false,false,false);
            }else{
                setProcessView(true,false,false);
            }
            adapter.notifyDataSetChanged();
        }catch(Exception e){
            setProcessView(true,false,false);
        }
    }

	@Override
	public void onClick(View view) {

		// Cleared on every click; only onHiddenChanged sets it back to true.
		canclick = false;
		
		switch(view.getId()){


            case R.id.act_2buttonframe_previous:
                try{
                    // In edit mode, back acts as Cancel: queued deletions are dropped and the list
                    // is reloaded from the database, which brings back rows already removed from
                    // the screen.
                    if(editmode){
                        changedata = new ArrayList<String[]>();
                        deletedata = new ArrayList<String>();
                        editmode = false;
                        deleteall = false;

                        ((Act_HostRecord)activity).setButtonset(getString(R.string.previous), getString(R.string.edit), null, null);
                        adapter.setEditmode(editmode);
                        showList();

                    }else{
                        // Outside edit mode, or when anything above throws, back closes the
                        // activity.
                        activity.finish();
                    }

                }catch(Exception e){
                    activity.finish();
                }
                break;

			case R.id.act_2buttonframe_titlebutton:

					// In edit mode the header button is Save and applies the queued deletions;
					// otherwise it is Edit.
					if(editmode){
						try{
							// Delete-all takes precedence over the queued keys. Any exception is
							// swallowed, and edit mode is left either way.
							if(deleteall){
								mdatabase.delete("patdata");
							}else if(deletedata != null && deletedata.size()>0){
								for(int i = 0 ; i<deletedata.size();i++){
									mdatabase.delete("patdata", "no", deletedata.get(i));
								}
							}
						}catch(Exception e){
						}
						deleteall=false;
						editmode = false;

                        ((Act_HostRecord)activity).setButtonset(getString(R.string.previous),getString(R.string.edit),null,null);
						adapter.setEditmode(editmode);
						// Rebinding the rows lets the adapter swap each delete button back to a
						// quick-registration button.
						adapter.notifyDataSetChanged();

					}else{
						// Entering edit mode turns back into Cancel and the header into Save, and
						// shows the bottom delete-all button.
						editmode = true;

                        ((Act_HostRecord)activity).setButtonset(getString(R.string.cancel_btn),getString(R.string.save),getString(R.string.delete_allsave),null);
						adapter.setEditmode(editmode);
						adapter.notifyDataSetChanged();
					}
				break;

			case R.id.act_2buttonframe_bottomleft://DELETE ALL
                // Set before the dialog so onDialogFragmentClick can tell a delete-all from a
                // single delete; a negative answer clears it again.
                deleteall =true;
                ShowDialogFragment((byte)0,getString(R.string.warning),getString(R.string.delete_memo),getString(R.string.yes),getString(R.string.no));
			break;
				
			case R.id.hostsave_listitem_delete:
                // The adapter tags each delete button in getView with {row position as text, row
                // column 0}.
                onsetdata = (String[])view.getTag();
                ShowDialogFragment((byte)0,getString(R.string.warning),getString(R.string.delete_memo),getString(R.string.yes),getString(R.string.no));
                break;
				
            case R.id.hostsave_listitem_quickreg:
                try {
                    // The quick-registration button's tag is the row view, and the row view's own
                    // tag is the row's string array.
                    onsetview = (View)view.getTag();
                    onsetdata = (String[])onsetview.getTag();

                    Bundle args = new Bundle();
                    args.putStringArray("Data", onsetdata);

                    FragmentManager mgr = getFragmentManager();
                    // The screen opens only when the back stack is empty, so repeated taps cannot
                    // stack a second copy.
                    if (mgr.getBackStackEntryCount() == 0) {

                        Frag_QuickReg showfrag = Frag_QuickReg.newInstance(args);
                        FragmentTransaction trans = mgr.beginTransaction();
                        trans.add(R.id.act_2buttonframe_frame, showfrag, "quickreg");
                        // Hiding "Fragment0", the tag the activity gave this fragment, triggers
                        // onHiddenChanged here. addToBackStack lets Back pop the new screen and
                        // show the list again.
                        trans.hide(mgr.findFragmentByTag("Fragment0"));
                        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        trans.addToBackStack("quickreg");
                        trans.commit();
                    }
                }catch(Exception e){
                }
                break;
		}

	}

	/**
	 * isempty chooses between the list and the empty-state view. Inside the empty view the
	 * progress bar follows isLoading and the retry layout follows isRetry. The no-data text shows
	 * only when both are false. The work is posted to the UI thread, and any exception is ignored.
	 */
	public void setProcessView(final boolean isempty,final boolean isLoading,final boolean isRetry){
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					if(isempty){
						activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.VISIBLE);
						if(isLoading)activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.VISIBLE);
						else activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.GONE);
						
						if(isRetry)activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.VISIBLE);
						else activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.GONE);
						
						if(!isRetry && !isLoading) activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.VISIBLE);
						else activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.GONE);
						
					}else{
						activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.GONE);
					}
				}catch(Exception e){
				}
							
			}
		});
	}

    @Override
    public void onDialogFragmentClick(int mode, int button, String message) {
        // The delete dialog is recognised by its message text matching delete_memo.
        if(mode==0){
            if(message.equals(getString(R.string.delete_memo))){
                if(button == Dialog.BUTTON_POSITIVE){
                    // Confirming delete-all only empties the adapter's list; the table itself is
                    // cleared when Save is pressed.
                    if(deleteall){
                        adapter.setItem(new ArrayList<String[]>());
                        adapter.notifyDataSetChanged();
                    }else{
                        // A single delete removes the row at the tagged position and queues its
                        // column-0 value. For example, tag {"2","15"} removes the third row and
                        // queues "15".
                        adapter.removeListItem(Integer.parseInt(onsetdata[0]));
                        deletedata.add(onsetdata[1]);
                    }

                }else{
                    // Any other button cancels. Clearing deleteall stops later single deletes from
                    // being read as delete-all.
                    deleteall = false;
                }
            }
        }
    }

    /**
     * The dialog tag is "MessageDialogFragment" plus mode, and nothing is shown while a dialog
     * with that tag is still attached. Only mode 0 and mode 3 build a dialog; any other mode shows
     * nothing.
     */
    public void ShowDialogFragment(byte mode,String title,String message,String positivetext,String negativetext){
        if(CheckDialogIsDismiss("MessageDialogFragment"+mode)){
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            MessageDialogFragment gMessageDialogFragment = null;

            // 0: message dialog, 3: progress dialog
            switch(mode){
                case 0:
                    gMessageDialogFragment = MessageDialogFragment.newMessageDialog(title,message,positivetext,negativetext);
                    break;
                case 3:
                    gMessageDialogFragment = MessageDialogFragment.newProgressDialog(title,message);
                    break;

            }
            if(gMessageDialogFragment!=null){
                gMessageDialogFragment.setOnDialogFragmentListener(this);
                gMessageDialogFragment.show(fragmentManager, "MessageDialogFragment"+mode);
            }
        }
    }

    /**
     * Uses the fixed tag "MessageDialogFragment6" and the same guard against showing a second
     * copy.
     */
    private void ShowPickerFragment(String title,String[] sugs,int mode,String positivetext,String negativetext) {
        if(CheckDialogIsDismiss("MessageDialogFragment6")){
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            MessageDialogFragment gMessageDialogFragment = MessageDialogFragment.newNumberPickerDialog(title,sugs, mode, positivetext, negativetext);
            if(gMessageDialogFragment!=null){
                gMessageDialogFragment.setOnDialogFragmentListener(this);
                gMessageDialogFragment.show(fragmentManager, "MessageDialogFragment6");
            }
        }
    }

    /**
     * True when the activity's fragment manager holds no fragment with this tag.
     */
    private boolean CheckDialogIsDismiss(String mytag){
        return getActivity().getSupportFragmentManager().findFragmentByTag(mytag) == null;
    }

    /**
     * Dismisses the tagged dialog if present, and does nothing otherwise.
     */
    private void DismissAlertDialogFragment(String mytag){
        DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(mytag);
        if(fragment!=null){
            fragment.dismiss();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myinflater = inflater;
        return myinflater.inflate(R.layout.frag_listview, container, false);
    }


	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Removes pending posts of this Runnable and quits the handler thread, where those exist.
		if(myhand!=null){
			myhand.removeCallbacks(this);
			myhand = null;
		}
		if(mythread!=null){
			mythread.quit();
			mythread = null;
		}
	}
	
	@Override
	public void run() {

	}
	
}
