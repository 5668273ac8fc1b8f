/*
 * Hosts a two-tab screen: the bottom-left button puts the department list in registered mode into
 * the frame and the bottom-right button puts the search fragment there, both under the tag
 * fragment0. The chosen tab's button is disabled and given the clicked background while the other
 * is enabled, and mode records which tab is active. The previous button pops the fragment back
 * stack and, when one entry remains, restores the bottom buttons and the title for the current
 * mode; with an empty stack it closes the activity.
 */
package app.SPH.org.Registered;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_Registered extends FragmentActivity implements View.OnClickListener{
	
	Handler myhand;
	HandlerThread mythread;
	
	/**
	 * Used as switch labels in onClick, which works because final fields with constant values
	 * count as compile-time constants.
	 */
	public final int REGISTERED_MODE=1;//Set REGISTERED MODE
	public final int SEARCH_MODE=2;//Set SEARCH MODE
	
	Bundle mybundle;
	
	int mode;//Register mode keep
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//--setting
		setContentView(R.layout.act_2button_frame);
		mybundle = new Bundle();
		
		//--title	
		Button prebtn=(Button)this.findViewById(R.id.act_2buttonframe_previous);
 	    prebtn.setText(R.string.previous);
 	    prebtn.setOnClickListener(this);
 	    
		Button bottleft=(Button)this.findViewById(R.id.act_2buttonframe_bottomleft);
		bottleft.setText(R.string.mobileregistered);
 		bottleft.setOnClickListener(this);
 		// Starts on the registered tab, so its button is disabled and marked as clicked.
 		bottleft.setEnabled(false);
 		bottleft.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal_click));
 		Button bottright=(Button)this.findViewById(R.id.act_2buttonframe_bottomright);
 		bottright.setText(R.string.regsearch);
 		bottright.setOnClickListener(this);
 		bottright.setEnabled(true);
 		
		mode = REGISTERED_MODE;
		
		//--welcome text
   		String welcome=getResources().getString(R.string.mobileregistered);	
		TextView title=((TextView)this.findViewById(R.id.act_2buttonframe_title));
 		title.setText(welcome);
 		
		// Not added to the back stack, so previous never undoes a tab switch.
		FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
		Frag_DeptList frag=Frag_DeptList.newInstance(Frag_DeptList.MODE_REGISTERED);
 		transaction.replace(R.id.act_2buttonframe_frame,frag ,"fragment0");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		
	}

	
	@Override
	public void onClick(View v) {
		// Any exception thrown while handling a click closes the activity.
		try{
			switch (v.getId()) {
			case R.id.act_2buttonframe_bottomleft: {
				Button bottleft=(Button)this.findViewById(R.id.act_2buttonframe_bottomleft);
				bottleft.setEnabled(false);
				bottleft.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal_click));	
				
	     		Button bottright=(Button)this.findViewById(R.id.act_2buttonframe_bottomright);
				bottright.setEnabled(true);
				bottright.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal));
				
				TextView welcomestring1=((TextView)this.findViewById(R.id.act_2buttonframe_title));
				welcomestring1.setText(R.string.mobileregistered);
				
				Button titlebutton1=(Button)this.findViewById(R.id.act_2buttonframe_titlebutton);
				// The title button is shown only on the search tab.
				titlebutton1.setVisibility(View.GONE);

		 		FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
		 		Frag_DeptList frag=Frag_DeptList.newInstance(Frag_DeptList.MODE_REGISTERED);
		 		transaction.replace(R.id.act_2buttonframe_frame,frag ,"fragment0");
		 		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		 		transaction.commit();
				mode = REGISTERED_MODE;
				break;
			}
				
			case R.id.act_2buttonframe_bottomright: {

				//--button status
				Button bottleft=(Button)this.findViewById(R.id.act_2buttonframe_bottomleft);
				bottleft.setEnabled(true);
				bottleft.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal));	
				
	     		Button bottright=(Button)this.findViewById(R.id.act_2buttonframe_bottomright);
				bottright.setEnabled(false);
				bottright.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal_click));
				
				//--welcome text
		   		String welcomestring2=getResources().getString(R.string.regsearch);	
		 		TextView welcome2=((TextView)this.findViewById(R.id.act_2buttonframe_title));
		 		welcome2.setText(welcomestring2);
				Button titlebutton2=(Button)this.findViewById(R.id.act_2buttonframe_titlebutton);
				titlebutton2.setVisibility(View.VISIBLE);
		 		
		 		
		 		FragmentTransaction transaction1=getSupportFragmentManager().beginTransaction();
		 		Frag_search f= Frag_search.newInstance();
		 		// Same tag and frame as the department list, so replace swaps one for the other.
		 		transaction1.replace(R.id.act_2buttonframe_frame,f ,"fragment0");
		 		transaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		 		transaction1.commit();
		 		
				mode = SEARCH_MODE;
		 		 		
				break;	
			}
				
			case R.id.act_2buttonframe_previous: {
				FragmentManager fm=getSupportFragmentManager();
				
				
				if(fm.getBackStackEntryCount()>0){
					// At exactly one entry the pop returns to the tab's root fragment, so the
					// bottom buttons and title are restored first.
					if(fm.getBackStackEntryCount()==1){
						Button pre = (Button)this.findViewById(R.id.act_2buttonframe_bottomleft);
						pre.setVisibility(View.VISIBLE);
						((Button)this.findViewById(R.id.act_2buttonframe_bottomright)).setVisibility(View.VISIBLE);
						// mode holds the last tab chosen, so the matching title comes back.
						switch (mode){
						case REGISTERED_MODE:
							((TextView)this.findViewById(R.id.act_2buttonframe_title)).setText(R.string.mobileregistered);
							break;
						case SEARCH_MODE:
							((TextView)this.findViewById(R.id.act_2buttonframe_title)).setText(R.string.regsearch);
							break;
						}
					}
					getSupportFragmentManager().popBackStack();
				}
				else this.finish();
				
				break;				
			}
			} 		
		}catch(Exception e){
			this.finish();
		}
	}
	

}
