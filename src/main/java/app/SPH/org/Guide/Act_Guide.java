/*
 * Hosts the guide screen inside the shared base frame layout, using its previous button and title
 * bar, and installs the guide list fragment under the tag "Fragment0", which Frag_Guide later uses
 * to hide the list. Web pages opened from the list are stacked on the fragment back stack. The
 * previous button pops them one at a time and finishes the activity once the stack is empty.
 */
package app.SPH.org.Guide;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_Guide extends FragmentActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baseframe);
        Button up = (Button)findViewById(R.id.act_baseframe_previous);
        up.setText(R.string.previous);
        up.setOnClickListener(this);
        TextView title = (TextView)findViewById(R.id.act_baseframe_title);
        title.setText(R.string.guide);

        // After a configuration change the fragment manager restores the list, any open page and
        // the back stack itself.
        if (savedInstanceState == null) {
            Frag_Guide frag_guide = Frag_Guide.newInstance();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.act_baseframe_frame, frag_guide, "Fragment0");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Any exception while popping simply ends the activity.
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped; a count of 1 means the list is about to show again, so its title is
                // restored.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    TextView title = (TextView)findViewById(R.id.act_baseframe_title);
                    title.setText(R.string.guide);
                }
            } else finish();
        } catch (Exception e) {finish();}
    }
}
