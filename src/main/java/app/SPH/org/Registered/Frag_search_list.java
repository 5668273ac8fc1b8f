/*
 * Shows a list of appointment rows passed in through the fragment arguments, and opens a detail
 * fragment when a row is tapped. On creation it looks up each row in the local patdata table and
 * collects the rows it cannot find. If any are missing, it asks the user whether to save them. On
 * a yes, each missing row is inserted into patdata, and an alarmdata row plus a scheduled alarm
 * are added when no matching alarm exists. newdata carries the missing rows from onActivityCreated
 * to the dialog callback, and user and id are reused when building the saved rows.
 */
package app.SPH.org.Registered;

import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.AlarmController;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.TimeUtility;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as both the list's click listener and the listener for its own dialogs, so the save
 * prompt's answer comes back to onDialogFragmentClick.
 */
public class Frag_search_list extends Fragment implements AdapterView.OnItemClickListener, OnDialogFragmentListener{
	
	
	/**
	 * The caller's bundle becomes the arguments as is. onActivityCreated needs keys name, isfirst,
	 * patnumber, idnumber, idtype, birthday and Data, and throws a NullPointerException if idtype
	 * or Data is absent.
	 */
	public static Frag_search_list newInstance(Bundle data) {
	       
        Bundle args = new Bundle();
        Frag_search_list fragment = new Frag_search_list();
        fragment.setArguments(data);
        
        return fragment;
    }
	
	
	
	
	
	 FragmentActivity activity;

	 Database mdatabase;
	 
	 HandlerThread mythread;
	 Handler myhand;
	 
	 /**
	  * Caller fields in fixed order: 0 name, 1 isfirst, 2 patnumber, 3 idnumber, 4 idtype, 5
	  * birthday. Saved rows and the detail fragment depend on this order.
	  */
	 String[] user;
	 String id,idnumber,patnumber,birthday,isfirst,idtype;
	 /**
	  * alldata holds every listed row; newdata holds only the rows not found in patdata, filled
	  * once in onActivityCreated and read by the save dialog.
	  */
	 ArrayList<String[]> alldata,newdata;
	 String[] data;
	 
	 int mymode;
	 /**
	  * Count shown in the header, starting at the full row count and dropping by one on each
	  * removeresult call.
	  */
	 int listsize;
	 boolean havenew=false;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
         Bundle b=getArguments();
       
         activity=getActivity();
         mdatabase = new Database(activity);
         
        user=new String[6];
        user[0]=b.getString("name");
        user[1]=b.getString("isfirst");
        user[2]=b.getString("patnumber");
        user[3]=b.getString("idnumber");
		user[4]=b.getString("idtype");
		user[5]=b.getString("birthday");
        
        alldata=(ArrayList<String[]>)b.get("Data");
        
		// id joins idtype and a number with a slash. With idtype "1" it takes patnumber, so
		// patnumber 123 gives "1/123"; any other idtype takes idnumber.
		if(user[4].equals("1"))
		{
			id=user[4]+"/"+user[2];
		}
		else
		{
			id=user[4]+"/"+user[3];
		}
        
		newdata=new ArrayList<String[]>();
		listsize=alldata.size();
		for(int i=0;i<alldata.size();i++)
        {
        	String[] oriresult=alldata.get(i);
 
        	// A row counts as saved when patdata has a record matching these five fields, taken
        	// from row indexes 0, 2, 3, 4 and 9. The alarm lookup and the alarm ID reuse the same
        	// key.
        	String[] keys = new String[]{"deptid", "opddate", "opdtime", "roomid", "doctorid"};
    		String[] value = new String[]{oriresult[0],oriresult[2],oriresult[3],oriresult[4],oriresult[9]};
        	
    		 Object object=mdatabase.search("patdata", keys, value);
    		 if(object==null)
    		 {
    			 havenew=true;
    			 newdata.add(oriresult);
    		 }
        }	
        
		// The prompt uses dialog ID 0, the only ID onDialogFragmentClick handles.
		if(havenew)
		{
			ShowDialogFragment((byte)0,getString(R.string.newdata), getString(R.string.isaddnewsave), getString(R.string.yes),getString(R.string.no));
		}
        
        
        activity.findViewById(R.id.frag_ListView_Toptext).setVisibility(View.VISIBLE);
        ((TextView)activity.findViewById(R.id.frag_ListView_Toptext_name)).setText(user[0]);
		
		
		((TextView)activity.findViewById(R.id.frag_ListView_Toptext_text)).setText(getString(R.string.yoursearchresult1)+listsize+getString(R.string.yoursearchresult2));
       
