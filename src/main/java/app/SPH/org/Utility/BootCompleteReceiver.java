/*
 * Alarm Manager alarms do not survive a reboot. After boot this reads the rows of "alarmdata"
 * whose isweak is "1" and reschedules each one whose stored time is still in the future. It uses
 * the same category fields that AlarmReceiver uses.
 */
package app.SPH.org.Utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class BootCompleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only the boot-completed action is handled.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            Database database = new Database(context);
            String[] wheres = {"isweak"};
            String[] values = {"1"};
            String[][] data = database.search("alarmdata", Table.Alarm.getAllColumns(), wheres, values);
            if(data != null)
            {
                long nowtime = Calendar.getInstance().getTimeInMillis();
                for(int i = 0; i < data.length; i++)
                {
                    // Spaces and colons become slashes, so a value in the form year/month/day
                    // hour:minute splits into five numbers; seconds are set to 0.
                    String[] ary = data[i][16].replace(" ", "/").replace(":", "/").split("/");
                    int futureyear = Integer.parseInt(ary[0]);
                    int futuremonth = Integer.parseInt(ary[1]);
                    int futureday = Integer.parseInt(ary[2]);
                    int futurehour = Integer.parseInt(ary[3]);
                    int futureminute = Integer.parseInt(ary[4]);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(futureyear, futuremonth-1, futureday, futurehour, futureminute, 0);
                    long futuretime = calendar.getTimeInMillis();
                    Bundle bundle = new Bundle();
                    // Times already past are skipped and not rescheduled.
                    if(futuretime > nowtime)
                    {
                        bundle.putStringArray("Data", data[i]);
                        // Department id, date, time, room id and doctor id make the category, so a
                        // reschedule replaces any alarm already set for that appointment.
                        String category = data[i][1] + data[i][3]
                                        + data[i][4] + data[i][6]
                                        + data[i][9];
                        AlarmController.setAlarm(context, bundle, category, futuretime);
                    }
                }
            }
        }
    }
}
