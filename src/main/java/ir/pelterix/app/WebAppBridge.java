/*
 * Methods exposed to the page's JavaScript through the WebView. They run off the UI thread, so
 * work on the activity is posted with runOnUiThread. Every call that changes state or returns
 * reminder settings first checks activity.isTrustedPage, while info answers any page. The reminder
 * and streak calls keep Prefs, the alarm from ReminderScheduler and any posted notification in
 * step.
 */
package ir.pelterix.app;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

final class WebAppBridge {
    /**
     * Upper bound on data URL length in chars, 12,582,912. Longer strings are dropped silently
     * before reaching the activity.
     */
    private static final int MAX_IMAGE_CHARS = 12 * 1024 * 1024;
    private final MainActivity activity;
    private final Prefs prefs;

    WebAppBridge(MainActivity activity) {
        this.activity = activity;
        this.prefs = new Prefs(activity);
    }

    private boolean trusted() { return activity.isTrustedPage(); }

    /**
     * The version string is fixed here. A JSONException leaves the object partly filled, and that
     * partial object is still returned.
     */
    @JavascriptInterface
    public String info() {
        JSONObject object = new JSONObject();
        try {
            object.put("app", true);
            object.put("platform", "android");
            object.put("version", "1.0.0");
            object.put("notifications", Notifier.allowed(activity));
        } catch (JSONException ignored) {}
        return object.toString();
    }

    @JavascriptInterface
    public void shareImage(final String dataUrl, final String caption) {
        // Trust and size checks run on the calling thread; the share itself runs on the UI thread.
        if (!trusted() || dataUrl == null || dataUrl.length() > MAX_IMAGE_CHARS) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { activity.shareImage(dataUrl, caption); }
        });
    }

    @JavascriptInterface
    public void saveImage(final String dataUrl, final String fileName) {
        if (!trusted() || dataUrl == null || dataUrl.length() > MAX_IMAGE_CHARS) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { activity.saveImage(dataUrl, fileName); }
        });
    }

    @JavascriptInterface
    public String getReminder() {
        JSONObject object = new JSONObject();
        try {
            object.put("enabled", prefs.reminderEnabled());
            object.put("hour", prefs.hour());
            object.put("minute", prefs.minute());
            object.put("allowed", Notifier.allowed(activity));
        } catch (JSONException ignored) {}
        // The settings are always read, but an untrusted page receives only an empty object.
        return trusted() ? object.toString() : "{}";
    }

    @JavascriptInterface
    public void setReminder(boolean enabled, int hour, int minute) {
        if (!trusted()) return;
        // Stores the clamped values, then schedule cancels or re-arms the alarm to match. If
        // reminders are on but posting is blocked, the permission request is posted with true.
        prefs.setReminder(enabled, hour, minute);
        ReminderScheduler.schedule(activity);
        if (enabled && !Notifier.allowed(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() { activity.requestNotificationPermission(true); }
            });
        }
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        if (!trusted()) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { activity.requestNotificationPermission(true); }
        });
    }

    @JavascriptInterface
    public void dayRecorded(String isoDate, boolean saved, int goodStreak) {
        if (!trusted()) return;
        // A saved day marks today done, stores the page's streak and removes any reminder already
        // showing. As a result, the receiver posts nothing for the rest of today.
        if (saved) {
            prefs.markTodayDone();
            prefs.setStreak(goodStreak);
            Notifier.cancelReminder(activity);
        }
        // Ask for notification permission if it has not been asked before.
        if (!prefs.askedNotificationPermission() && prefs.reminderEnabled()
                && !Notifier.allowed(activity)) {
            // Passes false, unlike the other request paths, and runs whether or not the day was
            // saved.
            activity.runOnUiThread(new Runnable() {
                @Override public void run() { activity.requestNotificationPermission(false); }
            });
        }
    }

    @JavascriptInterface
    public void setStreak(int goodStreak, boolean doneToday) {
        if (!trusted()) return;
        prefs.setStreak(goodStreak);
        // The page's view wins. With doneToday false, today's mark is removed so the reminder can
        // fire again; a mark from an earlier day is left alone, since todayDone already ignores
        // it.
        if (doneToday) prefs.markTodayDone(); else prefs.clearTodayDone();
    }
}
