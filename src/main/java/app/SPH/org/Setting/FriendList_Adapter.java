/*
 * Adapts friend rows, each a String array, to list items that show column 1. Each item view is
 * tagged with its whole row so click handlers can read the row back. setItem must be called before
 * the list asks for a count.
 */
package app.SPH.org.Setting;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.SPH.org.R;

import java.util.ArrayList;

class FriendList_Adapter extends BaseAdapter{
	Fragment mycon;	
	LayoutInflater myinflater;
	ArrayList<String[]> mdata;
	
	public FriendList_Adapter (Fragment f){
		mycon =f;
		myinflater = (LayoutInflater) mycon.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Keeps the caller's list, so removeListItem and addListItem change that same list.
	 */
	public void setItem(ArrayList<String[]> data){
		mdata =data;
		this.notifyDataSetChanged();
	}
	/**
	 * Copies the rows into a new list; addListItem and removeListItem change only that copy.
	 */
	public void setItem(String[][] data){
		mdata = new ArrayList<String []>();
		for(String[] e : data ){
			mdata.add(e);
		}
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mdata.size();
	}
	@Override
	public Object getItem(int pos) {
		return mdata.get(pos);
	}
	@Override
	public long getItemId(int pos) {
		// The id is the position, so ids move when a row is removed.
		return pos;
	}
	@Override
	public View getView(int pos, View convertView, ViewGroup con) {
		// A recycled view is reused and only its text and tag are replaced.
		if(convertView == null){
			convertView = myinflater.inflate(R.layout.listview_listitem,null);
		}
		TextView text =(TextView) convertView.findViewById(R.id.listview_listitem_text);	
		text.setText(mdata.get(pos)[1]);
		// Frag_Setting.onItemClick reads the row back from this tag.
		convertView.setTag(mdata.get(pos));
		return convertView;
	}
	/**移除指定的Item**/
	public ArrayList<String[]> removeListItem(int i){
		mdata.remove(i);
		this.notifyDataSetChanged();
		return mdata;
	}
	/**加入Item**/
	public ArrayList<String[]> addListItem(String[] s){
		mdata.add(s);
		this.notifyDataSetChanged();
		return mdata;
	}
}
