/*
 * Hosts the news screen in the shared base-frame layout: it labels the back button and title and
 * puts a Frag_News into the frame on first creation. Frag_News later opens web pages on top of
 * itself through back-stack transactions. The back button pops one of those pages, restoring the
 * title when that pop returns to the menu, and closes the activity when nothing is stacked.
 */
package app.SPH.org.News;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_News extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.act_baseframe);
        // set upper view
        Button back = (Button) findViewById(R.id.act_baseframe_previous);
        back.setText(R.string.previous);
        back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.act_baseframe_title);
        title.setText(R.string.news);

        // set content fragment
        // After a configuration change the fragment manager restores the fragments and the back
        // stack itself.
        if (savedInstanceState == null) {
            Frag_News frag = Frag_News.newInstance();
            FragmentManager frag_manager = getSupportFragmentManager();
            FragmentTransaction frag_transaction = frag_manager.beginTransaction();
            // The tag "Fragment0" is how Frag_News finds and hides this root fragment when it
            // opens a web page.
            frag_transaction.replace(R.id.act_baseframe_frame, frag, "Fragment0");
            frag_transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            frag_transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            FragmentManager frag_manager = getSupportFragmentManager();
            // Each entry is a web page that Frag_News added with addToBackStack.
            if (frag_manager.getBackStackEntryCount() > 0) {
                frag_manager.popBackStack();
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped; a count of 1 means this pop returns to the menu, e.g. one page open
                // gives 1, pop, title becomes news.
                if (frag_manager.getBackStackEntryCount() == 1) {
                    // set header text
                    TextView title = (TextView) findViewById(R.id.act_baseframe_title);
                    title.setText(R.string.news);
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            // Any exception while handling the back press closes the screen instead of
            // propagating.
            finish();
        }
    }
}