        // getView() is available here because onCreateView has already inflated the layout.
        ListView mylistview = (ListView)getView().findViewById(R.id.frag_ListView);
        mylistview.setOnItemClickListener(this);
        Frag_search_Adapter myAdapter = new Frag_search_Adapter(this);
        myAdapter.setItem(alldata);
        mylistview.setAdapter(myAdapter);
        setProcessView(false,false,false);
    }
	
	/**
	 * Removes the row at pos through the adapter and lowers the header count; pos must be a valid
	 * index in the adapter's list.
	 */
	public void removeresult(int pos)
	{
		ListView mylistview=(ListView)getView().findViewById(R.id.frag_ListView);
		Frag_search_Adapter myAdapter=(Frag_search_Adapter)mylistview.getAdapter();
		myAdapter.removelist(pos);
		
		listsize--;
		((TextView)getActivity().findViewById(R.id.frag_ListView_Toptext_text)).setText(getString(R.string.yoursearchresult1)+listsize+getString(R.string.yoursearchresult2));
		
		myAdapter.notifyDataSetChanged();
		setProcessView(false,false,false);
	}
	
	
	public void notifyadapter()
	{
		ListView mylistview=(ListView)getView().findViewById(R.id.frag_ListView);
		
		Frag_search_Adapter myAdapter=(Frag_search_Adapter)mylistview.getAdapter();
		
		myAdapter.notifyDataSetChanged();
		setProcessView(false,false,false);
	}
	
	
	 /**
	  * With show false the overlay is hidden and the other flags are ignored; with show true each
	  * remaining flag toggles the progress bar or the reply layout. Nothing happens while the
	  * fragment is not visible, and the work is posted to the UI thread so any thread may call it.
	  */
	 public void setProcessView(final boolean show,final boolean showprocess,final boolean showreply) {
	    	if (isVisible() == true) {
	    		activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				if (show == true) {
	    					activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.VISIBLE);
	    				if (showprocess == true) {
	    					activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.VISIBLE);
	    				} else {
	    					activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.GONE);
	    				}
	    				if (showreply == true) {
	    					activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.VISIBLE);
	    				} else {
	    					activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.GONE);
	    				}
	    				} else {
	    					activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.GONE);
	    				}
	    			}
	    		});
	    	}
	    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_listview, container, false);
        return view;
    }
	 @Override
	public void onDestroy() { 

		 super.onDestroy();
	 }
	 
	 @Override
		public void onResume() {
		        super.onResume();
		    	
		    	((TextView) getActivity().findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.searchresult));
		    	
		    	
		    	
		    }
	 @Override
	 public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			
			
			// The row is cast from the tapped view's tag, so a row view without a String[] tag
			// throws ClassCastException.
			String[] data = (String[])view.getTag();
			
			Bundle b = new Bundle();
			b.putStringArray("Data", data);
			b.putStringArray("User", user);
			b.putInt("position", pos);
			
			FragmentManager fragmentManager = getFragmentManager();
	        int count = fragmentManager.getBackStackEntryCount();
	        // The detail opens only when the back stack holds exactly one entry. Once the detail
	        // is pushed the count becomes 2, so further taps are ignored until it is popped.
	        if(count == 1)
	        {
	        	Frag_search_result fragment = Frag_search_result.newInstance(b);
	            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	            fragmentTransaction.add(R.id.act_2buttonframe_frame, fragment, "search_result");
	            // The list is hidden, not removed, so it keeps its state; onHiddenChanged restores
	            // the title when it is shown again.
	            fragmentTransaction.hide(fragmentManager.findFragmentByTag("search_list"));
	            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);	           
	            fragmentTransaction.addToBackStack("search_result");     
	            fragmentTransaction.commit();
	        }
	        
		}
	 
	 @Override
		public void onHiddenChanged (boolean hidden)
	   	 {
	    	 super.onHiddenChanged(hidden);
	    	 if(!hidden)
	    	 {
	     	
	     	((TextView) getActivity().findViewById(R.id.act_2buttonframe_title)).setText(getString(R.string.searchresult));
	 	

	    	 }
	   	 }
	 
	 @Override
		public void onDialogFragmentClick(int ID, int ClickID, String TAG) {
			// Only the positive button of dialog 0 saves anything; any other button or ID does
			// nothing.
			if (ClickID == DialogInterface.BUTTON_POSITIVE) {
				switch (ID) {
				
				case 0:
					
					for(int z=0;z<newdata.size();z++)
			        {
						String[] oridata=newdata.get(z);
						
						try
						{
							
							// Values are positional, 26 in all: null, "1", sixteen row fields with
							// index 16 placed before index 4, then isfirst, name, id, birthday and
							// four empty strings.
							String[] savedata = new String[]{null,"1" ,oridata[0] , oridata[1] , oridata[2] , oridata[3] , oridata[16] , oridata[4] , oridata[5] ,
			        				 oridata[6] , oridata[7] , oridata[8] , oridata[9] , oridata[10] , oridata[11] , oridata[12] , oridata[13] , oridata[14] , user[1] , user[0] , id , user[5], "","","",""};
					        		
							mdatabase.insert("patdata", savedata);
			        		
			        		String[] keys = new String[]{"deptid", "opddate", "opdtime", "roomid", "doctorid"};
			        		String[] value = new String[]{oridata[0],oridata[2],oridata[3],oridata[4],oridata[9]};

			        		// An alarm is created only when alarmdata has no row with the same
			        		// five-field key, which prevents duplicate alarms for one appointment.
			        		Object object=mdatabase.search("alarmdata", keys, value);
			        		
			        		if(object==null)
			        		{
				        		String oridate=oridata[2];
					        	String oritime=oridata[3];
					        	
					        	// oridata[2] is read as yyyyMMdd, with characters 0 to 3 as the
					        	// year, 4 to 5 as the month and 6 to 7 as the day. A non-numeric
					        	// part throws NumberFormatException, caught below, which skips the
					        	// alarm even though the patdata row was already inserted.
					        	int year = Integer.parseInt(oridate.substring(0, 4));
								int month = Integer.parseInt(oridate.substring(4, 6));
								int day=Integer.parseInt(oridate.substring(6, 8));
								int hour,min;
								
								// session slot -> alarm time of day
								switch(Integer.parseInt(oritime))
								{
								case 1 :
									hour=9;
									min=0;
									break;
								case 2 :
									hour=14;
									min=0;
									break;
								case 3 :
									hour=18;
									min=30;
									break;
								default :
									hour=6;
									min=0;
									break;
								}
			        			
					    		// A slot of 3, for example, gives 18:30 on the row's date, which
					    		// is then formatted for the database.
					    		String savetime = TimeUtility.TimeToDBTime(year,month,day,hour,min,false);
					    		// Positional, 21 values: null, thirteen row fields, isfirst, the
					    		// flag "1", the formatted time, name, id, birthday and an empty
					    		// string.
					    		String[] savealarm = new String[]{null,oridata[0] , oridata[1] , oridata[2] , oridata[3] , oridata[16] , oridata[4] , oridata[5] , oridata[6] , oridata[9] , oridata[10] ,
					    						oridata[12] , oridata[13] , oridata[14] , user[1],"1" , savetime , user[0] , id , user[5],""};
					    		
					    		
					    		mdatabase.insert("alarmdata", savealarm);
					    		
				        	 	
				        	 	
				                Calendar calendar = Calendar.getInstance();
				                // Calendar months are zero-based, hence month-1. Seconds are set
				                // to 0, but milliseconds keep the value from getInstance.
				                calendar.set(year,month-1,day,hour,min,0);
				                long timeInMilliseconds =calendar.getTimeInMillis();
				        		calendar.setTimeInMillis(timeInMilliseconds);
				        		
				        		
				        		Bundle bundle = new Bundle();
				        		bundle.putStringArray("Data", savealarm);
				        		
				        		
				                // The five key fields are joined with no separator, so each
				                // appointment key gets its own alarm ID.
				                String uniqueID = oridata[0] + oridata[2] + oridata[3] + oridata[4] + oridata[9];
				                AlarmController.setAlarm( activity, bundle, uniqueID, timeInMilliseconds);
			        		}
			        		
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace();
						}
			 
			        	
			         
			        }
					// Refreshes the list once after the loop, including when some rows failed to
					// parse.
					notifyadapter();
					break;
				}
			}
		}
	 
	 private void ShowDialogFragment(byte ID, String Title, String Msg, String positive,
				String negative) {
			// The tag includes the ID, so each ID has at most one dialog; a call made while that
			// tag is still attached does nothing.
			final String TAG = "MessageDialogFragment" + ID;
			if (CheckDialogIsDismiss(TAG) == true) {
				FragmentManager fm = activity.getSupportFragmentManager();
				MessageDialogFragment msfg = null;
				switch (ID) {
				case 0:
					msfg = MessageDialogFragment.newMessageDialog(Title, Msg,
							positive,negative);
					break;
				// Case 3 builds a progress dialog; any other ID leaves msfg null, and nothing is
				// shown.
				case 3:
					msfg = MessageDialogFragment.newProgressDialog(Title, Msg);
				}
				if (msfg != null) {
					msfg.setOnDialogFragmentListener(this);
					// Allowing state loss: a search may end while the app is in the background.
					fm.beginTransaction().add(msfg, TAG).commitAllowingStateLoss();
				}
			}
		}
	 /**
	  * True when no fragment with this tag is attached to the activity's fragment manager.
	  */
	 private boolean CheckDialogIsDismiss(String TAG) {
			FragmentManager fm = activity.getSupportFragmentManager();
			Fragment frag = fm.findFragmentByTag(TAG);
			return frag == null;
		}
	 private void DismissAlertDialogFragment(String TAG) {
			FragmentManager fm = activity.getSupportFragmentManager();
			DialogFragment frag = (DialogFragment) fm.findFragmentByTag(TAG);
			if (frag != null) {
				frag.dismiss();
			}
		}
	
}
