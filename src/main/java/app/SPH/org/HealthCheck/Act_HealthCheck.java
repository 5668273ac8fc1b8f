/*
 * Hosts the health-check web page in the shared base frame layout. It hides the logo, sets the
 * previous button and title, and installs Frag_HealthCheck as "Fragment0". The previous button
 * pops a back-stack entry and resets the title, or finishes the activity when the stack is empty.
 */
package app.SPH.org.HealthCheck;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.R;

public class Act_HealthCheck extends FragmentActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baseframe);
        findViewById(R.id.act_baseframe_wordlogo).setVisibility(View.GONE);
        Button up = (Button)findViewById(R.id.act_baseframe_previous);
        up.setText(R.string.previous);
        up.setOnClickListener(this);
        TextView title = (TextView)findViewById(R.id.act_baseframe_title);
        title.setText(R.string.health_check);

        // Runs on every onCreate, including recreation, so the restored "Fragment0" is replaced by
        // a new instance.
        Frag_HealthCheck frag_healthCheck = Frag_HealthCheck.newInstance();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.act_baseframe_frame, frag_healthCheck, "Fragment0");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // Any exception while popping ends the activity.
        try {
            // With an empty stack, one press finishes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                TextView title = (TextView)findViewById(R.id.act_baseframe_title);
                title.setText(R.string.health_check);
            } else finish();
        } catch (Exception e) {finish();}
    }
}
