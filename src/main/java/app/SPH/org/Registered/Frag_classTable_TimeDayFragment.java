/*
 * Shows one hospital department's clinic timetable as a list, where each row carries up to four
 * shift slots (dawn, morning, afternoon, night) taken from String arrays passed in through the
 * fragment arguments. newInstance stores the list in the arguments, onActivityCreated reads it
 * back into a ListItemAdapter, and getView fills each slot's labels from fixed array indexes. A
 * slot that is neither full nor closed becomes clickable. Its click opens a Frag_Regaction for
 * that slot's data on top of the hidden fragment tagged "classTable", and it is recorded on the
 * back stack so that popping the entry brings the timetable back.
 */
package app.SPH.org.Registered;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.SPH.org.R;

import java.util.ArrayList;
import java.util.List;

public class Frag_classTable_TimeDayFragment extends ListFragment {
    private String mHospitalID;
    private String mDepartmentID;
    private String mHospitalName;
    private String mDepartmentName;

    // SHIFT_LIST 每個時段資料中,索引值5為診間
    private static final int Flag_RoomID = 5;


    //需要用到的參數傳入fragment
    public static Frag_classTable_TimeDayFragment newInstance(List<String[][]> shiftList) {
        // The list goes into the arguments rather than a field, so it is still there when the
        // system recreates the fragment; the cast below means the caller must pass an ArrayList,
        // or a ClassCastException is thrown.
        Frag_classTable_TimeDayFragment frag = new Frag_classTable_TimeDayFragment();
        Bundle arg = new Bundle();
        // The key "SHIFT_LIST" must match the one read in onActivityCreated, or the adapter gets
        // null and shows no rows.
        arg.putParcelableArrayList("SHIFT_LIST", (ArrayList) shiftList);

        frag.setArguments(arg);
        return (frag);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();


    }

    //layout資源
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {return(inflater.inflate(R.layout.frag_classtable_table,container,false));
    }
    /**
     * The adapter is built here rather than in onCreate because its constructor needs
     * getActivity() and getResources(), which require the fragment to be attached.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arg = getArguments();
        ListItemAdapter listItemAdapter = new ListItemAdapter(this);
        // A missing argument gives null, which getCount turns into 0 rows instead of a crash.
        listItemAdapter.setItem((List) arg.getParcelableArrayList("SHIFT_LIST"));
        setListAdapter(listItemAdapter);
    }

    /**
     * Fills one row per shift entry and also acts as the click listener for every enabled slot
     * view, so one instance serves the whole list.
     */
    static class ListItemAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Each element is one row; its first four entries are the dawn, morning, afternoon and
         * night slots (indexes 0 to 3), and each is either null or a String array read at indexes
         * 5, 11, 13, 14, 15 and 16.
         */
        private List<String[][]> lItemList;
        private LayoutInflater lLayoutInflater;
        private Frag_classTable_TimeDayFragment lFragment;
        /**
         * Read once from resources and appended after the substitute name at index 13 of a slot.
         */
        private final String lSubstituteText;

