/*
 * Shows the rows of the "friends" table as a list inside a host activity that also owns a title
 * text, a title button and the empty-state views. The "Mode" argument picks the title text and
 * decides whether the title button opens an add-friend fragment over this one. The list is
 * reloaded from Database in onResume and again whenever the fragment is shown after being hidden.
 * Item clicks are passed on to the listener given through setOnItemClickListener. The flags
 * canclick and canitemclick debounce the title button and the list items.
 */
package app.SPH.org.Setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;

import java.util.ArrayList;

public class Frag_FriendList extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	FragmentActivity activity;
	Database mdb;
	/**
	 * Stays -1 until onActivityCreated reads the argument; the switches below compare it with
	 * literals 0, 1 and 2, which match the MODE_ constants.
	 */
	int mode =-1;
	static public int MODE_REGISTERED = 0;
	static public int MODE_OPDPROGRESS = 1;
	static public int MODE_SYSTEMSETTING = 2;
	HandlerThread mythread;
	Handler myhand;
	AdapterView.OnItemClickListener itemlistener;
	String [] data;
	/**
	 * Cleared on the first title-button click and set true again only when the fragment is shown
	 * again, so each showing opens at most one add-friend fragment.
	 */
	boolean canclick=true;
	/**
	 * Cleared on each accepted item click; set true again 1000 ms later or when the fragment is
	 * shown again.
	 */
	boolean canitemclick=true;
	ArrayList<String []> alldata;

	/**
	 * The mode travels in the arguments Bundle under "Mode", so a fragment recreated by the
	 * FragmentManager still knows it.
	 */
	static public Frag_FriendList newInstance(int initMODE) {
		Frag_FriendList f = new Frag_FriendList();
		Bundle args = new Bundle();
		args.putInt("Mode", initMODE);
		f.setArguments(args);
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.frag_listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getArguments();
		activity = getActivity();
		// Bundle.getInt returns 0 for a missing key, so a fragment without that argument behaves
		// as MODE_REGISTERED.
		mode = this.getArguments().getInt("Mode");
		activity.findViewById(R.id.frag_ListView_Toptext).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The table is read again on every resume so the list reflects edits made while the
		// fragment was paused.
		mdb = new Database(activity);
		String[][] data = mdb.search("friends");
		if (data != null && data.length != 0) {
			ListView list = (ListView) getView().findViewById(R.id.frag_ListView);
			list.setOnItemClickListener(this);
			FriendList_Adapter adapter = new FriendList_Adapter(this);
			adapter.setItem(data);
			list.setAdapter(adapter);
			activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.GONE);
		} else {
			activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.GONE);
			activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.GONE);
		}
		// Modes 0 and 2 differ only in the title string; mode 1 leaves the host's title and button
		// untouched.
		switch (mode) {
		case 0: {
			TextView toptext = (TextView) activity.findViewById(R.id.act_2buttonframe_title);
			toptext.setText(R.string.selectafriend);
			Button button = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
			button.setText(getString(R.string.add));
			button.setOnClickListener(this);
			button.setVisibility(View.VISIBLE);
		}
			break;
		case 1:
			break;
		case 2: {
			TextView toptext = (TextView) activity.findViewById(R.id.act_2buttonframe_title);
			toptext.setText(R.string.friend_list);
			Button button = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
			button.setText(getString(R.string.add));
			button.setOnClickListener(this);
			button.setVisibility(View.VISIBLE);
		}
			break;
		}
	}

	/**
	 * Hiding happens when another fragment, such as AddFriend or EditFriend, is added over this
	 * one. The title button is then relabelled and loses this listener, so clicks stop reaching
	 * this fragment. Showing again restores the title bar, resets both click flags and reloads the
	 * table, since the covering fragment may have changed it. Any exception is swallowed.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		try {
			switch (mode) {
			case 0:
				if (hidden) {
					Button button = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
					button.setText(activity.getString(R.string.save));
					button.setOnClickListener(null);
					Button previous = (Button) activity.findViewById(R.id.act_2buttonframe_previous);
					previous.setText(activity.getString(R.string.previous));
					TextView toptext = (TextView) activity.findViewById(R.id.act_2buttonframe_title);
					toptext.setText(getString(R.string.addfriend));
				} else {
					canclick = true;
					canitemclick = true;
					Button button = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
					button.setText(getString(R.string.add));
					button.setOnClickListener(this);
					button.setVisibility(View.VISIBLE);
					TextView toptext = (TextView) activity.findViewById(R.id.act_2buttonframe_title);
					toptext.setText(getString(R.string.selectafriend));
					mdb = new Database(activity);
					String[][] data = mdb.search("friends");
					if (data != null && data.length != 0) {
						ListView list = (ListView) getView().findViewById(R.id.frag_ListView);
						list.setOnItemClickListener(this);
						FriendList_Adapter adapter = new FriendList_Adapter(this);
						adapter.setItem(data);
						list.setAdapter(adapter);
						// The arguments (false,false,false) hide the whole empty container; the
						// else branch passes (true,false,false), which shows only the no-data
						// text.
						setProcessView(false,false,false);
					} else {
						setProcessView(true,false,false);
					}
					
				}
				break;
			case 1:
				if (hidden) {
					// In mode 1 only the host's bottom layout is toggled, so it disappears while
					// something else covers the list.
					activity.findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.GONE);
				} else {
					canclick = true;
					canitemclick = true;
					activity.findViewById(R.id.act_2buttonframe_bottomlayout).setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				if (hidden) {
					Button button = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
					button.setText(activity.getString(R.string.save));
					button.setOnClickListener(null);
					Button previous = (Button) activity.findViewById(R.id.act_2buttonframe_previous);
					previous.setText(activity.getString(R.string.previous));
				} else {
					canclick = true;
					canitemclick = true;
					Button button = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
					button.setText(getString(R.string.add));
					button.setOnClickListener(this);
					button.setVisibility(View.VISIBLE);
					TextView toptext = (TextView) activity.findViewById(R.id.act_2buttonframe_title);
					toptext.setText(getString(R.string.friend_list));

					mdb = new Database(activity);
					String[][] data = mdb.search("friends");
					if (data != null && data.length != 0) {
						ListView list = (ListView) getView().findViewById(R.id.frag_ListView);
						list.setOnItemClickListener(this);
						FriendList_Adapter adapter = new FriendList_Adapter(this);
						adapter.setItem(data);
						list.setAdapter(adapter);
						setProcessView(false,false,false);
					} else {
						setProcessView(true,false,false);
				}
				}
				break;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Frag_Setting sets this both when it creates the list and when it finds one restored by tag.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemlistener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (canitemclick) {
			canitemclick = false;
			if (itemlistener != null) {
				itemlistener.onItemClick(parent, view, position, id);
			}
			// In system-setting mode the list stays on the stack so the listener can place
			// EditFriend over it and return here; other modes pop the list after the selection.
			if (mode!=MODE_SYSTEMSETTING) {
				activity.getSupportFragmentManager().popBackStack();
			}
			// Item clicks are accepted again 1000 ms later, without blocking the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					canitemclick = true;
				}
			}, 1000);
		}
	}

	@Override
	public void onClick(View view) {
		// In the add-friend path canclick is not set true again here; it comes back only through
		// onHiddenChanged(false), after the added fragment is popped.
		if (canclick) {
			canclick = false;
			if (view.getId()==R.id.act_2buttonframe_titlebutton) {
				switch(mode){
				case 0:
				case 2:
					// Hiding this fragment fires onHiddenChanged(true). The back-stack entry lets
					// Back remove AddFriend and show this list again, which reloads it.
					Frag_AddFriend addfriend = Frag_AddFriend.newInstance();
					FragmentManager fm = activity.getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.act_2buttonframe_frame, addfriend,"AddFriend");
					ft.hide(this);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.addToBackStack("AddFriend");
					ft.commit();
					break;
				case 1:
					break;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The view changes are posted to the UI thread and skipped while the fragment is not visible.
	 * If show is false, the whole empty container is hidden. Otherwise showintent toggles the
	 * progress bar, shownodataandretry toggles the retry layout, and the no-data text appears only
	 * when both are false. For example, (true,true,false) shows the progress bar and hides the
	 * no-data text and the retry layout.
	 */
	public void setProcessView(final boolean show,final boolean showintent,final boolean shownodataandretry){
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (isVisible()) {
					if(show){
					activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.VISIBLE);
					if(showintent){
						activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.VISIBLE);
					}else{
						activity.findViewById(R.id.frag_ListView_empty_progressBar).setVisibility(View.GONE);
					}
					
					if(shownodataandretry){
						activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.VISIBLE);
					}else{
						activity.findViewById(R.id.frag_ListView_empty_layout).setVisibility(View.GONE);
					}
					
					if(showintent||shownodataandretry){
						activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.GONE);
					}else{
						activity.findViewById(R.id.frag_ListView_empty_nodata).setVisibility(View.VISIBLE);
					}
					}else{
						activity.findViewById(R.id.frag_ListView_empty).setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override  
    public void onDestroy() {  
        super.onDestroy();
        // The title button belongs to the host activity, so it is relabelled here and does not
        // keep this fragment's "add" text.
        Button button = (Button) activity.findViewById(R.id.act_2buttonframe_titlebutton);
		button.setText(activity.getString(R.string.selectfriend));
    }  

}
