/*
 * Schedules and cancels one-shot wake-up broadcasts to AlarmReceiver, one per category string. A
 * PendingIntent matches on component, package, action, category and request code 1, but not on
 * extras. So setting an alarm first cancels any earlier one with the same category, and
 * cancelAlarm rebuilds the same intent to find it.
 */
package app.SPH.org.Utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.SPH.org.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmController
{
    //指定時間設定鬧鐘
    public static void setAlarm(Context context, Bundle data, String category, long time)
    {
        //先取消同類別的鬧鐘再開啟要的鬧鐘
        try{cancelAlarm(context, category);}
        catch (Exception e){}

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtras(data);
        intent.addCategory(category);

        // The time is formatted and parsed back to drop seconds and milliseconds; a time of
        // 10:30:45.500 fires at 10:30:00.
        SimpleDateFormat sdfmatter = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Date date = cal.getTime();
        String futuredate = sdfmatter.format(date);
        String[] temp = futuredate.split("/");
        int futureyear = Integer.parseInt(temp[0]);
        int futuremonth = Integer.parseInt(temp[1]);
        int futureday = Integer.parseInt(temp[2]);
        int futurehour = Integer.parseInt(temp[3]);
        int futureminute = Integer.parseInt(temp[4]);
        int futuresecond = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.set(futureyear, futuremonth - 1, futureday, futurehour, futureminute, futuresecond);
        long futuretime = calendar.getTimeInMillis();

        intent.setPackage(context.getPackageName());
        intent.setAction(context.getString(R.string.MANIFEST_ACTION_ALARM));
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent carry this call's extras.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarm != null)
            alarm.set(AlarmManager.RTC_WAKEUP, futuretime, pintent);
    }

    //取消鬧鐘
    public static void cancelAlarm(Context context, String category)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(category);
        // 須與設定時的 Intent 相同才能取消
        intent.setPackage(context.getPackageName());
        intent.setAction(context.getString(R.string.MANIFEST_ACTION_ALARM));
        // Building the intent with FLAG_UPDATE_CURRENT creates it if none exists, so cancel runs
        // even when no alarm was set.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarm != null)
            alarm.cancel(pintent);
    }
}
