/*
 * Wraps one private SharedPreferences file holding the reminder switch and time, the good-day
 * streak, the last date a day was recorded, and whether notification permission was already
 * requested. Writes use apply, so they are asynchronous but visible to later reads in the same
 * process. The file is opened through the application context, so callers create instances
 * wherever needed.
 */
package ir.pelterix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Prefs {
    private static final String FILE = "pelterix";
    private static final String K_INITIALIZED = "initialized";
    private static final String K_ENABLED = "reminder_enabled";
    private static final String K_HOUR = "reminder_hour";
    private static final String K_MINUTE = "reminder_minute";
    private static final String K_STREAK = "good_streak";
    private static final String K_LAST_DONE = "last_done_date";
    private static final String K_ASKED_NOTIF = "asked_notification_permission";
    private final SharedPreferences preferences;

    Prefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns true only on the first call for this preference file, after switching the reminder
     * on. Later calls return false and change nothing.
     */
    boolean initializeOnce() {
        if (preferences.getBoolean(K_INITIALIZED, false)) return false;
        preferences.edit()
                .putBoolean(K_INITIALIZED, true)
                .putBoolean(K_ENABLED, true)
                .apply();
        return true;
    }

    /**
     * Until setReminder stores values, the defaults are enabled at 21:30.
     */
    boolean reminderEnabled() { return preferences.getBoolean(K_ENABLED, true); }
    int hour() { return preferences.getInt(K_HOUR, 21); }
    int minute() { return preferences.getInt(K_MINUTE, 30); }

    /**
     * Clamps hour to 0..23 and minute to 0..59, so 25 becomes 23 and -5 becomes 0.
     */
    void setReminder(boolean enabled, int hour, int minute) {
        preferences.edit()
                .putBoolean(K_ENABLED, enabled)
                .putInt(K_HOUR, Math.max(0, Math.min(23, hour)))
                .putInt(K_MINUTE, Math.max(0, Math.min(59, minute)))
                .apply();
    }

    int goodStreak() { return preferences.getInt(K_STREAK, 0); }
    /**
     * Negative streaks are stored as 0.
     */
    void setStreak(int days) { preferences.edit().putInt(K_STREAK, Math.max(0, days)).apply(); }

    void markTodayDone() { preferences.edit().putString(K_LAST_DONE, today()).apply(); }

    void clearTodayDone() {
        if (todayDone()) preferences.edit().remove(K_LAST_DONE).apply();
    }

    /**
     * Compares today's yyyy-MM-dd string with the stored one. After midnight the stored date no
     * longer matches, so the flag resets without any write.
     */
    boolean todayDone() { return today().equals(preferences.getString(K_LAST_DONE, "")); }

    boolean askedNotificationPermission() { return preferences.getBoolean(K_ASKED_NOTIF, false); }

    void setAskedNotificationPermission() {
        preferences.edit().putBoolean(K_ASKED_NOTIF, true).apply();
    }

    /**
     * Locale.US keeps ASCII digits so stored and fresh strings compare equal. The date follows the
     * device's default time zone.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
