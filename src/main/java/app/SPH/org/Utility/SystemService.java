/*
 * Sends an address to a map app as a directions request through a view intent.
 */
package app.SPH.org.Utility;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

/**
 * Hands over to system apps.
 */
public class SystemService
{
    //地圖導航到指定地址
    public static void openGoogleMapDirection(FragmentActivity activity, String address)
    {
        // Uri.encode escapes spaces and reserved characters, so the whole address stays a single
        // destination query value.
        Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(address));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
