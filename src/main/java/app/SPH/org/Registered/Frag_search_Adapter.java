/*
 * Renders registration-search rows for a list. Each row is a String[] built in Frag_search.run(),
 * and a row shows the hospital name, a formatted date and time, the department, the doctor and the
 * number. A clock icon appears when the local alarm table has a matching entry whose isweak column
 * is "1". Each row's array is stored as its view tag for click handling.
 */
package app.SPH.org.Registered;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.Table;
import app.SPH.org.Utility.TimeUtility;

import java.util.ArrayList;

public class Frag_search_Adapter extends BaseAdapter
{
	LayoutInflater myinflater;
	Fragment mycon;
	String hos_name;
	Database mdatabase;
	ArrayList<String[]> mdata;

	public Frag_search_Adapter(Fragment mycon)
	{
		this.mycon=mycon;
		// Needs the fragment attached, because the activity supplies both the inflater and the
		// database; the hospital name is read once here.
		myinflater=(LayoutInflater)this.mycon.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mdatabase=new Database(this.mycon.getActivity());
		hos_name=mdatabase.getHospital_Name();
	}
	
	public void setItem(ArrayList<String[]> data)
	{
		// Must be called before the list is drawn, since getCount reads mdata directly.
		this.mdata=data;
	}
	@Override
	public int getCount() 
	{
		return mdata.size();
	}
	
	public void removelist(int position)
	{
		// Does not call notifyDataSetChanged itself.
		mdata.remove(position);
	}

	@Override
	public Object getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=myinflater.inflate(R.layout.frag_regsearch_listitem, null);
		}
		((TextView)convertView.findViewById(R.id.regsearch_item_hospital)).setText(hos_name);
		((TextView)convertView.findViewById(R.id.regsearch_item_date)).setText(TimeUtility.turnagoodday(mycon.getActivity(),mdata.get(position)[2],mdata.get(position)[3], true));
		((TextView)convertView.findViewById(R.id.regsearch_item_deptname)).setText(mdata.get(position)[1]);
		((TextView)convertView.findViewById(R.id.regsearch_item_doctorname)).setText(mdata.get(position)[10]);
		((TextView)convertView.findViewById(R.id.regsearch_item_regnumber)).setText(mdata.get(position)[13]);
		
		try{
			View clock=convertView.findViewById(R.id.regsearch_item_clock);
			String[] select=new String[]{"isweak"};
			String[] source=Table.Alarm.getAlarmSettingColumns();
			// Department id, date, time id, room id and doctor id, matched in order against the
			// columns from Table.Alarm.
			String[] searchvalue=new String[]{mdata.get(position)[0],mdata.get(position)[2],mdata.get(position)[3],mdata.get(position)[4],mdata.get(position)[9]};
			String[][] check=this.mdatabase.search("alarmdata", select, source, searchvalue);
			// Only the first column of the first matching row decides whether the clock is shown.
			if(check!=null && check[0][0].equals("1")){
				clock.setVisibility(View.VISIBLE);
			}
			else{
				clock.setVisibility(View.GONE);
			}
		}
		catch(Exception ex){
			// Any failure in the lookup hides the clock instead of failing the row.
			convertView.findViewById(R.id.regsearch_item_clock).setVisibility(View.GONE);
		}
		
		convertView.setTag(mdata.get(position));
		return convertView;
	}
}
