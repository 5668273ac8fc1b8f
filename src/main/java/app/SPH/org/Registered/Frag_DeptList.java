/*
 * Shows a hospital's departments as an expandable list grouped by department group, and when a
 * department is tapped it fetches more data and opens a class table fragment. onActivityCreated
 * sets up the adapter and a background HandlerThread, then posts this fragment as a Runnable, so
 * showEXlistview calls the web service off the main thread. The parsed groups and children go as a
 * Message to ViewUpdateHandler, which hands them to the adapter on the main thread. The worker
 * thread and its handler are shared fields: they are quit and cleared after ws03, on hiding and in
 * onDestroy, so every place that posts work first recreates them if null. A listener given to
 * setOnChildClickListener replaces the built-in tap handling.
 */
package app.SPH.org.Registered;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.WebServiceSPH;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_DeptList extends Fragment implements Runnable,
		View.OnClickListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnChildClickListener {

	/**
	 * onHiddenChanged switches on the literals 0 and 1, which match MODE_REGISTERED and
	 * MODE_OPDPROGRESS, so those values must stay in step with it.
	 */
	public static int MODE_REGISTERED = 0, MODE_OPDPROGRESS = 1,
			MODE_SYSTEMSETTING = 2;
	// fields
	int mode = -1;
	FragmentActivity activity;
	View emptyView;
	TextView tvtop;
	/**
	 * child.get(i) holds the department rows of group.get(i); each row is {deptID, deptName,
	 * deptGroupID, deptGroupName}.
	 */
	List<List<String[]>> child;
	/**
	 * Department group names, in the order each first appears in the reply.
	 */
	List<String> group;
	Database database;
	Frag_DeptList_Adapter myadapter;
	ExpandableListView.OnChildClickListener childlistener;
	/**
	 * Built on a child tap with DeptID and DeptName, then given the WS03 reply and passed to the
	 * class table fragment.
	 */
	Bundle mybundle;
	// handler
	Handler myhand;
	/**
	 * The single background thread for web calls; it is null after being quit and is recreated
	 * lazily.
	 */
	HandlerThread mythread;
	ViewUpdateHandler vuhandler;
	// database field
	private String hos_id;
	private String hos_name;
	private String language;
	// web service
	private String ws_fun;
	private String ws_name;
	private String ws_url;
	/**
	 * Holds the raw reply, then the trimmed JSON object text, then the text from the array onward.
	 */
	private String result;
	// others
	private int mLastExpandedPosition = -1;

	/*
	 * create fragment & set bundle
	 */
	public static Frag_DeptList newInstance(int mode) {
		// The mode is stored in the arguments so onActivityCreated can read it back, including
		// after the fragment is recreated.
		Frag_DeptList mfragment = new Frag_DeptList();
		Bundle bundle = new Bundle();
		bundle.putInt("Mode", mode);
		mfragment.setArguments(bundle);
		return mfragment;
	}

	/**
	 * When set, this listener takes every child tap, so the built-in ws03 call and class table
	 * navigation do not run.
	 */
	public void setOnChildClickListener(
			ExpandableListView.OnChildClickListener listener) {
		childlistener = listener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.exlistview, container, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any exception during setup is caught and ignored.
		try {
			activity = this.getActivity();
			database = new Database(activity);
			mode = getArguments().getInt("Mode");
			hos_id = database.getHospital_ID();
			hos_name = database.getHospital_Name();
			language = Database.getLanguage(activity);
			myadapter = new Frag_DeptList_Adapter(activity);
			// Created here on the main thread, so the Handler binds to the main looper and
			// handleMessage runs on the UI thread.
			vuhandler = new ViewUpdateHandler(this);
			((Button) activity.findViewById(R.id.exlistview_empty_retry))
					.setOnClickListener(this);
			ExpandableListView elv = (ExpandableListView) getView()
					.findViewById(R.id.exlistview_ListView);
			elv.setAdapter(myadapter);
			elv.setOnGroupExpandListener(this);
			elv.setOnChildClickListener(this);
			elv.setGroupIndicator(null);
			elv.setDividerHeight(1);
			// The thread is started before its looper is requested; getLooper blocks until the
			// thread has prepared one.
			if (mythread == null) {
				mythread = new HandlerThread("webservice");
				mythread.start();
			}
			if (myhand == null) {
				myhand = new Handler(mythread.getLooper());
			}
			// Posting this makes run, and so showEXlistview, execute on the worker thread.
			myhand.post(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		showEXlistview();
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Keeps at most one group open: expanding group 3 while group 1 is open collapses group 1.
		// Expanding the group already recorded skips the collapse.
		if (mLastExpandedPosition != -1
				&& groupPosition != mLastExpandedPosition) {
			ExpandableListView elv = (ExpandableListView) activity
					.findViewById(R.id.exlistview_ListView);
			elv.collapseGroup(mLastExpandedPosition);
		}
		mLastExpandedPosition = groupPosition;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.ExpandableListView.OnChildClickListener#onChildClick(android
	 * .widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (childlistener != null) {
			childlistener
					.onChildClick(parent, v, groupPosition, childPosition, id);
		} else {
			// The tag is the row array that getChildView sets; data[1] is the department name,
			// shown as the title.
			String[] data = (String[]) v.getTag();
			((TextView) activity.findViewById(R.id.act_2buttonframe_title))
					.setText(data[1]);
			// data include [deptid,deptname,deptgroupid,deptgroupname]
			mybundle = new Bundle();
			mybundle.putString("DeptID", data[0]);
			mybundle.putString("DeptName", data[1]);
			// call webservice 03
			if (mythread == null) {
				mythread = new HandlerThread("webservice");
				mythread.start();
			}
			if (myhand == null) {
				myhand = new Handler(mythread.getLooper());
			}
			// ws03 runs on the worker thread, and its finally block quits that thread, so the next
			// tap creates a new one.
			myhand.post(ws03);
		}
		// Returning false leaves the click unconsumed, so the list's default handling also runs.
		return false;
	}

	/**
	 * Queries with the hospital ID only. When isSuccess is "Y" it stores the text from the first
	 * '[' onward under WS03 in mybundle and opens the class table on the UI thread.
	 */
	Runnable ws03 = new Runnable() {

		@Override
		public void run() {
			String functionName = getString(R.string.ws03);
			Database database = new Database(activity);
			String hospitalID = database.getHospital_ID();
			String[] fieldval = { "hospitalID" };
			String[] fieldtxt = { hospitalID };
			try {
				String result = WebServiceSPH.getWebServiceData(activity,
						functionName, fieldval, fieldtxt, 10000);
				if (result != null) {
					// This keeps the text between the first '=' and the last ';'. For example,
					// "d={...};" becomes "{...}". A missing ';' makes substring throw, and the
					// catch shows the failure message.
					String temp = result
							.substring((result.indexOf("=") + 1),
									result.lastIndexOf(";"));
					JSONObject jobj = new JSONObject(temp);
					String status = jobj.getString("isSuccess");
					String message = jobj.getString("message");
					if (status.equals("Y")) {
						temp = temp.substring(temp.indexOf("["));
						mybundle.putString("WS03", temp);
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Opens the table only when the back stack is empty, so repeated
								// taps while a table is shown do not stack a second one.
								if (activity.getSupportFragmentManager()
										.getBackStackEntryCount() == 0) {
									((Button) activity
											.findViewById(R.id.act_2buttonframe_bottomleft))
											.setVisibility(View.GONE);
									((Button) activity
											.findViewById(R.id.act_2buttonframe_bottomright))
											.setVisibility(View.GONE);
									Frag_Registered_classTable mfragment = Frag_Registered_classTable
											.newInstance(mybundle);
									FragmentTransaction mtransaction = activity
											.getSupportFragmentManager()
											.beginTransaction();
									mtransaction.add(
											R.id.act_2buttonframe_frame,
											mfragment, "classTable");
									// The fragment tagged fragment0 is hidden rather than removed,
									// so popping the back stack shows it again with its list
									// intact.
									mtransaction.hide(activity
											.getSupportFragmentManager()
											.findFragmentByTag("fragment0"));
									mtransaction
											.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
									// A back press reverses both the add and the hide in one step.
									mtransaction.addToBackStack("classTable");
									mtransaction.commit();
								}

							}
						});
					} else {
						// Shown through the UI thread: this worker's looper is quit
						// in the finally block below.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(activity, message, Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			} catch (Exception e) {
				// A malformed reply gets the message of a failed call.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(activity, R.string.error_webservicefail,
								Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				// Runs after every ws03 call, whether it succeeded, failed or threw, so each call
				// ends with no worker thread.
				if (myhand != null) {
					myhand.removeCallbacks(ws03);
					myhand = null;
				}
				if (mythread != null) {
					mythread.quit();
					mythread = null;
				}
			}
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only modes 0 and 1 react; in MODE_SYSTEMSETTING hiding or showing changes nothing.
		switch (mode) {
		case 0:// REGISTERED
		case 1:// OPDPROGRESS
			// Hiding drops a pending list load, quits the worker and hides the bottom button bar;
			// showing again only restores the bar.
			if (hidden) {
				if (myhand != null) {
					myhand.removeCallbacks(this);
					myhand = null;
				}
				if (mythread != null) {
					mythread.quit();
					mythread = null;
				}
				activity.findViewById(R.id.act_2buttonframe_bottomlayout)
						.setVisibility(View.GONE);
			} else {
				activity.findViewById(R.id.act_2buttonframe_bottomlayout)
						.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exlistview_empty_retry) {
			// Shows the empty panel with its spinner before the list load is posted again.
			setProcessView(true, true, false);
			if (mythread == null) {
				mythread = new HandlerThread("webservice");
				mythread.start();
			}
			if (myhand == null) {
				myhand = new Handler(mythread.getLooper());
			}
			myhand.post(this);
		}
	}

	/**
	 * emp shows the empty panel, pro the progress bar inside it and ret the retry layout; pro and
	 * ret matter only when emp is true. Callers use (true,true,false) while loading,
	 * (true,false,true) on failure and (false,false,false) on success. The views change on the UI
	 * thread because the worker calls this, and nothing changes while the fragment is not visible.
	 */
	public void setProcessView(final boolean emp, final boolean pro,
			final boolean ret) {
		if (isVisible()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (emp) {
						activity.findViewById(R.id.exlistview_empty)
								.setVisibility(View.VISIBLE);
						if (pro) {
							activity.findViewById(
									R.id.exlistview_empty_progressBar)
									.setVisibility(View.VISIBLE);
						} else {
							activity.findViewById(
									R.id.exlistview_empty_progressBar)
									.setVisibility(View.GONE);
						}
						if (ret) {
							activity.findViewById(
									R.id.exlistview_empty_layout)
									.setVisibility(View.VISIBLE);
						} else {
							activity.findViewById(
									R.id.exlistview_empty_layout)
									.setVisibility(View.GONE);
						}
					} else {
						activity.findViewById(R.id.exlistview_empty)
								.setVisibility(View.GONE);
					}
				}
			});
		}

	}
	
	public void showEXlistview() {
		// The department group ID is sent empty.
		String[] args = { "hospitalID", "language", "deptGrouptID" };
		String[] txts = { hos_id, language, "" };
		// Cleared so a failed call never leaves the previous reply in the field.
		result = null;
		try {
			setProcessView(true, true, false);
			result = WebServiceSPH.getWebServiceDataNoLoadingBar(activity,
					getString(R.string.ws02), args, txts, 6000);
			if (result != null) {
				// Keeps the text between the first '=' and the last ';', the same trimming that
				// ws03 does.
				result = result.substring((result.indexOf("=") + 1),
						result.lastIndexOf(";"));
				// result ={json
				JSONObject jobj = new JSONObject(result);
				String status = jobj.getString("isSuccess");
				String message = jobj.getString("message");
				if (status.equals("Y")) {
					// convert to json array
					result = result.substring(result.indexOf("["));
					JSONArray jarray = new JSONArray(result);
					group = new ArrayList<String>();
					child = new ArrayList<List<String[]>>();
					// Rows are grouped by deptGroupName through the map, while group keeps the
					// first-seen order that a HashMap does not keep. For example, rows whose
					// groups are A, B, A give group [A, B] and child [[row1, row3], [row2]].
					Map<String, List<String[]>> mymap = new HashMap<String, List<String[]>>();
					List<String[]> mylist = new ArrayList<String[]>();
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject objs = jarray.getJSONObject(i);
						String[] deptgroup = new String[4];
						deptgroup[0] = objs.getString("deptID");
						deptgroup[1] = objs.getString("deptName");
						deptgroup[2] = objs.getString("deptGroupID");
						deptgroup[3] = objs.getString("deptGroupName");
						mylist = mymap.get(deptgroup[3]);
						if (mylist == null) {
							mylist = new ArrayList<String[]>();
							group.add(deptgroup[3]);
						}
						mylist.add(deptgroup);
						// For an existing key this puts the same list back, so the map is
						// unchanged.
						mymap.put(deptgroup[3], mylist);
					}
					for (int i = 0; i < group.size(); i++) {
						child.add(mymap.get(group.get(i)));
					}
					// The empty panel is hidden before the message that fills the list is sent.
					setProcessView(false, false, false);
					Message msg = Message.obtain();
					msg.what = 0;
					// Both lists travel as one Object[] because a Message carries one obj;
					// ViewUpdateHandler casts them back in the same order.
					msg.obj = new Object[] { group, child };
					vuhandler.sendMessage(msg);
				} else {
					// A reply whose status is not "Y" shows the retry layout and the reply's own
					// message.
					setProcessView(true, false, true);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				setProcessView(true, false, true);
			}
		} catch (Exception e) {
			setProcessView(true, false, true);
		}
	}

	/**
	 * A null text hides its button and a non-null text shows it with that text. The bottom bar is
	 * shown when either bottom text is non-null and hidden when both are null. Any exception is
	 * caught and ignored.
	 */
	public void setParentsButtonSet(String prevtext, String mid, String lefttext,
			String righttext) {
		try {
			if (prevtext == null) {
				((Button) activity.findViewById(R.id.act_2buttonframe_previous))
						.setVisibility(View.GONE);
			} else {
				((Button) activity.findViewById(R.id.act_2buttonframe_previous))
						.setVisibility(View.VISIBLE);
				((Button) activity.findViewById(R.id.act_2buttonframe_previous))
						.setText(prevtext);
			}
			if (mid == null) {
				((Button) activity
						.findViewById(R.id.act_2buttonframe_titlebutton))
						.setVisibility(View.GONE);
			} else {
				((Button) activity
						.findViewById(R.id.act_2buttonframe_titlebutton))
						.setVisibility(View.VISIBLE);
				((Button) activity
						.findViewById(R.id.act_2buttonframe_titlebutton))
						.setText(mid);
			}
			if (lefttext == null) {
				((Button) activity.findViewById(R.id.act_2buttonframe_bottomleft))
						.setVisibility(View.GONE);
			} else {
				activity.findViewById(R.id.act_2buttonframe_bottomlayout)
						.setVisibility(View.VISIBLE);
				((Button) activity.findViewById(R.id.act_2buttonframe_bottomleft))
						.setVisibility(View.VISIBLE);
				((Button) activity.findViewById(R.id.act_2buttonframe_bottomleft))
						.setText(lefttext);
			}
			if (righttext == null) {
				((Button) activity
						.findViewById(R.id.act_2buttonframe_bottomright))
						.setVisibility(View.GONE);
			} else {
				activity.findViewById(R.id.act_2buttonframe_bottomlayout)
						.setVisibility(View.VISIBLE);
				((Button) activity
						.findViewById(R.id.act_2buttonframe_bottomright))
						.setVisibility(View.VISIBLE);
				((Button) activity
						.findViewById(R.id.act_2buttonframe_bottomright))
						.setText(righttext);
			}
			if (lefttext == null && righttext == null) {
				activity.findViewById(R.id.act_2buttonframe_bottomlayout)
						.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending list load and quits the worker; a ws03 call already running still
		// reaches its own finally block.
		if (myhand != null) {
			myhand.removeCallbacks(this);
			myhand = null;
		}
		if (mythread != null) {
			mythread.quit();
			mythread = null;
		}
	}

	/*
	 * 
	 * @ Adapter
	 */
	class Frag_DeptList_Adapter extends BaseExpandableListAdapter {

		/**
		 * Both lists stay null until setItems is called, and the count methods then return 0.
		 */
		private List<String> lGroupList;
		private List<List<String[]>> lChildList;
		private LayoutInflater lLayoutInflater;
		@SuppressWarnings("unused")
		private Resources lResources;

		public Frag_DeptList_Adapter(Context context) {
			lResources = context.getResources();
			lLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// set list item
		public void setItems(List<String> group, List<List<String[]>> child) {
			// The lists are kept as given; ViewUpdateHandler calls notifyDataSetChanged right
			// after this so the list redraws.
			lGroupList = group;
			lChildList = child;
		}

		// get child by index
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (lChildList != null) {
				if (lChildList.get(groupPosition) != null) {
					return lChildList.get(groupPosition).get(childPosition);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		// get child's id
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions within the group, as getGroupId uses positions for groups.
			return childPosition;
		}

		// get child count of a group
		@Override
		public int getChildrenCount(int groupPosition) {
			if (lChildList != null) {
				if (lChildList.get(groupPosition) != null) {
					return lChildList.get(groupPosition).size();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (lGroupList == null) ? null : lGroupList
					.get(groupPosition);
		}

		/**
		 * return GroupList's size
		 */
		@Override
		public int getGroupCount() {
			return (lGroupList == null) ? 0 : lGroupList.size();
		}

		/**
		 * return GroupList's id
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * return group view
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			TextView item;

			if (convertView == null) {
				convertView = lLayoutInflater.inflate(
						R.layout.exlistview_group, null);
			}

			// The cast requires the root of exlistview_group to be a TextView.
			item = (TextView) convertView;
			item.setText(lGroupList.get(groupPosition));
			// The background follows the expanded state, and recycled views are reset on every
			// call.
			if (isExpanded) {
				convertView.setBackgroundDrawable(convertView.getResources()
						.getDrawable(R.drawable.list_group_click));
			} else {
				convertView.setBackgroundDrawable(convertView.getResources()
						.getDrawable(R.drawable.list_group));
			}
			return convertView;
		}

		/**
		 * return child view
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			TextView item;
			String[] data;
			List<String[]> mylist;
			if (convertView == null) {
				convertView = lLayoutInflater.inflate(
						R.layout.exlistview_child, null);
			}
			// The cast requires the root of exlistview_child to be a TextView.
			item = (TextView) convertView;
			mylist = lChildList.get(groupPosition);
			if (mylist != null) {
				data = mylist.get(childPosition);
				item.setText(data[1]);
				// The tag stores the whole row, which onChildClick reads back to get the ID and
				// name.
				convertView.setTag(data);
			}

			return convertView;
		}

		/**
		 * return if child clickable
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * return if stable GroupId
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	/*
	 * 
	 * @ View Update Handler to update UI
	 */
	class ViewUpdateHandler extends Handler {
		// message to do with view
		private final WeakReference<Frag_DeptList> mFragment;

		public ViewUpdateHandler(Frag_DeptList fragment) {
			mFragment = new WeakReference<Frag_DeptList>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			Frag_DeptList mfrag = mFragment.get();
			// The weak reference does not keep the fragment alive; a message that arrives after
			// removal starts, or when there is no view, is dropped.
			if (mfrag != null && !mfrag.isRemoving()) {
				if (mfrag.getView() == null) {
					return;
				} else {
					// 0 is the only message code, and showEXlistview is the only sender.
					if (msg.what == 0) {
						Object[] obj = (Object[]) msg.obj;
						ExpandableListView elvlist = (ExpandableListView) mfrag
								.getView()
								.findViewById(R.id.exlistview_ListView);
						Frag_DeptList_Adapter adt = (Frag_DeptList_Adapter) elvlist
								.getExpandableListAdapter();
						@SuppressWarnings("unchecked")
						List<String> grouplist = (List<String>) obj[0];
						@SuppressWarnings("unchecked")
						List<List<String[]>> childlist = (List<List<String[]>>) obj[1];
						adt.setItems(grouplist, childlist);
						adt.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
