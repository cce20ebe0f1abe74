/*
 * Arms one wake-up alarm for the next occurrence of the stored reminder time, aimed at
 * ReminderReceiver. That receiver calls schedule again when it fires, so the chain repeats daily.
 */
package ir.pelterix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

final class ReminderScheduler {
    private ReminderScheduler() {}

    static void schedule(Context context) {
        Prefs prefs = new Prefs(context);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent pendingIntent = pending(context);
        // Cancelling first removes any earlier alarm matching this pending intent. Disabling
        // therefore leaves nothing armed, and re-enabling never doubles up.
        manager.cancel(pendingIntent);
        if (!prefs.reminderEnabled()) return;
        long trigger = nextTrigger(prefs.hour(), prefs.minute(), System.currentTimeMillis());
        // On 23 and newer the alarm may still fire while the device is idle.
        if (Build.VERSION.SDK_INT >= 23) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
        }
    }

    /**
     * Sets today's date to hour:minute:00.000, then moves it one day ahead when that time is not
     * more than one second in the future. For example, 21:30 asked at 22:00 yields tomorrow 21:30,
     * and asked at 21:00 yields today 21:30.
     */
    static long nextTrigger(int hour, int minute, long nowMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMillis);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= nowMillis + 1000) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }

    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("ir.pelterix.app.DAILY_REMINDER");
        // Request code 7 and the fixed action produce a matching pending intent on every call,
        // which is what lets cancel find the armed alarm.
        return PendingIntent.getBroadcast(context, 7, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
