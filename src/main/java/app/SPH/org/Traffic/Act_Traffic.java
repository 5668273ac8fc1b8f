/*
 * Hosts the traffic screens in one frame under a shared title bar and a "previous" button. On
 * first creation it puts the traffic menu fragment in the frame under the tag "Fragment0". The
 * menu then pushes web pages onto the fragment back stack. The button pops those pages, or closes
 * the activity when nothing is stacked.
 */
package app.SPH.org.Traffic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_Traffic extends FragmentActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baseframe);
        Button previous = (Button)findViewById(R.id.act_baseframe_previous);
        previous.setText(R.string.previous);
        previous.setOnClickListener(this);
        TextView title = (TextView)findViewById(R.id.act_baseframe_title);
        title.setText(R.string.traffic);
        // After a configuration change the fragment manager restores the fragments and the back
        // stack itself.
        if (savedInstanceState == null) {
            Frag_Traffic frag = Frag_Traffic.newInstance();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // The tag "Fragment0" is what Frag_Traffic looks up to hide the menu when it pushes a
            // page, so both must keep the same string.
            trans.replace(R.id.act_baseframe_frame, frag, "Fragment0");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();
        }
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStack();
                // popBackStack is asynchronous, so the count read here still includes the entry
                // being popped; a count of 1 means this pop returns to the menu, so the menu title
                // is restored.
                if(fm.getBackStackEntryCount() == 1)
                {
                    TextView title = (TextView)findViewById(R.id.act_baseframe_title);
                    title.setText(R.string.traffic);
                }
            }
            else
                finish();
        }
        catch (Exception e)
        {
            // Any failure while popping falls back to closing the activity.
            finish();
        }
    }
}
