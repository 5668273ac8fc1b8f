/*
 * Gives callers one static Companion instance whose methods take a Context and a package name and
 * pass control to another app. A caller can use the installed check to choose between launching
 * the package and opening its store listing.
 */
package app.SPH.org.Utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands over to another app: checks that it is installed, starts it, or opens its store page.
 */
public class Constant
{
    public static final Companion Companion = new Companion();

    public static final class Companion
    {
        /**
         * Asks the package manager for the package's info with no extra flags; a result means
         * installed and NameNotFoundException means not.
         */
        public boolean isPackageInstalled(Context context, String packageName)
        {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        public void tryStartApp(Context context, String packageName)
        {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the package has no launcher entry; then
            // nothing starts and the caller gets no signal.
            if(intent != null)
                context.startActivity(intent);
        }

        public void tryGoGooglePlay(Context context, String packageName)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
    }
}
