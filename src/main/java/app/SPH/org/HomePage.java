/*
 * Home menu that routes each of its buttons to its own feature screen and offers a mobile payment
 * entry that goes through a confirmation dialog. A single canclick flag guards all buttons: a
 * click clears it, onResume sets it again after the launched screen is left, and the payment path
 * sets it again itself since it stays on this screen. The payment dialog's message depends on
 * whether the payment app is installed, and onDialogFragmentClick matches the returned tag against
 * those same messages to either start that app or open its store page.
 */
package app.SPH.org;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import app.SPH.org.Utility.Constant;
import app.SPH.org.Utility.MessageDialogFragment;
import app.SPH.org.Utility.OnDialogFragmentListener;

public class HomePage extends FragmentActivity implements View.OnClickListener,OnDialogFragmentListener{

	HandlerThread mythread;
	Handler myhand;
	FragmentActivity activity;
	/**
	 * True while a menu tap may be handled; see onClick and onResume.
	 */
	private boolean canclick = true;
	String language;
	String hos_id,hos_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_homepage);
		
		activity = this;
		
		((Button) findViewById(R.id.act_homepage_payment)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_guide)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_hostrecord)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_mobileregistered)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_news)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_notification)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_opdprogress)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_reportsearch)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_setting)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_traffic)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_aboutsph)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_healthcheck)).setOnClickListener(this);
		((Button) findViewById(R.id.act_homepage_messages)).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from any screen started by onClick lands here, so buttons work again.
		canclick = true;
	}
	
	@SuppressWarnings("deprecation") 
	private void goMobilePayment() {
		// The installed check picks which of two messages the confirmation dialog shows; both use
		// the same buttons.
		boolean resulthealthpay = Constant.Companion.isPackageInstalled(this, getString(R.string.PACKAGE_EHEALTHPAY));
		
		if(resulthealthpay == true){
			ShowDialogFragment((byte) 0, "", getString(R.string.ALERT_SHOW_APP_START, getString(R.string.APP_EHEALTHPAY)), getString(R.string.confirm), getString(R.string.cancel_btn));			
		} else {
			ShowDialogFragment((byte) 0, "", getString(R.string.ALERT_GO_GOOGLE_PLAY, getString(R.string.APP_EHEALTHPAY)), getString(R.string.confirm), getString(R.string.cancel_btn));
		}
		
		// No new activity is started on this path, so onResume would not run to re-enable the
		// buttons.
		canclick = true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onClick(View v) {
		if (canclick) {
			canclick = false;
			switch (v.getId()) {
			case R.id.act_homepage_payment:
				goMobilePayment();
				break;
			case R.id.act_homepage_guide:
				Intent intent_Guide = new Intent();
				intent_Guide.setClass(this, app.SPH.org.Guide.Act_Guide.class);
				startActivity(intent_Guide);
				break;
			case R.id.act_homepage_hostrecord:
				Intent intent_HostRecord = new Intent();
				intent_HostRecord.setClass(this, app.SPH.org.HostRecord.Act_HostRecord.class);
				startActivity(intent_HostRecord);
				break;
			case R.id.act_homepage_mobileregistered:
				Intent intent_MobileRegisterd = new Intent();
				intent_MobileRegisterd.setClass(this, app.SPH.org.Registered.Act_Registered.class);
				startActivity(intent_MobileRegisterd);
				break;
			case R.id.act_homepage_news:
				Intent intent_News = new Intent();
				intent_News.setClass(this, app.SPH.org.News.Act_News.class);
				startActivity(intent_News);
				break;
			case R.id.act_homepage_notification:
				Intent intent_notification = new Intent();
				intent_notification.setClass(this, app.SPH.org.Notification.Act_Notification.class);
				startActivity(intent_notification);
				break;
			case R.id.act_homepage_opdprogress:
				Intent intent_opdprogress = new Intent();
				intent_opdprogress.setClass(this, app.SPH.org.OPDProgress.Act_OPDProgress.class);
				startActivity(intent_opdprogress);
				break;
			case R.id.act_homepage_reportsearch:
				Intent intent_reportsearch = new Intent();
				intent_reportsearch.setClass(this, app.SPH.org.ReportSearch.Act_ReportSearch.class);
				startActivity(intent_reportsearch);
				break;
			case R.id.act_homepage_setting:
				Intent intent_setting = new Intent();
				intent_setting.setClass(this, app.SPH.org.Setting.Act_Setting.class);
				startActivity(intent_setting);
				break;
			case R.id.act_homepage_traffic:
				Intent intent_traffic = new Intent();
				intent_traffic.setClass(this, app.SPH.org.Traffic.Act_Traffic.class);
				startActivity(intent_traffic);
				break;
			case R.id.act_homepage_aboutsph:
				Intent intent_aboutsph = new Intent();
				intent_aboutsph.setClass(this, app.SPH.org.About.Act_About.class);
				startActivity(intent_aboutsph);
				break;
			case R.id.act_homepage_healthcheck:
				Intent intent_healthcheck = new Intent();
				intent_healthcheck.setClass(this, app.SPH.org.HealthCheck.Act_HealthCheck.class);
				startActivity(intent_healthcheck);
				break;
			case R.id.act_homepage_messages:
				Intent intent_messages = new Intent();
				intent_messages.setClass(this, app.SPH.org.Messages.Act_Messages.class);
				startActivity(intent_messages);
				break;
			default:
				break;
			}
		}
	}

	//Dialog Fragment
	public void ShowDialogFragment(byte id, String title, String message, String ok, String cancel) {
		// Dialog tags are MessageDialogFragment followed by the id, e.g. MessageDialogFragment0,
		// so a second request while one of that id is attached is ignored; only ids 0, 3 and 4
		// build a dialog.
		if (CheckDialogIsDismiss("MessageDialogFragment" + id)) {
			FragmentManager fm = activity.getSupportFragmentManager();
			MessageDialogFragment newFragment = null;
			
			switch (id) {
			case 0:
				newFragment = MessageDialogFragment.newMessageDialog(title, message, ok, cancel);
				break;
			case 3:
				newFragment = MessageDialogFragment.newProgressDialog(title, message);
				break;
			case 4:
				newFragment = MessageDialogFragment.newWebServiceDialog(title, message, ok);
				break;
			}
			
			if (newFragment != null) {
				// Registers this activity to receive the button callback in onDialogFragmentClick.
				newFragment.setOnDialogFragmentListener(this);
				newFragment.show(fm, "MessageDialogFragment" + id);
			}
		}
	}
	
	/**
	 * Returns true when no fragment with the given tag is attached, meaning a new dialog with that
	 * tag may be shown.
	 */
	private boolean CheckDialogIsDismiss(String id) {
		if (getSupportFragmentManager().findFragmentByTag(id) == null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onDialogFragmentClick(int id, int button, String tag) {
		switch (id) {
		case 0:
			// Only the positive button of dialog 0 acts; the tag is compared with the two messages
			// goMobilePayment builds, so confirming the installed message starts the payment app
			// and confirming the other opens its store listing.
			if (button == DialogInterface.BUTTON_POSITIVE) {
				if (tag.equals(getString(R.string.ALERT_SHOW_APP_START, getString(R.string.APP_EHEALTHPAY)))) {					
					Constant.Companion.tryStartApp(this, getString(R.string.PACKAGE_EHEALTHPAY));
				} else if (tag.equals(getString(R.string.ALERT_GO_GOOGLE_PLAY, getString(R.string.APP_EHEALTHPAY)))) {
					Constant.Companion.tryGoGooglePlay(this, getString(R.string.PACKAGE_EHEALTHPAY));
				}
			}
			break;
		default:
			break;
		}
	}

}
