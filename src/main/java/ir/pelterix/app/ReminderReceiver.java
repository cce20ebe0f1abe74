/*
 * Runs when the daily alarm fires. It re-arms the next alarm first, then reminds only if reminders
 * are on and today is unrecorded.
 */
package ir.pelterix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderScheduler.schedule(context);
        Prefs prefs = new Prefs(context);
        if (prefs.reminderEnabled() && !prefs.todayDone()) {
            Notifier.showReminder(context, prefs.goodStreak());
        }
    }
}
