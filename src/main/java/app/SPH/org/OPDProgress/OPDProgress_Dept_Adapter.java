/*
 * Backs a list of department rows, each a String array read by fixed index: 1 for the department
 * name, 9 for the doctor, 11 for the registration number and 5 for the room name. Rows come in
 * through setItem and are edited with the add and remove methods, none of which call
 * notifyDataSetChanged, so the caller redraws the list.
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

class OPDProgress_Dept_Adapter extends BaseAdapter{
	Fragment mycon;
	ArrayList<String[]> mdata;
	LayoutInflater myinflater;
	
	public OPDProgress_Dept_Adapter(Fragment con){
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
	 * Copies the rows into a new list that the add and remove methods can grow or shrink; each row
	 * array is still shared.
	 */
	public void setItem(String[][] data){
		mdata=new ArrayList<String[]>();
		for(String[] d:data){
			mdata.add(d);
		}
	}
	@Override
	public int getCount() {
		// mdata stays null until setItem is called, so the list shows no rows instead of failing.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=myinflater.inflate(R.layout.frag_opdprogress_dept_listitem, null);
		}
		// Clears click handling on every row, recycled ones included.
		convertView.setClickable(false);
		convertView.setLongClickable(false);
		convertView.setOnClickListener(null);
		((TextView)convertView.findViewById(R.id.opdprogress_dept_listitem_deptname)).setText(mdata.get(position)[1]);
		((TextView)convertView.findViewById(R.id.opdprogress_dept_listitem_doctor)).setText(mdata.get(position)[9]);
		// A null or empty registration number shows the none string rather than a blank field.
		if(mdata.get(position)[11]!=null&&mdata.get(position)[11].length()>0){
			((TextView)convertView.findViewById(R.id.opdprogress_dept_listitem_regnumber)).setText(mdata.get(position)[11]);
		}else{
			((TextView)convertView.findViewById(R.id.opdprogress_dept_listitem_regnumber)).setText(R.string.none);
		}
		((TextView)convertView.findViewById(R.id.opdprogress_dept_listitem_roomname)).setText(mdata.get(position)[5]);
		//--放入值
		convertView.setTag(mdata.get(position));
		
		return convertView;
	}
	/**
	 * Throws if position is out of range or no data was set.
	 */
	public ArrayList<String[]> removeListItem(int position){
		mdata.remove(position);
		return mdata;
	}
	public void removeAllListItem(){
		// Does nothing when no data was set, instead of failing on a null list.
		if(mdata!=null&&mdata.size()>0){
			mdata.clear();
		}
	}
	/**
	 * Needs setItem first, since mdata starts null.
	 */
	public ArrayList<String[]> addListItem(String[] item){
		mdata.add(item);
		return mdata;
	}

}
