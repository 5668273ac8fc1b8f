/*
 * Edits a new friend record inside the settings frame. onActivityCreated fills the ID-type
 * spinner, resets the field state, hides the delete button, and relabels the title button as save
 * and the back button as cancel; onDestroy sets the back label back. Save requires a name, ID
 * number and birthday, checks type-"2" numbers with IdentificationCard.verifyTaiwainID and
 * upper-cases them, then searches "friends" by id. A missing id is inserted and the form popped.
 * An existing id opens a replace dialog, and its positive button updates the row in
 * onDialogFragmentClick. The birthday field opens a date picker whose positive result sets the
 * birthday.
 */
package app.SPH.org.Setting;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.DateDialogFragment;
import app.SPH.org.Utility.IdentificationCard;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;
import app.SPH.org.Utility.Table;
import app.SPH.org.Utility.TimeUtility;

public class Frag_AddFriend extends Fragment implements View.OnClickListener  ,  OnDialogFragmentListener {
    LayoutInflater myinflater;
    FragmentActivity activity;
    Database mdatabase;
    Bundle data;
    HandlerThread mythread;
    Handler myhand;
    /**
     * onClick sets this false on entry. Every exit path restores it to true: validation failures,
     * the normal end and the catch block.
     */
    boolean canclick=true;

    String id;
    String name;
    String idnumber;
    String idtype;
    String birthday;
    String telephone;
    String cellphone;
    String address;
    String others;
    int year;
    int month;
    int day;
    /**
     * mymode is the spinner position, 0 to 3. idtype holds the code that whatmode maps it to.
     */
    int mymode;
    String[] mode;


