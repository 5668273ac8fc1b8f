/*
 * Shows a department's clinic timetable: a spinner of date periods built from the WS03 argument, a
 * strip of day labels, and a day pager with one page of room rows per date. Choosing a period
 * stores its raw start and end in firstday and endday and calls showClasstable. showClasstable
 * posts the ws04 runnable to a background HandlerThread. ws04 fetches and groups the schedule,
 * then on the UI thread refills both pager adapters in step, so index i in the strip and in the
 * day pager name the same date. Click and page-selection callbacks keep the strip and the day
 * pager aligned, and the activity's title button opens a precautions fragment on the back stack.
 */
package app.SPH.org.Registered;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.WebServiceSPH;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_Registered_classTable extends Fragment implements View.OnClickListener,ViewPager.OnPageChangeListener{

	private FragmentActivity activity;
	private String language;
	Database database;
	private String hos_id;
	private String hos_name;
	
	String deptid,authkey,deptname;
	
	Spinner datespin;
	Button btnpclass;
	TextView tvtop;
	
	Handler myhand;
	HandlerThread mythread;
	
	/**
	 * Subtracted from the four-digit year when spinner labels are built; at 0 the labels keep the
	 * year as sent.
	 */
	public final int ROC=0; 
	
	/**
	 * Set by onPageScrolled when the day pager moves with a nonzero offset and cleared in
	 * onPageSelected, so only selections that came with scrolling realign the date strip.
	 */
	boolean mUserScroll = false;
	
	public static Frag_Registered_classTable newInstance(Bundle args) {
		Frag_Registered_classTable fragment = new Frag_Registered_classTable();
		fragment.setArguments(args);
        return fragment;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_registered_classtable, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle data = this.getArguments();
		
		
		activity = getActivity();
		
		// hos_id and language are read once here and later sent by ws04 as hospitalID and
		// language.
		database = new Database(activity);
		hos_id=database.getHospital_ID();
		hos_name = database.getHospital_Name();
		language=Database.getLanguage(activity);
		
		deptname=data.getString("DeptName");
		deptid=data.getString("DeptID");
		
		((TextView) activity.findViewById(R.id.act_2buttonframe_title)).setText(deptname);
		
		datespin = (Spinner)activity.findViewById(R.id.frag_classtable_spinner);
		
		((Button) this.getView().findViewById(R.id.frag_classtable_button_prev)).setOnClickListener(this);
		((Button) this.getView().findViewById(R.id.frag_classtable_button_next)).setOnClickListener(this);
		((Button) this.getView().findViewById(R.id.frag_classtable_nodata_retry)).setOnClickListener(this);
		
		// The title button belongs to the activity, so this fragment takes over its listener and
		// text; onHiddenChanged restores them and onDestroy hides the button and clears its
		// listener.
		Button bbut = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
		bbut.setOnClickListener(this);
		bbut.setText(R.string.precautions);
		bbut.setVisibility(View.VISIBLE);
		
		ViewPager mViewPager = (ViewPager) activity.findViewById(R.id.frag_classtable_viewPager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(new Frag_classTable_DayPagerAdapter(getFragmentManager()));
		
		final ViewPager goodVP = (ViewPager) this.getView().findViewById(R.id.frag_classtable_viewPager_date);
		final Frag_Registered_classTable_Adapter tableadapter = new Frag_Registered_classTable_Adapter(this);
		
		goodVP.setHorizontalFadingEdgeEnabled(false);
		// Keeps up to seven strip pages on either side of the current one instantiated, which
		// keeps their tagged views available to findViewWithTag in onPageSelected.
		goodVP.setOffscreenPageLimit(7);
		goodVP.setAdapter(tableadapter);
		
		// Touches anywhere on the strip's parent are forwarded to the strip pager, so a swipe
		// beside its bounds still moves it; invalidating the parent repaints what it draws around
		// the pager.
		final View viewPagerParent = (View) goodVP.getParent();
		viewPagerParent.setOnTouchListener(new View.OnTouchListener() {    
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(viewPagerParent != null)
					viewPagerParent.invalidate();
				return goodVP.dispatchTouchEvent(event);
			}
		});
		goodVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
            public void onPageScrollStateChanged(int state) {
            }    
			@Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(viewPagerParent != null)
					viewPagerParent.invalidate();
            }    
			@Override
            public void onPageSelected(int position) {
				// The strip's current item is capped at count minus 3; with 10 dates, landing on
				// item 9 snaps back to 7.
				int maxposition = tableadapter.getCount()-3;
				if(goodVP.getCurrentItem() > maxposition){
					goodVP.setCurrentItem(maxposition);
				}
			}
		});
		
		
		// WS03 holds a JSON array of periods with yyyyMMdd startDate and endDate; each becomes a
		// label yyyy/MM/dd~yyyy/MM/dd, and the raw strings go to firstList and endList at the same
		// index.
		String tmpstr = data.getString("WS03");
		
		 JSONArray json;
		
		try{
			json = new JSONArray(tmpstr);
			
			List<String> tList = new ArrayList<String>();
			final List<String> firstList = new ArrayList<String>();
			final List<String> endList = new ArrayList<String>();
			
			for(int i=0; i < json.length(); i++){
			    JSONObject jsonOb = json.getJSONObject(i);
			    String firstday = jsonOb.getString("startDate");
			    String endday = jsonOb.getString("endDate");
			    
			    
			    // A date shorter than eight characters or with a non-numeric year throws here; the
			    // empty catch below then leaves the spinner without periods and nothing is loaded.
			    int fy = Integer.parseInt(firstday.substring(0, 4));
			    int ey = Integer.parseInt(endday.substring(0,4));
			    fy=fy-ROC;
			    ey=ey-ROC;
			    String tmp =firstday.substring(4, 6);
			    firstday = fy+"/"+tmp+"/"+firstday.substring(6, 8);
			    tmp =endday.substring(4, 6);
			    endday=ey+"/"+tmp+"/"+endday.substring(6, 8);
				
				tList.add(firstday+"~"+endday);
				firstList.add(jsonOb.getString("startDate"));
				endList.add(jsonOb.getString("endDate"));
			}
			final String[] spin = new String[tList.size()];
			for(int i=0; i<tList.size(); i++){
				spin[i]=tList.get(i);
			}
			//list the time span to the spinbox in the frag_classtable_spinner layout. 
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, spin);
			adapter.setDropDownViewResource(R.layout.spinner_list);
			final Spinner th = (Spinner)this.getView().findViewById(R.id.frag_classtable_spinner);
			
			th.setAdapter(adapter);
			// Spinner reports its initial selection after layout, so the first period loads
			// without user action; each later choice reloads for that period.
			th.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
		        		// Written on the UI thread and read by ws04 on the worker thread, which
		        		// sends them as opdBeginDate and opdEndDate.
		        		firstday = firstList.get(pos);
						endday = endList.get(pos);
					showClasstable();
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {
		        }
		    });
			
			
		}catch(Exception e){}
		
	}
	
	public String firstday,endday,ws_fun,result;
	private String ws_name,ws_url;
	
	/**
	 * A request made while the fragment is not visible is dropped; onHiddenChanged calls this
	 * again once it is shown. The thread and handler are created on first use and reused, so loads
	 * run one at a time in request order.
	 */
	public void showClasstable(){
		if(!this.isVisible())
			return;
		if (mythread == null) {
			mythread = new HandlerThread("webservice");
			mythread.start();
		}
		if (myhand == null) {
			myhand = new Handler(mythread.getLooper());
		}
		activity.findViewById(R.id.frag_classtable_progressBar).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.frag_classtable_nodata).setVisibility(View.GONE);
		
		myhand.post(ws04);
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The button is hidden, then one back-stack transaction adds the precautions fragment and
		// hides this one, so back removes it and reshows this fragment through
		// onHiddenChanged(false).
		case R.id.act_2buttonframe_titlebutton:
			((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.GONE);
			
			//change fragment to Precautions
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
	        Frag_Precautions newFragment = Frag_Precautions.newInstance(deptname);
	        
	        FragmentTransaction transaction = fragmentManager.beginTransaction();
	        transaction.add(R.id.act_2buttonframe_frame, newFragment,"Precautions");
	        transaction.hide(this);		        
	        // Apply the open animation
	        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        // Add this transaction to the back stack so the user can navigate back
	        transaction.addToBackStack("Precautions");
	        transaction.commit();
			break;
		// Next never moves past count minus 3, the same limit the strip's own page listener
		// enforces; prev stops at 0.
		case R.id.frag_classtable_button_next:
			ViewPager vp = (ViewPager)getView().findViewById(R.id.frag_classtable_viewPager_date);
			Frag_Registered_classTable_Adapter va=(Frag_Registered_classTable_Adapter)vp.getAdapter();
			int next = vp.getCurrentItem()+1;
			int maxposition = va.getCount()-3;
			if(next<=maxposition){
				vp.setCurrentItem(next);
			}else{
				vp.setCurrentItem(maxposition);
			}
			break;
		case R.id.frag_classtable_button_prev:
			ViewPager vp2 = (ViewPager)getView().findViewById(R.id.frag_classtable_viewPager_date);
			int next2 = vp2.getCurrentItem()-1;
			if(next2>-1){
				vp2.setCurrentItem(next2);
			}
			break;
		case R.id.frag_classtable_nodata_retry:
			showClasstable();
			break;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On being reshown, the shared title and button are pointed back at this fragment and the
		// timetable is reloaded for the current period.
		if(!hidden){
			((TextView) activity.findViewById(R.id.act_2buttonframe_title)).setText(deptname);
			
			Button tmpbut=(Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
			tmpbut.setOnClickListener(this);
			tmpbut.setText(R.string.precautions);
			tmpbut.setEnabled(true);
			tmpbut.setVisibility(View.VISIBLE);
			
			showClasstable();
			
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton)).setVisibility(View.GONE);
		((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton)).setOnClickListener(null);
		
		// Pending ws04 runs are removed and the looper quit; a run already in progress still
		// finishes, but its UI posts check isVisible and do nothing once the fragment is gone.
		if (myhand != null) {
			myhand.removeCallbacks(ws04);
			myhand = null;
		}
		if (mythread != null) {
			mythread.quit();
			mythread = null;
		}

	}	
	
	int disconnect = 0;
	
	/**
	 * Runs on the worker thread: requests the schedule for the hospital, language, chosen period
	 * and department with an empty doctorID, groups it by date, room and time slot, and hands the
	 * result to the UI thread.
	 */
	Runnable ws04 = new Runnable() {
		@Override
		public void run() {
			
			String[] ws04key=new String[]{
					"hospitalID",
					"language",
					"opdBeginDate",
					"opdEndDate",
					"doctorID",
					"deptID",
				};
				String[] ws04value=new String[]{
					hos_id,
					language,
					firstday,
					endday,
					"",
					deptid,
				};
			
			String WS04 = getString(R.string.ws04);
			
			String result;
			String tmpstr ;
			 JSONArray json;
			
			try {
				
				// The text between the first = and the last ; must be a JSON object whose
				// isSuccess is Y; otherwise its message becomes the exception that leads to the
				// no-data view.
				result = WebServiceSPH.getWebServiceDataNoLoadingBar(activity,WS04,ws04key,ws04value,15000);
				tmpstr = result.substring(result.indexOf("=")+1, result.lastIndexOf(";"));	//webb service make an array to be a object. so we need to take the data from object.
				
				JSONObject checkjb = new JSONObject(tmpstr);
				String stateid = checkjb.getString("isSuccess");
				String errmsg=checkjb.getString("message");
				if(!stateid.equals("Y")){
					throw new Exception(errmsg);
				}
				
				tmpstr = tmpstr.substring(tmpstr.indexOf("["));	//cut out the object format and get the array with square bracket.
				
				json = new JSONArray(tmpstr);
				
				if(json.length()<=0){
					throw new Exception("nodata");
				}
				
				final List<String[]> tList2 = new ArrayList<String[]>();
			    
				HashMap<String, HashMap<String,ArrayList<String[]>[]>> topMap = new HashMap<String, HashMap<String,ArrayList<String[]>[]>>();
				HashMap<String,ArrayList<String[]>[]> midMap;
			    ArrayList<String[]>[] lowList;
				
				for(int i=0; i < json.length(); i++){
					
				    JSONObject jsonOb = json.getJSONObject(i);
				    
				    // Seventeen fields are copied in a fixed order; later code reads index 2
				    // opdDate, 3 weekDay, 4 opdTimeID and 5 roomID, and a missing key makes
				    // getString throw and fail the whole load.
				    String[] tt = new String[17];
				    
				    tt[0]=jsonOb.getString("deptID");
				    tt[1]=jsonOb.getString("deptName");
				    tt[2]=jsonOb.getString("opdDate");
				    tt[3]=jsonOb.getString("weekDay");
				    tt[4]=jsonOb.getString("opdTimeID");
				    tt[5]=jsonOb.getString("roomID");
				    tt[6]=jsonOb.getString("roomName");
				    tt[7]=jsonOb.getString("roomLocation");
				    tt[8]=jsonOb.getString("pointID");
				    tt[9]=jsonOb.getString("spointID");
				    tt[10]=jsonOb.getString("doctorID");
				    tt[11]=jsonOb.getString("doctorName");
				    tt[12]=jsonOb.getString("subDoctorID");
				    tt[13]=jsonOb.getString("subDoctorName");
				    tt[14]=jsonOb.getString("isFull");
				    tt[15]=jsonOb.getString("canReg");
				    tt[16]=jsonOb.getString("memo");
				    
				    // entries without a room are skipped
				    if(tt[5]==null||tt[5].length()<=0){
				    	continue;
				    }
				    tList2.add(tt);

					 // Records are grouped by opdDate, then roomID, then into one of four lists
					 // picked by opdTimeID, which must parse to 0 through 3; any other value
					 // throws and shows the no-data view.
					 midMap=topMap.get(tt[2]);
					 if(midMap == null){
						 midMap = new HashMap<String,ArrayList<String[]>[]>();
					 }
					 lowList=midMap.get(tt[5]);
					 if(lowList == null){
						 lowList = new ArrayList[]{new ArrayList<String[]>(),new ArrayList<String[]>(),new ArrayList<String[]>(),new ArrayList<String[]>()};
					 }
					 lowList[Integer.parseInt(tt[4])].add(tt);
					 midMap.put(tt[5], lowList);
					 topMap.put(tt[2], midMap);
					
					
				}
				
				List<Map.Entry<String, HashMap<String,ArrayList<String[]>[]>>> associateList = new ArrayList<Map.Entry<String, HashMap<String,ArrayList<String[]>[]>>>(topMap.entrySet());
				
				 // String comparison orders yyyyMMdd dates chronologically; rooms below are also
				 // sorted as text, so room 10 comes before room 9.
				 Collections.sort(associateList,
						 new Comparator<Map.Entry<String, HashMap<String,ArrayList<String[]>[]>>>() {
		 
		                public int compare(Map.Entry<String, HashMap<String,ArrayList<String[]>[]>> o1, Map.Entry<String, HashMap<String,ArrayList<String[]>[]>> o2) {
		                    return (o1.getKey()).compareTo(o2.getKey());
		                }
		            });
		 
				final List<Object[]> finalList=new ArrayList<Object[]>();
				
				for(int i =0 ; i < associateList.size();i++){
					midMap = associateList.get(i).getValue();
					
					 List<Map.Entry<String, ArrayList<String[]>[]>> midList = new ArrayList<Map.Entry<String, ArrayList<String[]>[]>>(midMap.entrySet());
					 
					 Collections.sort(midList,
							 new Comparator<Map.Entry<String, ArrayList<String[]>[]>>() {
			 
			                public int compare(Map.Entry<String, ArrayList<String[]>[]> o1, Map.Entry<String, ArrayList<String[]>[]> o2) {
			                    return (o1.getKey()).compareTo(o2.getKey());
			                }
			            });
					 String[] tt;
					 ArrayList<String[]>[] tAL ;
					 String fday = null;
					 String weekday = null;
					 
					 List<String[][]> illist = new ArrayList<String[][]>();
					 
					 for(int j=0; j <midList.size(); j++){
						 tAL=midList.get(j).getValue();
						 
						 int count = 0; // take the obj of highest length in the str[].  ex room 101 has 4 str arrays,and there are 2 objs. take the length of 4.
						 if(tAL[0].size()>=tAL[1].size()){
							 count = tAL[0].size();
						 }else{
							 count = tAL[1].size();
						 }
						 if(count < tAL[2].size()){
							 count=tAL[2].size();
						 }
						 if(count < tAL[3].size()){
							 count=tAL[3].size();
						 }
						 
						 
						 
						 // Each room yields count rows of four cells, cell s holding the k-th
						 // record of slot s or null; two slot-0 records and one slot-1 record give
						 // rows [a0, b0, null, null] and [a1, null, null, null].
						 for(int k=0; k< count; k++){
							String[][] tAA = new String[4][];
							if(tAL[0].size() > k){
								tt=tAL[0].get(k);
								tAA[0]=tt;
							}
							if(tAL[1].size() > k){
								tt=tAL[1].get(k);
								tAA[1]=tt;
							}
							if(tAL[2].size() > k){
								tt=tAL[2].get(k);
								tAA[2]=tt;
							}
							if(tAL[3].size() > k){
								tt=tAL[3].get(k);
								tAA[3]=tt;
							}

							illist.add(tAA);
							// The first non-null cell of a row sets the header: weekDay 0 to 6
							// becomes Sunday to Saturday text in fday, and opdDate characters 4–5
							// and 6–7 joined by a slash go to weekday; kk=4 ends the scan, and a
							// weekDay outside 0 to 6 leaves its raw digits in fday.
							for(int kk=0;kk<4;kk++){
								if(tAA[kk] == null){
									continue;
								}
								fday =(tAA[kk])[3];
								switch(Integer.parseInt(fday)){
								case 0:
									fday = getString(R.string.sunday);
									break;
								case 1:
									fday = getString(R.string.monday);
									break;
								case 2:
									fday = getString(R.string.tuesday);
									break;
								case 3:
									fday = getString(R.string.wednesday);
									break;
								case 4:
									fday = getString(R.string.thursday);
									break;
								case 5:
									fday = getString(R.string.friday);
									break;
								case 6:
									fday = getString(R.string.saturday);
									break;
								}
								weekday = (tAA[kk])[2].substring(4,6)+"/"+(tAA[kk])[2].substring(6,8);
								kk=4;
							}
						 }
					 }
						 
					 // Each date becomes {date text, day name, rows}; the first two feed the strip
					 // and the rows feed the day pager at the same position.
					 Object[] toppObj = new Object[3];
					 
					 toppObj[0]=weekday;
					 toppObj[1]=fday;
					 toppObj[2]=illist;
					 finalList.add(toppObj);
				}
				
				// Empty when every record lacked a roomID.
				if(finalList.isEmpty()){
					throw new Exception("nodata");
				}
				
				// Both adapters are cleared and refilled together so strip index i and day page i
				// stay the same date; cleanall also resets the strip highlight to the first date.
				activity.runOnUiThread(new Runnable() {
		            public void run() {
		            	if(!isVisible())
		            		return;
		        		
		        		ViewPager goodVP = (ViewPager) getView().findViewById(R.id.frag_classtable_viewPager_date);
		    			Frag_Registered_classTable_Adapter ItemAdapter = (Frag_Registered_classTable_Adapter) goodVP.getAdapter();
		        		
		            	ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.frag_classtable_viewPager);
		        		
		            	Frag_classTable_DayPagerAdapter ItemAdapterInDay2=(Frag_classTable_DayPagerAdapter)mViewPager.getAdapter();
		                

		                ItemAdapter.cleanall();

		                ItemAdapterInDay2.cleanall();
		                
		                mViewPager.removeAllViews();
		                
		                for(int i=0 ;i < finalList.size(); i++){
		               	 ItemAdapter.addItem(new String[]{(String)(finalList.get(i)[0]),(String)(finalList.get(i)[1])});
		               	 ItemAdapterInDay2.addItem((List<String[][]>)(finalList.get(i)[2]));
		                }		

		                ItemAdapter.notifyDataSetChanged();
		                goodVP.setAdapter(ItemAdapter);
		                
		                ItemAdapterInDay2.notifyDataSetChanged();
		                mViewPager.setAdapter(ItemAdapterInDay2);
		                
		                activity.findViewById(R.id.frag_classtable_progressBar).setVisibility(View.GONE);
						activity.findViewById(R.id.frag_classtable_nodata).setVisibility(View.GONE);

		            }
		        });

			    
				
			} catch(Exception e){
				activity.runOnUiThread(new Runnable() {
		            public void run() {
		            	if(!isVisible())
		            		return;
		                activity.findViewById(R.id.frag_classtable_nodata).setVisibility(View.VISIBLE);
		            }
		        });
			}
			
			// Posted after both success and failure, so the progress bar is hidden once the
			// request ends while the fragment is still visible.
			activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	if(!isVisible())
	            		return;
	                activity.findViewById(R.id.frag_classtable_progressBar).setVisibility(View.GONE);
	            }
	        });
	    }
	};
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if(positionOffset!=0||positionOffsetPixels!=0){
			mUserScroll=true;
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (mUserScroll) {
			ViewPager vp = (ViewPager) this.getView().findViewById(R.id.frag_classtable_viewPager_date);
			Frag_Registered_classTable_Adapter customPagerAdapter = (Frag_Registered_classTable_Adapter) vp.getAdapter();
			// The strip moves only as far as needed to keep the selected day among its current
			// item and the next two: with current item 2, day 6 gives 6 - (2+2) = 2 and a new
			// current item of 4; day 1 gives 1; days 2 to 4 leave it at 2. The result is capped at
			// count minus 3, then that day's strip view is highlighted.
			int next =vp.getCurrentItem();
			if(position<vp.getCurrentItem()){
				next = position;
			}else if(position>vp.getCurrentItem()+2){
				int newnext = position-(vp.getCurrentItem()+2);
				next= vp.getCurrentItem()+newnext;
			}
			int maxposition = customPagerAdapter.getCount()-3;
			if(next>maxposition){
				next=maxposition;
			}
			vp.setCurrentItem(next);
			customPagerAdapter.changeSelected(vp.findViewWithTag(position));
			mUserScroll = false;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
