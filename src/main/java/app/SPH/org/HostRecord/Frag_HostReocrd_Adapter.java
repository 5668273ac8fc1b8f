/*
 * Binds record rows, each a String array, to list items, and forwards clicks on each row's two
 * buttons to one listener, which the fragment sets to itself. The fragment passes rows in through
 * setItem, toggles editmode, then calls notifyDataSetChanged. getView then decides for each row
 * whether the delete button or the quick-registration button shows. Each button carries a tag from
 * which the listener finds its row.
 */
package app.SPH.org.HostRecord;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.TimeUtility;

import java.util.ArrayList;

class Frag_HostReocrd_Adapter extends BaseAdapter implements View.OnClickListener{
	
	Fragment mycon;
	LayoutInflater myinflater;
	ArrayList<String[]> mdata;
	
	View.OnClickListener mlistener;
	
	boolean editmode = false;
	
	public Frag_HostReocrd_Adapter(Fragment con){
		mycon = con;
		myinflater = (LayoutInflater) mycon.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Keeps the given list itself, so later removals here also change the caller's list.
	 */
	public void setItem(ArrayList<String[]> data){
		mdata = data;
	}
	
	/**
	 * Copies row references into a fresh list, so removeListItem leaves the source array
	 * untouched.
	 */
	public void setItem(String[][] data){
		mdata = new ArrayList<String[]>();
		for(String[] item : data){
			mdata.add(item);
		}
	}

	@Override
	public int getCount() {
		if(mdata == null){
			return 0;
		}
		return mdata.size();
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
		
		// Recycled views are reused, so clickability, tags and button visibility are all reset on
		// every bind.
		if(convertView==null){
			convertView  = myinflater.inflate(R.layout.frag_hostsave_listitem, null);
		}
		
		convertView.setClickable(false);
		convertView.setLongClickable(false);
		convertView.setOnClickListener(null);
		
		// When column 18 is "Y", the name is column 19 followed by column 20 minus its first two
		// characters, masked by PasswordbyID. Otherwise the name is column 19 alone.
		if(mdata.get(position)[18].equals("Y")){
			((TextView)convertView.findViewById(R.id.hostsave_listitem_name)).setText(mdata.get(position)[19]+PasswordbyID(mdata.get(position)[20].substring(2)));
		}else{
			((TextView)convertView.findViewById(R.id.hostsave_listitem_name)).setText(mdata.get(position)[19]);
		}
		
		((TextView)convertView.findViewById(R.id.hostsave_listitem_deptname)).setText(mdata.get(position)[3]);
		
		((TextView)convertView.findViewById(R.id.hostsave_listitem_doctorname)).setText(mdata.get(position)[13]+mycon.getString(R.string.doctor));

        String showtime = TimeUtility.BirthdayToText(mdata.get(position)[4],false);
		((TextView)convertView.findViewById(R.id.hostsave_listitem_date)).setText(showtime);

        ((Button)convertView.findViewById(R.id.hostsave_listitem_quickreg)).setOnClickListener(this);
        ((Button)convertView.findViewById(R.id.hostsave_listitem_quickreg)).setTag(convertView);

		((Button)convertView.findViewById(R.id.hostsave_listitem_delete)).setOnClickListener(this);
		// The fragment parses the position text to remove the row and queues column 0 for deletion
		// on save.
		String[] tagData = {""+position,mdata.get(position)[0]};
		((Button)convertView.findViewById(R.id.hostsave_listitem_delete)).setTag(tagData);

        // The row tag holds the full array; the quick-registration button is tagged with this view
        // so the fragment reaches the array through it.
        convertView.setTag(mdata.get(position));
		
		if(editmode){
			convertView.findViewById(R.id.hostsave_listitem_delete).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.hostsave_listitem_quickreg).setVisibility(View.GONE);
		}else{
			convertView.findViewById(R.id.hostsave_listitem_delete).setVisibility(View.GONE);
			convertView.findViewById(R.id.hostsave_listitem_quickreg).setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		if(mlistener != null){
			mlistener.onClick(v);
		}
	}
	public void setEditmode(boolean isedit){
		editmode = isedit;
	}
	
	public void setOnClickListener(View.OnClickListener listener){
		mlistener = listener;
	}
	
	/**
	 * Removes by position and refreshes, which rebinds the rows so the delete tags get current
	 * positions.
	 */
	public ArrayList<String[]> removeListItem(int pos){
		mdata.remove(pos);
		notifyDataSetChanged();
		return mdata;
	}
	
	public ArrayList<String[]> addListItem(String[] itemdata){
		mdata.add(itemdata);
		notifyDataSetChanged();
		return mdata;
	}
	
	/**
	 * Keeps all but the last four characters and replaces those four with "****". For example,
	 * "12345678" gives "1234****", and an id of four characters or fewer gives "****".
	 */
	public String PasswordbyID(String id){
		int lens = id.length();
		if(lens>4){
			return id.substring(0, lens-4)+"****";
		}else{
			return "****";
		}
	}

}
