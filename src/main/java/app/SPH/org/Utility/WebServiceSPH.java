/*
 * Makes SOAP calls to a web service through ksoap2 on a background HandlerThread, while the
 * calling thread sleeps in 250 ms steps until a reply arrives, a timeout passes or a dialog click
 * ends the wait. One call's state lives in static fields that the caller and the background
 * runnable share: the result, the runflag wait flag, the current runnable, the thread and its
 * handler. The two getter methods are synchronized on the class, so calls run one at a time.
 * getWebServiceData also shows a cancellable loading dialog and an error dialog, while
 * getWS01_getHospital uses the silent variant and searches the JSON reply for a hospital by name.
 */
package app.SPH.org.Utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import app.SPH.org.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Instances exist only to receive dialog clicks; all state is static, so any instance stops the
 * current call.
 */
public class WebServiceSPH implements OnDialogFragmentListener {
	/**
	 * Written by the background runnable and returned by the caller, so it holds the reply of the
	 * latest call only.
	 */
	private static String result = null;
	/**
	 * Overwritten by each call's timeout argument; it counts milliseconds of waiting, not of
	 * network time.
	 */
	private static int WSTimeOut = 5000; //timeout = 5 seconds
	
	private static Handler myhand;
	private static HandlerThread mythread;
	/**
	 * Identifies the current call: a runnable that finds it no longer equal to itself knows its
	 * caller has already returned.
	 */
	private static Runnable wsrun;
	private static String[] data;
	private static Fragment fragment;
	private static FragmentActivity activity;
	/**
	 * Set at the start of each call and cleared by a reply, a failure, the timeout or a dialog
	 * click; the caller's wait loop runs while it is set.
	 */
	private static boolean runflag = true;
	private static ArrayList arraydata;
	private static Handler timeouthand;
	private static String language;
    
