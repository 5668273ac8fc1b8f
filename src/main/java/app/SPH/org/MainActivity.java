/*
 * Splash screen that, on a background handler thread, loads hospital data from a web service into
 * the local sysdata table and, three seconds after start, opens the home page and closes itself.
 * Both tasks run on the same thread's looper, so the switch to the home page does not run before
 * the data step returns. onDestroy quits that thread, dropping any task still queued.
 */
package app.SPH.org;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.WebServiceSPH;

import com.crashlytics.android.Crashlytics;

public class MainActivity extends FragmentActivity implements Runnable {

	HandlerThread mythread;
	Handler myhand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Crashlytics.start(this);
        setContentView(R.layout.activity_main);

        try {        	
        	if(mythread == null) {
        		mythread = new HandlerThread("webservice");
        		mythread.start();
        	}

        	if(myhand == null) {
        		myhand = new Handler(mythread.getLooper());
        	}

        	myhand.post(this);
        	myhand.postDelayed(new Runnable(){
        		public void run() {
        			Intent intent = new Intent();
					intent.setClass(MainActivity.this, app.SPH.org.HomePage.class);
					startActivity(intent);
		    		finish();
        		}
        	}, 3000);

        } catch (Exception e) {
        }
    }

	@Override
	public void run() {
		String title = getString(R.string.app_name);
		String[] hosdata = WebServiceSPH.getWS01_getHospital(this, title);
		// When the service yields no id, the hospital id and name come from string resources
		// instead, so sysdata is still written.
		if(hosdata[0] != null) {
			String hos_id = hosdata[0]; 
			String hos_name = hosdata[1];
			String language = Database.getLanguage(this);
			Database database = new Database(this);
			try {
				// Row no 0 holds the system settings: if absent it is inserted with the hospital,
				// current language and fixed defaults; if present only hos_id and hos_name change,
				// keeping the rest.
				if (database.search("sysdata", new String[] { "no" }, new String[] { "0" }) == null) {
					database.insert("sysdata", new String[] { "0", hos_id, hos_name, language, "1", "1", "1", "" });
				} else {
					database.update("sysdata", new String[] { "hos_id", "hos_name" }, new String[] {hos_id, hos_name }, new String[] { "no" }, new String[] { "0" });
				}
			} catch(Exception e) {
				Toast.makeText(this, R.string.error_systeminitfail, Toast.LENGTH_LONG).show();
			}
		} else {
			String hos_id = getString(R.string.hos_id);
			String hos_name = getString(R.string.hos_name);
			String language = Database.getLanguage(this);
			Database database = new Database(this);
			try {
				if (database.search("sysdata", new String[] { "no" }, new String[] { "0" }) == null) {
					database.insert("sysdata", new String[] { "0", hos_id, hos_name, language, "1", "1", "1", "" });
				} else {
					database.update("sysdata", new String[] { "hos_id", "hos_name" }, new String[] {hos_id, hos_name }, new String[] { "no" }, new String[] { "0" });
				}
			} catch(Exception e) {
				Toast.makeText(this, R.string.error_systeminitfail, Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	if(myhand != null) {
    		// Removes pending runs of this data task; quit then ends the looper, so the delayed
    		// home page step no longer fires if the activity is destroyed first.
    		myhand.removeCallbacks(this);
    		myhand = null;
    	}

    	if(mythread != null) {
    		mythread.quit();
    		mythread = null;
    	}

    }
}
