/*
 * Backs the day pager with one Frag_classTable_TimeDayFragment per date, each built from that
 * date's rows of four time-slot cells, in the order ws04 adds them.
 */
package app.SPH.org.Registered;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

class Frag_classTable_DayPagerAdapter extends FragmentStatePagerAdapter {
    private List<List<String[][]>> dItemList;
	public Frag_classTable_DayPagerAdapter(FragmentManager fm) {
		super(fm);
		dItemList = new ArrayList<List<String[][]>>();
	}
	
	public void addItem(List<String[][]> item){
		dItemList.add(item);
	}
	
	public void setItemList(List<List<String[][]>> l){
		this.dItemList=l;
	}
	public List<List<String[][]>> getItemList(){
		return this.dItemList;
	}
	
    @Override
    public int  getCount() {
        // Count is 0 when setItemList was given null.
        return (dItemList == null) ? 0 : dItemList.size();
    }
    
    @Override
	public Fragment getItem(int position) {
    	
    	return Frag_classTable_TimeDayFragment.newInstance(dItemList.get(position));

	}
    
	public void cleanall(){
		dItemList.clear();
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE lets notifyDataSetChanged replace every page fragment after a reload.
	    return POSITION_NONE; 
	}

}