    public static Frag_AddFriend newInstance() {
        return new Frag_AddFriend();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The array's order must match whatmode's positions, because the spinner index is what
        // gets mapped.
        mode=new String[]{getString(R.string.idmode1),getString(R.string.idmode2),getString(R.string.idmode3),getString(R.string.idmode4)};

        activity=getActivity();
        mdatabase = new Database(activity);
        // Fields start as empty strings. The save check treats an empty birthday as missing.
        name="";
        id="";
        birthday="";
        telephone="";
        cellphone="";
        address="";
        others="";
        mymode=0;
        // This is the date picker's starting value, with a 1-based month. The private
        // ShowDialogFragment subtracts one before building the picker.
        year=1960;
        month=1;
        day=1;

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_id_text,mode);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_id_list);
        Spinner spinner=(Spinner)getView().findViewById(R.id.friend_editor_idtype);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // With mymode already 0, the initial selection of position 0 changes nothing. A
                // real change clears the typed ID number and recomputes idtype.
                if(mymode!=pos){
                    ((EditText) activity.findViewById(R.id.friend_editor_idnumber)).setText("");
                    mymode=pos;
                    idtype=whatmode(mymode);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setSelection(0);
        // Set directly because the listener ignores a position equal to mymode, so selecting 0
        // here would never assign idtype.
        idtype=whatmode(0);
        ((Button) activity.findViewById(R.id.friend_editor_delete)).setVisibility(View.GONE);
        Button button=((Button) activity.findViewById(R.id.act_2buttonframe_titlebutton));
        button.setText(R.string.save);
        button.setOnClickListener(this);
        ((Button) activity.findViewById(R.id.act_2buttonframe_previous)).setText(R.string.cancel_btn);
        ((EditText) activity.findViewById(R.id.friend_editor_birthday)).setOnClickListener(this);
    }
    public void onClick(View v) {
            try {
                if (canclick){
                    canclick=false;
                    if (v.getId() == R.id.act_2buttonframe_titlebutton) {
                        name=((EditText) activity.findViewById(R.id.friend_editor_name)).getText().toString();
                        idnumber=((EditText) activity.findViewById(R.id.friend_editor_idnumber)).getText().toString();
                        telephone=((EditText) activity.findViewById(R.id.friend_editor_telephone)).getText().toString();
                        cellphone=((EditText) activity.findViewById(R.id.friend_editor_cellphone)).getText().toString();
                        address=((EditText) activity.findViewById(R.id.friend_editor_address)).getText().toString();
                        others=((EditText) activity.findViewById(R.id.friend_editor_memo)).getText().toString();
                        // Name, ID number and birthday must all be non-empty.
                        if(idnumber==null||name==null||birthday==null||idnumber.length()<=0||name.length()<=0||birthday.length()<=0){
                            Toast.makeText(activity, R.string.noinputdata, Toast.LENGTH_SHORT).show();
                            SystemClock.sleep(500);
                            canclick=true;
                            return;
                        }else{
                            // Code "2" comes from spinner position 0. Only that type is checked by
                            // verifyTaiwainID, and a passing number is stored upper-cased.
                            if  (idtype.equals("2")){
                                if(!IdentificationCard.verifyTaiwainID(idnumber)){
                                    Toast.makeText(activity,R.string.iderror,Toast.LENGTH_SHORT).show();
                                    SystemClock.sleep(500);
                                    canclick=true;
                                    return;
                                }else
                                    idnumber=idnumber.toUpperCase();
                            }
                        }
                        // The key combines type and number. For example, type "1" with number X
                        // gives "1/X", so the same number under two types makes two separate keys.
                        id=idtype+"/"+idnumber;
                        String key[] = {"id"};
                        String[] value = {id};
                        // id=<idtype>/<idnumber>
                        String data[][] = mdatabase.search("friends",
                                key, value);
                        // A non-empty result means a row with this id exists. The replace dialog
                        // is shown without waiting, and canclick is restored further down while
                        // the dialog stays open.
                        if (data != null && data.length != 0) {
                            ShowDialogFragment((byte) 0,
                                    getString(R.string.warning), getString(R.string.isreplace),
                                    getString(R.string.confirm), getString(R.string.cancel_btn));
                        } else {
                            // The values are positional, with null first and then the same order
                            // the replace update uses. They must line up with the friends table's
                            // columns.
                            value = new String[]{null,name,id,birthday,telephone,cellphone,address,others};
                            mdatabase.insert("friends", value);
                            (activity.getSupportFragmentManager()).popBackStack();
                        }

                    }

                    // The picker opens with the stored year, month and day, not with the text
                    // currently in the field.
                    if (v.getId() == R.id.friend_editor_birthday) {
                        ShowDialogFragment((byte) 1, year, month, day);
                    }
                    // The pause runs on the calling thread before canclick is set back to true.
                    SystemClock.sleep(500);
                    canclick=true;
                }

        } catch (Exception e) {
            // The editor stays open with the input, and the failure is shown.
            ShowDialogFragment((byte) 0,
                    getString(R.string.error), getString(R.string.error_databasefail), getString(R.string.confirm), null);
            // The guard is reset here as well, so one failure does not leave the buttons ignored.
            canclick=true;
        }
    }
    /**
     * type matches the byte given to ShowDialogFragment: 0 for message dialogs and 1 for the date
     * picker. object carries the dialog's result.
     */
    public void onDialogFragmentClick(int type, int button,String object) {
        switch (type) {
            //0: 確認是否覆蓋已存在的資料
            case 0:
                if (button == Dialog.BUTTON_POSITIVE)
                    if (object.equals(getString(R.string.isreplace))) {
                        String key[] = {"id"};
                        String[] keyvalue = {id};
                        // Same values as the insert without the leading null, matched to
                        // Table.Friends.getallcolumn().
                        String[] value = new String[] {name,id,birthday,telephone,cellphone,address,others};
                        String[]column=Table.Friends.getallcolumn();
                        // If update does not return CMD_SUCCESS, the error dialog is shown and the
                        // form stays open with its input.
                        if(mdatabase.update("friends",column,value,key,keyvalue)==Database.CMD_SUCCESS)
                            (activity.getSupportFragmentManager()).popBackStack();
                        else
                            ShowDialogFragment((byte) 0,
                                    getString(R.string.error), getString(R.string.error_databasefail), getString(R.string.confirm), null);
                    }
                break;
            //1: 選取生日日期
            case 1:
                if (button == Dialog.BUTTON_POSITIVE) {
                    // The field displays the text from MsgToBirthday, while the stored birthday is
                    // that text passed through BirthdayNoSlash. Display and saved values therefore
                    // take different forms.
                    birthday = TimeUtility.MsgToBirthday(object,false);
                    ((EditText) activity.findViewById(R.id.friend_editor_birthday)).setText(birthday);
                    birthday = TimeUtility.BirthdayNoSlash(birthday);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Position 0 maps to "2", 1 to "1", 2 to "3" and 3 to "4". Any other position returns an empty
     * string.
     */
    public String whatmode(int po){
        String result=new String();
        switch(po){
            case 0:result = "2";
                break;
            case 1:result = "1";
                break;
            case 2:result = "3";
                break;
            case 3:result = "4";
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.myinflater = inflater;
        // attachToRoot is false because the fragment manager attaches the view to the container.
        return myinflater.inflate(R.layout.frag_friend_editor, container, false);
    }

    @Override
    public void onDestroy() {
        // This undoes the cancel label set in onActivityCreated, so the next screen shows the
        // usual back text.
        super.onDestroy();
        ((Button) activity.findViewById(R.id.act_2buttonframe_previous)).setText(R.string.previous);
    }




    /**
     * 顯示DialogFragment
     * @param type  指定DialogFragment類型
     * @param year  指定year: YYYY；month: 1-12；day
     */
    private void ShowDialogFragment(byte type,int year,int month,int day){
        // The tag follows the same "MessageDialogFragment"+type scheme as the message dialogs.
        // Type 1 is used here only for the date picker.
        if(!CheckDialogIsDismiss("MessageDialogFragment" + type)) return;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DateDialogFragment fragment = null;
        switch (type) {
            case 1:
                // Converts the 1-12 month to the zero-based month the picker takes, so the initial
                // month 1 becomes 0.
                fragment = DateDialogFragment.newDatePickerDialog(year, month - 1, day);
                break;
        }
        if (fragment != null) {
            fragment.setOnDialogFragmentListener(this);
            fragment.show(fragmentManager, "MessageDialogFragment" + type);
        }

    }
    /**
     * Type 0 builds a message dialog with left and right button labels (a null label is passed for
     * the error case), and type 3 a progress dialog. Other types show nothing.
     */
    public void ShowDialogFragment(byte type,String title,String message,String strleft,String strright){
        //避免重複開啟同一DialogFragment
        if(!CheckDialogIsDismiss("MessageDialogFragment"+type)) return;
        FragmentManager fragmentManager=this.getFragmentManager();
        MessageDialogFragment fragment=null;
        switch (type) {
            //ㄧ般對話框
            case 0:
                    fragment=MessageDialogFragment.newMessageDialog(title, message,strleft, strright);
                    break;
            case 3:
                    fragment=MessageDialogFragment.newProgressDialog(title, message);
                break;
            default:
                break;
        }
        if(fragment!=null){
            fragment.setOnDialogFragmentListener(this);
            fragment.show(fragmentManager, "MessageDialogFragment"+type);
        }
    }

    /**
     * Fragment使用DialogFragment防止重複開啟DialogFragment
     * @param tag  指定fragment檢查，不存在:true ，存在false。
     */
    private boolean CheckDialogIsDismiss(String tag){
        Fragment fragment =getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
            return false;
        else
            return true;
    }
    /**
     * 指定tag的DialogFragment若存在則關閉
     * @param tag  指定fragment的tag
     */
    private void DismissAlertDialogFragment(String tag){
        DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
    }
}
