/*
 * Fills list rows from String arrays read by fixed index: 1 department, 9 doctor, 5 room, 14
 * yourreg, 11 nowreg, 12 unseereg, and 2 the clinic time slot as a digit. The slot digit picks one
 * of four localized time strings. Unlike the department adapter in this package, add and remove
 * here call notifyDataSetChanged themselves, so the list redraws at once after each change.
 */
package app.SPH.org.OPDProgress;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.SPH.org.R;

import java.util.ArrayList;

class OPDProgress_Friend_Adapter extends BaseAdapter{
	Fragment mycon;
	ArrayList<String[]> mdata;
	LayoutInflater myinflater;
	
	public OPDProgress_Friend_Adapter(Fragment con){
		mycon=con;
		myinflater =(LayoutInflater) mycon.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Keeps the caller's list itself, so add and remove here change that same list.
	 */
	public void setItem(ArrayList<String[]> data){
		mdata=data;
	}
	/**
	 * Copies the rows into a new list; each row array is still shared with the caller.
	 */
	public void setItem(String[][] data){
		mdata=new ArrayList<String[]>();
		for(String[] d:data){
			mdata.add(d);
		}
	}
	@Override
	public int getCount() {
		// mdata stays null until setItem is called, so the list shows no rows.
		if(mdata==null){
			return 0;
		}else{
			return mdata.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=myinflater.inflate(R.layout.frag_opdprogress_listitem, null);
		}
		// Clears click handling on every row, recycled ones included.
		convertView.setClickable(false);
		convertView.setLongClickable(false);
		convertView.setOnClickListener(null);
		((TextView)convertView.findViewById(R.id.opdprogress_listitem_deptname)).setText(mdata.get(position)[1]);
		((TextView)convertView.findViewById(R.id.opdprogress_listitem_doctor)).setText(mdata.get(position)[9]);
		((TextView)convertView.findViewById(R.id.opdprogress_listitem_roomname)).setText(mdata.get(position)[5]);
		((TextView)convertView.findViewById(R.id.opdprogress_listitem_yourreg)).setText(mdata.get(position)[14]);
		((TextView)convertView.findViewById(R.id.opdprogress_listitem_nowreg)).setText(mdata.get(position)[11]);
		((TextView)convertView.findViewById(R.id.opdprogress_listitem_unseereg)).setText(mdata.get(position)[12]);
		// opd time slot: 0 dawn, 1 morning, 2 afternoon, 3 night
		switch (Integer.parseInt(mdata.get(position)[2])){
		// Index 2 must parse as an integer or parseInt throws; a value outside 0 to 3 matches no
		// case and leaves the time field unchanged.
		case 0:
			((TextView)convertView.findViewById(R.id.opdprogress_listitem_opdtime)).setText(R.string.dawn);
			break;
		case 1:
			((TextView)convertView.findViewById(R.id.opdprogress_listitem_opdtime)).setText(R.string.morning);
			break;
		case 2:
			((TextView)convertView.findViewById(R.id.opdprogress_listitem_opdtime)).setText(R.string.afternoon);
			break;
		case 3:
			((TextView)convertView.findViewById(R.id.opdprogress_listitem_opdtime)).setText(R.string.night);
			break;
		}
		//--放入值
		convertView.setTag(mdata.get(position));
		
		return convertView;
	}
	/**
	 * Removes and redraws; throws if position is out of range or no data was set.
	 */
	public ArrayList<String[]> removeListItem(int position){
		mdata.remove(position);
		notifyDataSetChanged();
		return mdata;
	}
	/**
	 * Appends and redraws; needs setItem first, since mdata starts null.
	 */
	public ArrayList<String[]> addListItem(String[] item){
		mdata.add(item);
		notifyDataSetChanged();
		return mdata;
	}

}
