/*
 * Hosts the messages screen inside the shared base-frame layout and fills its frame container with
 * a Frag_Messages. onCreate hides the word logo, labels the back button and title, then commits
 * the fragment. The back button pops the fragment back stack when it has entries and resets the
 * title; otherwise it closes the activity.
 */
package app.SPH.org.Messages;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_Messages extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.act_baseframe);
        // set upper view
        findViewById(R.id.act_baseframe_wordlogo).setVisibility(View.GONE);
        Button back = (Button) findViewById(R.id.act_baseframe_previous);
        back.setText(R.string.previous);
        back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.act_baseframe_title);
        title.setText(R.string.messages);

        // set content fragment
        Frag_Messages frag = Frag_Messages.newInstance();
        FragmentManager frag_manager = getSupportFragmentManager();
        FragmentTransaction frag_transaction = frag_manager.beginTransaction();
        // replace discards whatever the frame holds, and this transaction is not put on the back
        // stack, so the back button's count check finds no entry for this fragment and finishes
        // the activity.
        frag_transaction.replace(R.id.act_baseframe_frame, frag, "Fragment0");
        frag_transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        frag_transaction.commit();
    }


    @Override
    public void onClick(View v) {
        try {
            FragmentManager frag_manager = getSupportFragmentManager();
            // Entries exist only for transactions that called addToBackStack; popBackStack is
            // asynchronous, so the title below is set before the popped fragment has actually
            // gone.
            if (frag_manager.getBackStackEntryCount() > 0) {
                frag_manager.popBackStack();
                // set header text
                TextView title = (TextView) findViewById(R.id.act_baseframe_title);
                title.setText(R.string.messages);
            } else {
                finish();
            }
        } catch (Exception e) {
            // Any exception while reaching the fragment manager or the title view falls back to
            // closing the screen.
            finish();
        }
    }

}
