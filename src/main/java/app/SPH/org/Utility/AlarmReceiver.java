/*
 * Turns alarm broadcasts into a notification. It checks the action and reads the "Data" string
 * array from the extras. It then posts a notification whose text is the formatted visit date and
 * time followed by room and department. Tapping it opens Act_AlarmMainFrame with the same extras.
 */
package app.SPH.org.Utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import app.SPH.org.Notification.Act_AlarmMainFrame;
import app.SPH.org.R;

public class AlarmReceiver extends BroadcastReceiver
{
    Context con;
    /**
     * The row of appointment values; indices 1 to 15 are read below.
     */
    String[] data;
    String weaktime, doctorname, subdoctorname, regnumber, roomname, roomid, opdtime, opddate, // 日期
            doctorid, deptname, deptid, memo;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts with any other action, or with no extras, are ignored.
        if(intent.getAction() != null && intent.getAction().equals(context.getString(R.string.MANIFEST_ACTION_ALARM)))
        {
            Bundle bun = intent.getExtras();
            if(bun == null) return;
            data = bun.getStringArray("Data");
            // Index 15 is the highest read, so fewer than 16 entries means no notification.
            if (data != null && data.length >= 16)
            {
                con = context;
                deptid = data[1]; deptname = data[2]; opddate = data[3]; opdtime = data[4];
                roomid = data[6]; roomname = data[8]; doctorid = data[9];
                doctorname = data[10]; subdoctorname = data[11]; memo = data[13];
                weaktime = data[15]; regnumber = data[12];
                Intent in = new Intent(context, Act_AlarmMainFrame.class);
                // Built from department id, date, time, room id and doctor id, the same fields
                // BootCompleteReceiver uses for the alarm category. Different appointments
                // therefore get distinct PendingIntents despite sharing request code 1.
                String category = deptid + opddate + opdtime + roomid + doctorid;
                in.addCategory(category);
                in.putExtras(bun);
                PendingIntent pi = PendingIntent.getActivity(context, 1, in, PendingIntent.FLAG_UPDATE_CURRENT);
                long when = System.currentTimeMillis();
                String channelid = context.getPackageName();
                String title = context.getString(R.string.hos_name);
                NotificationCompat.Builder builder;
                Notification notification;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager == null) return;
                // From Android 8.0 a notification needs a channel; creating one that already
                // exists leaves it in place.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel channel = new NotificationChannel(channelid, context.getString(R.string.CHANNEL_NAME), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
                String text = TimeUtility.turnagoodday(context, opddate, opdtime, true) + roomname + "-" + deptname;
                builder = new NotificationCompat.Builder(context, channelid)
                        .setContentTitle(title).setContentText(text).setContentIntent(pi).setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_launcher).setWhen(when).setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                notification = builder.build();
                // Every alarm uses id 0, so a new notification replaces the one still shown.
                notificationManager.notify(0, notification);
            }
        }
    }
}