        public ListItemAdapter(Frag_classTable_TimeDayFragment listFragment) {

            lFragment = listFragment;
            lLayoutInflater = (LayoutInflater)(lFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            lSubstituteText = listFragment.getResources().getString(R.string.substitute);
        }



        public void setItem(List<String[][]> listItem) {
            this.lItemList = listItem;
        }

        //回報身資料有幾組區間
        @Override
        public int getCount() {
            // Null means setItem was never given a list, which shows as an empty list.
            return (lItemList == null? 0: lItemList.size());
        }

        @Override public Object getItem(int position) {
            return (lItemList == null ? null : lItemList.get(position));
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, and -1 marks the no-data case.
            return (lItemList == null ? -1 : position);
        }

        //回報此位置控制項
        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            View lView;
            // Starts empty so a row whose four slots are all null shows a blank room label.
            String lRoomID = "";


            // A recycled row is reused as is, so each branch below must reset every label's
            // visibility and enabled state it can reach.
            if (cv == null) {
                lView = lLayoutInflater.inflate(R.layout.frag_classtable_table_list,null);
            } else {lView = cv;}

            // The row must have at least four entries, and every non-null slot must reach index 16
            // with non-null values at 14 and 15, because equals is called on those two.
            String[][] lRowItems = lItemList.get(position);

            //先判斷凌晨是否有值
            View lItemContent = lView.findViewById(R.id.frag_classtable_tablelist_dawn);    //先取得內容
            // A missing slot disables its container and hides all three of its labels.
            if (lRowItems[0] == null) {
                //如果沒有值,隱藏內容
                lItemContent.setEnabled(false);
                lView.findViewById(R.id.frag_classtable_tablelist_dawn1).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_dawn2).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_dawn3).setVisibility(View.GONE);
            } else { //有值,填內容
                // Each non-null slot overwrites lRoomID, so the label set after the night slot
                // shows the room of the last non-null slot; for example, morning "A1" and
                // afternoon "B2" show "B2".
                lRoomID = lRowItems[0][Flag_RoomID];
                // The whole slot array is attached to the view; onClick reads it back through
                // getTag to build the registration screen.
                lItemContent.setTag(lRowItems[0]);

                TextView lTextView = (TextView)(lView.findViewById(R.id.frag_classtable_tablelist_dawn1));   //取得在界面要顯示的位置
                // Blue marks an open slot; the full and closed branches below repaint the same
                // label black.
                lTextView.setTextColor(Color.BLUE);
                lTextView.setVisibility(View.VISIBLE);
                lTextView.setText(lRowItems[0][11]);                   //內容填值

                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_dawn3); //取得代診資料位置
                // The substitute line appears only when index 13 has text; null and "" both hide
                // it.
                if ((lRowItems[0][13] == null) || (lRowItems[0][13].length() == 0)) {         //如果為空值,隱藏
                    lTextView.setVisibility(View.GONE);
                } else {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(lRowItems[0][13] + lSubstituteText);
                }
                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_dawn2);
                // The full check runs before the closed check, so a slot with 14="Y" and 15="N"
                // shows the full text, not the index-16 message.
                if (lRowItems[0][14].equals("Y")) {                //如果已額滿,停用
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(R.string.isfull);
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_dawn1))).setTextColor(Color.BLACK);
                } else if (lRowItems[0][15].equals("N")) {       //是否還可掛號
                    lTextView.setVisibility(View.VISIBLE);
                    // Index 16 holds the message to show for a closed slot; if it is null or
                    // empty, the generic cannot-register string is used instead.
                    if ((lRowItems[0][16] != null) && (0 != lRowItems[0][16].length())) {
                        lTextView.setText(lRowItems[0][16]);
                    } else {
                        lTextView.setText(R.string.cannotreg);
                    }
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_dawn1))).setTextColor(Color.BLACK);
                } else {
                    // Only this branch sets the click listener, so a slot that is full or closed
                    // cannot open the registration screen.
                    lTextView.setVisibility(View.GONE);
                    lItemContent.setEnabled(true);
                    lItemContent.setOnClickListener(this);
                }
            }

            // The morning slot (index 1) follows the same steps as the dawn slot with its own view
            // ids.
            lItemContent = lView.findViewById(R.id.frag_classtable_tablelist_morning);
            if (lRowItems[1] == null) {
                lItemContent.setEnabled(false);
                lView.findViewById(R.id.frag_classtable_tablelist_morning1).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_morning2).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_morning3).setVisibility(View.GONE);
            } else {
                lRoomID = lRowItems[1][Flag_RoomID];
                lItemContent.setTag(lRowItems[1]);

                TextView lTextView = (TextView)(lView.findViewById(R.id.frag_classtable_tablelist_morning1));
                lTextView.setTextColor(Color.BLUE);
                lTextView.setVisibility(View.VISIBLE);
                lTextView.setText(lRowItems[1][11]);
                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_morning3);
                if ((lRowItems[1][13] == null) || (lRowItems[1][13].length() == 0)) {
                    lTextView.setVisibility(View.GONE);
                } else {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(lRowItems[1][13] + lSubstituteText);
                }
                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_morning2);
                if (lRowItems[1][14].equals("Y")) {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(R.string.isfull);
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_morning1))).setTextColor(Color.BLACK);
                } else if (lRowItems[1][15].equals("N")) {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setVisibility(View.VISIBLE);
                    if ((lRowItems[1][16] != null) && (0 != lRowItems[1][16].length())) {
                        lTextView.setText(lRowItems[1][16]);
                    } else {
                        lTextView.setText(R.string.cannotreg);
                    }
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_morning1))).setTextColor(Color.BLACK);
                } else {
                    lTextView.setVisibility(View.GONE);
                    lItemContent.setEnabled(true);
                    lItemContent.setOnClickListener(this);
                }
            }

            // The afternoon slot (index 2) repeats the same steps.
            lItemContent = lView.findViewById(R.id.frag_classtable_tablelist_afternoon);
            if (lRowItems[2] == null) {
                lItemContent.setEnabled(false);
                lView.findViewById(R.id.frag_classtable_tablelist_afternoon1).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_afternoon2).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_afternoon3).setVisibility(View.GONE);
            } else {
                lRoomID = lRowItems[2][Flag_RoomID];
                lItemContent.setTag(lRowItems[2]);

                TextView lTextView = (TextView)(lView.findViewById(R.id.frag_classtable_tablelist_afternoon1));
                lTextView.setTextColor(Color.BLUE);
                lTextView.setVisibility(View.VISIBLE);
                lTextView.setText(lRowItems[2][11]);
                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_afternoon3);
                if ((lRowItems[2][13] == null) || (lRowItems[2][13].length() == 0)) {
                    lTextView.setVisibility(View.GONE);
                } else {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(lRowItems[2][13] + lSubstituteText);
                }
                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_afternoon2);
                if (lRowItems[2][14].equals("Y")) {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(R.string.isfull);
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_afternoon1))).setTextColor(Color.BLACK);
                } else if (lRowItems[2][15].equals("N")) {
                    lTextView.setVisibility(View.VISIBLE);
                    if ((lRowItems[2][16] != null) && (0 != lRowItems[2][16].length())) {
                        lTextView.setText(lRowItems[2][16]);
                    } else {
                        lTextView.setText(R.string.cannotreg);
                    }
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_afternoon1))).setTextColor(Color.BLACK);
                } else {
                    lTextView.setVisibility(View.GONE);
                    lItemContent.setEnabled(true);
                    lItemContent.setOnClickListener(this);
                }
            }

            // The night slot (index 3) comes last, so its room id, when present, is the one shown.
            lItemContent = lView.findViewById(R.id.frag_classtable_tablelist_night);
            if (lRowItems[3] == null) {
                lItemContent.setEnabled(false);
                lView.findViewById(R.id.frag_classtable_tablelist_night1).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_night2).setVisibility(View.GONE);
                lView.findViewById(R.id.frag_classtable_tablelist_night3).setVisibility(View.GONE);
            } else {
                lRoomID = lRowItems[3][Flag_RoomID];
                lItemContent.setTag(lRowItems[3]);

                TextView lTextView = (TextView)(lView.findViewById(R.id.frag_classtable_tablelist_night1));
                lTextView.setTextColor(Color.BLUE);
                lTextView.setVisibility(View.VISIBLE);
                lTextView.setText(lRowItems[3][11]);
                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_night3);
                if ((lRowItems[3][13] == null) || (lRowItems[3][13].length() == 0)) {
                    lTextView.setVisibility(View.GONE);
                } else {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(lRowItems[3][13] + lSubstituteText);
                }
                lTextView = (TextView)lView.findViewById(R.id.frag_classtable_tablelist_night2);
                if (lRowItems[3][14].equals("Y")) {
                    lTextView.setVisibility(View.VISIBLE);
                    lTextView.setText(R.string.isfull);
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_night1))).setTextColor(Color.BLACK);
                } else if (lRowItems[3][15].equals("N")) {
                    lTextView.setVisibility(View.VISIBLE);
                    if ((lRowItems[3][16] != null) && (0 != lRowItems[3][16].length())) {
                        lTextView.setText(lRowItems[3][16]);
                    } else {                                        //未填值時會用以下文字
                        lTextView.setText(R.string.cannotreg);
                    }
                    lItemContent.setEnabled(false);
                    ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_night1))).setTextColor(Color.BLACK);
                } else {
                    lTextView.setVisibility(View.GONE);
                    lItemContent.setEnabled(true);
                    lItemContent.setOnClickListener(this);
                }
            }

            ((TextView)(lView.findViewById(R.id.frag_classtable_tablelist_tableroom))).setText(lRoomID);


            // The filled view is returned for the list to display at this position.
            return(lView);
        }

        //Button 設定事件
        @Override
        public void onClick(View v) {
            // The tag is the slot's String array set in getView, so only views set up by this
            // adapter can reach this cast.
            String[] lItem = (String[])(v.getTag());
            //只允許在classTable 出現,才會改變界面
            FragmentManager lFM1 = lFragment.getFragmentManager();
            // The new screen opens only when the back stack holds exactly one entry; with a
            // Frag_Regaction already stacked, the count is 2 and the click is ignored, which stops
            // repeated taps from stacking screens.
            if (1 == lFM1.getBackStackEntryCount()) {
                //以標籤名加入,之後才能在堆疊中找到
                Frag_Regaction fragReqConf = Frag_Regaction.newInstance(lItem);
                // The lookups use the fragment's own manager (lFM1), while the transaction runs on
                // the activity's support manager.
                FragmentManager lFM = lFragment.getActivity().getSupportFragmentManager();
                FragmentTransaction lFT = lFM.beginTransaction();
                lFT.add(R.id.act_2buttonframe_frame, fragReqConf, "Regaction");
                //隱藏目前的 classTable
                Fragment departTab = lFM1.findFragmentByTag("classTable");
                // Hiding instead of removing keeps the timetable's state, so it can simply be
                // shown again.
                lFT.hide(departTab);
                lFT.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Popping this entry reverses both the add and the hide, which brings the
                // timetable back.
                lFT.addToBackStack("Regaction");
                lFT.commit();
            }
        }

        //回復啟動,禁用此項
        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself as disabled, so the list rows themselves do not take
            // clicks; taps reach only the slot views that have this adapter as their click
            // listener.
            return(false);

    }


}

}
