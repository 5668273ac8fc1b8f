/*
 * Binds reminder rows, one String array per row, to list items and shows chosen columns of each
 * row. An edit panel is shown on every row while edit mode is set. Clicks on the change-time and
 * delete buttons of every row go to a single listener set by the owner. View tags let that
 * listener find the row: the change-time button holds its row view, which holds the row array, and
 * the delete button holds the position and the row's "no".
 */
package app.SPH.org.Notification;

import android.app.Activity;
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

class Frag_Notification_Adapter extends BaseAdapter implements View.OnClickListener{
    Fragment mycon;
    LayoutInflater myinflater;
    ArrayList<String[]> mdata;
    View.OnClickListener mlistener;
    boolean editmode = false;

    /**
     * The fragment must be attached, because its activity supplies the inflater and later the date
     * formatting.
     */
    public Frag_Notification_Adapter(Fragment con){
        mycon = con;

        myinflater = (LayoutInflater)mycon.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Keeps the given list itself, so removeListItem changes the caller's list too.
     */
    public void setItem(ArrayList<String[]> in){
        mdata = in;
    }
    /**
     * Copies the row references into a new list.
     */
    public void setItem(String[][] in){
        mdata = new ArrayList<String[]>();

        for(String[] st : in){
            mdata.add(st);
        }
    }
    @Override
    public int getCount() {
        // Before any setItem the adapter reports zero rows.
        if(mdata == null)return 0;
        return mdata.size();
    }

    @Override
    public Object getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = myinflater.inflate(R.layout.frag_notification_listitem, null);
        }

        // The row itself takes no clicks; only its buttons do.
        convertView.setClickable(false);

        convertView.setLongClickable(false);

        convertView.setOnClickListener(null);

        ((TextView)convertView.findViewById(R.id.notification_listitem_weaktime)).setText(mdata.get(position)[16]);
        ((TextView)convertView.findViewById(R.id.notification_listitem_name)).setText(mdata.get(position)[17]);
        String getdate = null;
        try {
            // Formats the date from columns 3 and 4. If that throws or returns null, the raw
            // column 3 is shown.
            getdate = getDisplayDate(mdata.get(position)[3] , mdata.get(position)[4]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView)convertView.findViewById(R.id.notification_listitem_date)).setText(getdate == null ? mdata.get(position)[3]:getdate);
        ((TextView)convertView.findViewById(R.id.notification_listitem_deptname)).setText(mdata.get(position)[2]);
        ((TextView)convertView.findViewById(R.id.notification_listitem_doctorname)).setText(mdata.get(position)[10]);
        ((TextView)convertView.findViewById(R.id.notification_listitem_clinic_number)).setText(mdata.get(position)[12]);
        ((TextView)convertView.findViewById(R.id.notification_listitem_memo)).setText(mdata.get(position)[13]);
        ((TextView)convertView.findViewById(R.id.notification_listitem_estimate)).setText(mdata.get(position)[5]);

        ((Button)convertView.findViewById(R.id.notification_listitem_changetime)).setOnClickListener(this);
        ((Button)convertView.findViewById(R.id.notification_listitem_changetime)).setTag(convertView);

        ((Button)convertView.findViewById(R.id.notification_listitem_delete)).setOnClickListener(this);
        // For example, the row at position 2 whose "no" is "15" gets {"2", "15"}.
        String[] des = {position+"",mdata.get(position)[0]};
        ((Button)convertView.findViewById(R.id.notification_listitem_delete)).setTag(des);

        convertView.setTag(mdata.get(position));

        // Set on every bind because recycled views keep the last visibility.
        if(editmode){
            convertView.findViewById(R.id.notification_listitem_editmode).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.notification_listitem_editmode).setVisibility(View.GONE);
        }

        return convertView;
    }
    @Override
    public void onClick(View v) {
        // Forwards the clicked button unchanged; the owner tells the buttons apart by id.
        if(mlistener != null)mlistener.onClick(v);
    }
    public void setEditmode(boolean in){
        editmode = in;
    }
    public void setOnClickListener(View.OnClickListener listener){
        mlistener = listener;
    }
    /**
     * Removes by index, so later rows move down one position; the notify rebinds them with updated
     * delete tags.
     */
    public ArrayList<String[]> removeListItem(int position){
        mdata.remove(position);
        notifyDataSetChanged();
        return mdata;
    }
    public ArrayList<String[]> addListItem(String[] data){
        mdata.add(data);
        notifyDataSetChanged();
        return mdata;
    }
    private String getDisplayDate(String datetime , String opdtime) throws Exception{
        Activity act = mycon.getActivity();

        return TimeUtility.turnagoodday(act , datetime, opdtime, false);
    }
}