    /**
     * Returns {hospitalID, hospitalName} for the first entry whose name equals Name exactly. Both
     * elements stay null when nothing matches, the call times out, isSuccess is not "Y" or
     * anything throws, because every Throwable is swallowed.
     */
    public static String[] getWS01_getHospital(FragmentActivity activity,String Name)
	{
		String[] data = new String[2];
		String[] rtnData = new String[2];
        arraydata = new ArrayList();
		WebServiceSPH.activity = activity;
		runflag = true;
		try
		{
            language= Database.getLanguage(WebServiceSPH.activity);
            String[] question = {"language"};
            String[] answer = {language};

            // Waits at most 2000 ms, and the request is posted only after 300 ms, so the server
            // has about 1700 ms to answer.
            String result=getWebServiceDataNoLoadingBar(WebServiceSPH.activity,activity.getString(R.string.ws01),question,answer,2000);

            if(result!=null)
            {
                // Keeps the text after the first '=' up to the last ';' of the reply, which is
                // then parsed as a JSON object holding isSuccess and the list.
                result = result.substring(result.indexOf("=") + 1,
                        result.lastIndexOf(";"));
                JSONObject jObj =new JSONObject(result);

                String isSuccess = jObj.getString("isSuccess");
                String message = jObj.getString("message");
                if (isSuccess.equals("Y")) {
                    // The list is parsed from the first '[' onward, so it must be the first array
                    // in the reply.
                    result = result.substring(result.indexOf("["));

                    JSONArray jArray = new JSONArray(result);

                    if (jArray.length() > 0) {

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsObj = jArray.getJSONObject(i);

                            data[0] = jsObj.getString("hospitalID");
                            data[1] = jsObj.getString("hospitalName");

                            if(data[1].equals(Name))
                            {
                                rtnData[0] = jsObj.getString("hospitalID");
                                rtnData[1] = jsObj.getString("hospitalName");
                                break;
                            }
                        }
                    }
                }
            }
		}
		catch(Throwable t)
		{
		}
        return rtnData;
	}

    /**
     * Blocks the calling thread until a reply, an error, a cancel click or the timeout, showing a
     * loading dialog meanwhile. Returns the raw reply text, or null on error, timeout or cancel.
     */
    public static synchronized String getWebServiceData (FragmentActivity activity, String ws_fun, String[] myquestion, String[] myanswer,int timeout)
    {
        WebServiceSPH.activity = activity;
        WSTimeOut = timeout;
        result = null;
        runflag = true;
        try {
            try {
                // Loading dialog with a cancel button; its click reaches onDialogFragmentClick,
                // which clears runflag and ends this wait.
                ShowDialogFragment((byte) 4,null,activity.getString(R.string.loading),activity.getString(R.string.cancel_btn),null);
                // Created lazily because WSfinished quits and nulls the thread after every call.
                if (mythread == null) {
                    mythread = new HandlerThread("webservice");
                    mythread.start();
                }
                if (myhand == null) {
                    myhand = new Handler(mythread.getLooper());
                }

                wsrun = new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Create request
                            final String NAMESPACE = activity.getString(R.string.web_namespace);
                            final String METHOD_NAME = ws_fun;
                            final String URL = activity.getString(R.string.web_neturl);
                            // The key depends on the current hour, so it is built inside the
                            // runnable, right before the request goes out.
                            String key = getKey("");

                            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                            // Names and values are paired by index; a shorter myanswer throws here
                            // and takes the error path.
                            for(int i = 0; i < myquestion.length; i++) request.addProperty(myquestion[i],myanswer[i]);
                            request.addProperty("authKey",key);

                            // This 30 s limit exceeds the caller's wait, so the wait loop, not the
                            // transport, bounds how long the method blocks.
                            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000); //timeout 30 seconds
                            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            // Add the property to request object
                            envelope.setOutputSoapObject(request);
                            (new MarshalBase64()).register(envelope);
                            // Serialises parameters in the form ASP.NET services expect.
                            envelope.dotNet = true;
                            // Make the soap call.
                            androidHttpTransport.call(NAMESPACE+METHOD_NAME, envelope);
                            if (wsrun != this) return; // its call has ended: the shared fields are a later call's
                            // Get the response
                            if(envelope.getResponse()!=null) {
                                result = envelope.bodyIn.toString();
                                runflag = false;
                                WSfinished(wsrun);
                            }
                            else
                            {
                                if (mythread == null) {
                                    mythread = new HandlerThread("webservice");
                                    mythread.start();
                                }
                                if (myhand == null) {
                                    myhand = new Handler(mythread.getLooper());
                                }
                                // A null response is retried every second until the caller's wait
                                // ends.
                                if (runflag) myhand.postDelayed(this,1000);
                            }


                        } catch (Exception e) {
                            // An exception ends the wait at once with null and an error dialog,
                            // with no retry.
                            if (wsrun != this) return;
                            result = null;
                            runflag = false;
                            WSfinished(wsrun);
                            try {
                                DismissAlertDialogFragment("MessageDialogFragment4");
                                ShowDialogFragment((byte) 0,"",activity.getString(R.string.error_webservicefail),null,activity.getString(R.string.confirm));
                            } catch (Exception ex) {
                                // the screen can no longer take a dialog; the caller gets null
                            }
                        }
                    }
                };
                // Posted after 300 ms, a delay that counts against the timeout.
                myhand.postDelayed(wsrun, 300); //call by a handler


                int timecount = 0;
                // Each pass adds 250 ms: with timeout 2000 it sleeps at counts 0 to 1750, eight
                // times, then clears runflag when the count reaches 2000.
                while (runflag) {
                    if (timecount < WSTimeOut) SystemClock.sleep(250);
                    else {
                        DismissAlertDialogFragment("MessageDialogFragment4");
                        ShowDialogFragment((byte) 0,"",activity.getString(R.string.error_webservicefail),null,activity.getString(R.string.confirm));
                        runflag = false;
                    }
                    timecount = timecount + 250;
                }
                WSfinished(wsrun);
            }
            catch(Exception e)
            {
                DismissAlertDialogFragment("MessageDialogFragment4");
                ShowDialogFragment((byte) 0,"",activity.getString(R.string.error_webservicefail),null,activity.getString(R.string.confirm));
                WSfinished(wsrun);
            }
        }
        catch(Throwable t)
        {
        }
        // Runs on every exit, so the loading dialog never outlives the call.
        DismissAlertDialogFragment("MessageDialogFragment4");
        WSfinished(wsrun);
        // Clearing wsrun makes a late reply from this call return without touching result or the
        // thread fields of a later call.
        wsrun = null;
        return result;
    }

    //對命名空間上的網址呼叫,相關資建都在strings
	public static synchronized String getWebServiceDataNoLoadingBar (FragmentActivity activity, final String ws_fun,final String[] myquestion, final String[] myanswer,int timeout)
	{
        WebServiceSPH.activity = activity;
		WSTimeOut = timeout;
		result = null;
		runflag = true;

        try {
            if (mythread == null) {
                mythread = new HandlerThread("webservice");
                mythread.start();
            }
            if (myhand == null) {
                myhand = new Handler(mythread.getLooper());
            }

            wsrun = new Runnable() {

                @Override
                public void run() {
                    try {

                        // Create request
                        final String NAMESPACE = activity.getString(R.string.web_namespace);
                        final String METHOD_NAME = ws_fun;
                        final String URL = activity.getString(R.string.web_neturl);
                        String key = getKey("");

                        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                        for(int i = 0; i < myquestion.length; i++) request.addProperty(myquestion[i],myanswer[i]);
                        request.addProperty("authKey",key);

                        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000); //timeout 30 seconds
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        // Add the property to request object
                        envelope.setOutputSoapObject(request);
                        (new MarshalBase64()).register(envelope);
                        envelope.dotNet = true;
                        // Make the soap call.
                        androidHttpTransport.call(NAMESPACE+METHOD_NAME, envelope);
                        if (wsrun != this) return; // its call has ended: the shared fields are a later call's
                        // Get the response
                        if(envelope.getResponse()!=null) {
                            result = envelope.bodyIn.toString();
                            runflag = false;
                            WSfinished(wsrun);
                        }
                        else
                        {
                            if (mythread == null) {
                                mythread = new HandlerThread("webservice");
                                mythread.start();
                            }
                            if (myhand == null) {
                                myhand = new Handler(mythread.getLooper());
                            }
                            if (runflag) myhand.postDelayed(this,1000);
                        }


                    } catch (Exception e) {
                        // Unlike the loading variant, exceptions are retried every second until
                        // the timeout clears runflag.
                        if (wsrun != this) return;

                        if (mythread == null) {
                            mythread = new HandlerThread("webservice");
                            mythread.start();
                        }
                        if (myhand == null) {
                            myhand = new Handler(mythread.getLooper());
                        }
                        if (runflag) myhand.postDelayed(this,1000);

                    }
                }
            };
            myhand.postDelayed(wsrun, 300); //call by a handler


            int timecount = 0;
            while (runflag) {
                if (timecount < WSTimeOut) SystemClock.sleep(250);
                else {
                    runflag = false;
                }
                timecount = timecount + 250;
            }
            WSfinished(wsrun);
        }
        catch(Exception e)
        {
            Log.e("catch e",e.toString());
            WSfinished(wsrun);
        }
        catch(Throwable t)
        {
            WSfinished(wsrun);
        }
        wsrun = null;

        return result;
	}

    /**
     * MD5 of the authkey string resource, the local time as yyyyMMddHH and postfix, in upper-case
     * hex. Any two calls within one clock hour give the same key. It reads the static activity, so
     * a call must have set it first.
     */
    public static String getKey(String postfix) {
        String key = new String();
        String datestring = new String();
        // Get time string
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
        Date date = new Date();
        datestring = dateFormat.format(date);
        key = getMD5EncryptedString(activity.getString(R.string.authkey) + datestring + postfix);
        if (key == null)
            key = "";
        key = key.toUpperCase();
        return key;
    }

    /**
     * Returns the 32-digit lower-case hex MD5 of the string's default-charset bytes.
     */
    public static String getMD5EncryptedString(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        } // Encryption algorithm
        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        // The signum 1 keeps the number positive, and toString(16) drops leading zeros: a digest
        // starting with byte 0x0a gives 31 digits, so one '0' is added below.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }

	/**
	 * Removes the runnable's pending posts and quits the thread, discarding any other queued
	 * posts. A runnable already inside its network call runs to its end. Nulling both fields makes
	 * the next call build fresh ones. Calling it again is harmless.
	 */
	public static void WSfinished(Runnable wsrun)
	{
		try
		{
			if (myhand != null)
			{
				myhand.removeCallbacks(wsrun);
				myhand = null;
			}
			if (mythread != null)
			{
				mythread.quit();
				mythread = null;
			}
		}
		catch(Exception e)
		{
			//do nothing
		}
	}
	@Override
	public void onDialogFragmentClick(int DialogFragmentID, int WhichPress,String tag) {
		// A click with id 0 or 4 stops the wait; the blocked caller notices within 250 ms.
		if(DialogFragmentID == 0 || DialogFragmentID == 4 )
		{
			runflag = false;
			WSfinished(wsrun);
		}
	}

	/**
	 * Shows nothing if a dialog with the same tag is already attached, so repeated errors do not
	 * stack. Ids other than 0, 3 and 4 show nothing.
	 */
	private static void ShowDialogFragment(byte msgid,String title,String message,String button1,String button2)
    {
        if (CheckDialogIsDismiss("MessageDialogFragment"+msgid)) {
            FragmentManager  fm = activity.getSupportFragmentManager();
            DialogFragment dialog = null;
            switch(msgid)
            {
                case 0:
                    dialog = MessageDialogFragment.newMessageDialog(
                            title,message,button1,button2);
                    ((MessageDialogFragment)dialog).setOnDialogFragmentListener(new WebServiceSPH());
                    break;
                case 3:
                    dialog = MessageDialogFragment.newProgressDialog(title,message);
                    break;
                case 4:
                    dialog = MessageDialogFragment.newWebServiceDialog(title,message,button1);
                    ((MessageDialogFragment)dialog).setOnDialogFragmentListener(new WebServiceSPH());
                    break;
            }
            if(dialog!=null)
            {
                // Allowing state loss, as the dismiss does: a call may start or fail in the background.
                fm.beginTransaction().add(dialog, "MessageDialogFragment"+msgid).commitAllowingStateLoss();
            }
        }
    }

    /**
     * True when no fragment with this tag is attached to the activity.
     */
    private static boolean CheckDialogIsDismiss(String tagID)
    {
        return (activity.getSupportFragmentManager().findFragmentByTag(tagID)==null);
    }

    /**
     * Does nothing when no fragment has this tag.
     */
    private static void DismissAlertDialogFragment(String tagID)
    {
        DialogFragment dialogFragment = (DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(tagID);
        if (dialogFragment != null) {
            // The call may end while the app is in the background: its reply is still returned.
            dialogFragment.dismissAllowingStateLoss();
        }
    }
}
