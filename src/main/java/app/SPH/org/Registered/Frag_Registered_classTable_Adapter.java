/*
 * Supplies the date strip pages, each a {date text, day name} pair that ws04 adds in the same
 * order as the day pager's pages. Each page is tagged with its position, and clicking one moves
 * the fragment's day pager to that position and highlights it. dSelected keeps the highlighted
 * position across page recreation, and cleanall resets it to the first item.
 */
package app.SPH.org.Registered;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.SPH.org.R;

import java.util.ArrayList;
import java.util.List;

public class Frag_Registered_classTable_Adapter extends PagerAdapter implements View.OnClickListener {
	
	private List<String[]> dItemList;
	private LayoutInflater dInflater;
	private Frag_Registered_classTable mycon;
	private View dPrevView;
	private int dSelected;

	public Frag_Registered_classTable_Adapter(Frag_Registered_classTable fragment){
		dInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mycon=fragment;
		dItemList = new ArrayList<String[]>();
	}

	
	@Override    

	public void destroyItem(ViewGroup collection, int position, Object view) {  
	        collection.removeView((View) view);;  
	}
	
	public void addItem(String[] item){
		dItemList.add(item);
	}
	
	public void setItemList(List<String[]> l){
		dItemList=l;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View layout = dInflater.inflate(R.layout.frag_classtable_date_view,null);
		((TextView)layout.findViewById(R.id.frag_classtable_date_view_day)).setText(dItemList.get(position)[0]);
	    ((TextView)layout.findViewById(R.id.frag_classtable_date_view_tweekday)).setText(dItemList.get(position)[1]);

		((ViewPager) container).addView(layout);
		// onClick and changeSelected read this tag back as an Integer, and the fragment finds the
		// view by it with findViewWithTag.
		layout.setTag(position);
		layout.setOnClickListener(this);
		// The selected position is highlighted whenever it is created.
		if(position==dSelected){
			changeSelected(layout);
		}
		return layout;
	}
	
	@Override
	public int getCount() {
		return dItemList.size();
	}
	
	public void cleanall(){
		dItemList.clear();
		dSelected=0;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void onClick(View v) {
		ViewPager tmpv = (ViewPager)mycon.getView().findViewById(R.id.frag_classtable_viewPager);
		tmpv.setCurrentItem((Integer)v.getTag());
		changeSelected(v);
	}

	/**
	 * Keeps at most one highlight: the previous view returns to the plain background before the
	 * new one gets the clicked background, and the strip's parent is invalidated to redraw.
	 */
	public void changeSelected(View v){
		if(this.dPrevView!=null){
			this.dPrevView.setBackgroundResource(R.drawable.list_pager);
		}
		this.dPrevView=v;
		this.dSelected=(Integer)v.getTag();
		this.dPrevView.setBackgroundResource(R.drawable.list_pager_click);
		View viewPagerParent = (View) mycon.getView().findViewById(R.id.frag_classtable_viewPager_date).getParent();
		viewPagerParent.invalidate();
	}
	

	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so labels and
	    // highlight follow the current list.
	    return POSITION_NONE; 
	}	

}
