package ir.pelterix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

/** One test a job of shared/JOBS.md, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    static final String DATA_URL = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);

    /** Resolves the manifest's MAIN / LAUNCHER activity and starts it, as Android's launcher does. */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    static WebView web(MainActivity activity) { return activity.findViewById(R.id.web); }

    static WebAppBridge bridge(MainActivity activity) {
        return (WebAppBridge) shadowOf(web(activity)).getJavascriptInterface("Pelterix");
    }

    /** The page's load as the WebView would report it. */
    static WebAppBridge trustedBridge(MainActivity activity) {
        web(activity).getWebViewClient().onPageStarted(web(activity), Config.SITE + "journal.php", null);
        return bridge(activity);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void allowNotifications() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Notifier.POST_NOTIFICATIONS);
    }

    @Test public void launchLoadsTheSiteWithBridgeProgressAndAlarm() {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(Config.SITE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(bridge(activity));
        View progress = activity.findViewById(R.id.progress);
        web.getWebViewClient().onPageStarted(web, Config.SITE, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebViewClient().onPageFinished(web, Config.SITE);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(new Prefs(activity).initializeOnce());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @SuppressWarnings("deprecation")
    @Test public void failedLoadShowsOfflinePanelAndRetryLoadsAgain() {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        View offline = activity.findViewById(R.id.offline);
        assertEquals(View.GONE, offline.getVisibility());
        web.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", Config.SITE);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test public void alarmPostsReminderWhoseTapOpensTheEntryPage() throws Exception {
        allowNotifications();
        ActivityController<MainActivity> running = launch();
        new Prefs(running.get()).setStreak(12);
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).contains("۱۲"));
        assertEquals(R.drawable.ic_stat_pelterix, notification.getSmallIcon().getResId());
        assertEquals(1, alarms().getScheduledAlarms().size());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        String entry = Config.SITE + "entry.php";
        assertEquals(entry, shadowOf(web(Robolectric.buildActivity(MainActivity.class, tap).setup().get())).getLastLoadedUrl());
        running.newIntent(tap);
        assertEquals(entry, shadowOf(web(running.get())).getLastLoadedUrl());
    }

    @Test public void infoAnswersAnyPage() throws Exception {
        MainActivity activity = launch().get();
        web(activity).getWebViewClient().onPageStarted(web(activity), "https://example.com/", null);
        JSONObject info = new JSONObject(bridge(activity).info());
        assertTrue(info.getBoolean("app"));
        assertEquals("android", info.getString("platform"));
        assertEquals("1.0.0", info.getString("version"));
        assertFalse(info.getBoolean("notifications"));
    }

    @Test public void reminderSettingsAreStoredArmedAndAskForPermission() throws Exception {
        MainActivity activity = launch().get();
        WebAppBridge bridge = trustedBridge(activity);
        bridge.setReminder(true, 25, -5);
        JSONObject reminder = new JSONObject(bridge.getReminder());
        assertTrue(reminder.getBoolean("enabled"));
        assertEquals(23, reminder.getInt("hour"));
        assertEquals(0, reminder.getInt("minute"));
        assertFalse(reminder.getBoolean("allowed"));
        assertEquals(ReminderScheduler.nextTrigger(23, 0, System.currentTimeMillis()),
                alarms().peekNextScheduledAlarm().triggerAtTime, 2000);
        assertArrayEquals(new String[] {Notifier.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        bridge.setReminder(false, 8, 0);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test public void permissionIsAskedOnceThenSettingsOpen() {
        MainActivity activity = launch().get();
        WebAppBridge bridge = trustedBridge(activity);
        bridge.dayRecorded("2026-12-16", false, 0);
        assertTrue(new Prefs(activity).askedNotificationPermission());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        allowNotifications();
        bridge.requestNotificationPermission();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void recordedDayKeepsStreakAndRemovesShowingReminder() {
        allowNotifications();
        MainActivity activity = launch().get();
        Notifier.showReminder(activity, 0);
        WebAppBridge bridge = trustedBridge(activity);
        bridge.dayRecorded("2026-12-16", true, 4);
        Prefs prefs = new Prefs(activity);
        assertTrue(prefs.todayDone());
        assertEquals(4, prefs.goodStreak());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        bridge.setStreak(5, false);
        assertFalse(prefs.todayDone());
        assertEquals(5, prefs.goodStreak());
    }

    @Test public void sharedPictureIsServedToTheChooser() throws Exception {
        MainActivity activity = launch().get();
        trustedBridge(activity).shareImage(DATA_URL, "my day");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("my day", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ShareProvider.AUTHORITY, uri.getAuthority());
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    @Test public void savedPictureGoesToMediaStorePictures() {
        MainActivity activity = launch().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow answers the first insert with the row id 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        trustedBridge(activity).saveImage(DATA_URL, "day.png");
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals("day.png", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures", insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(PNG, saved.toByteArray());
    }

    @Test public void untrustedPageGetsNothingButInfo() {
        MainActivity activity = launch().get();
        web(activity).getWebViewClient().onPageStarted(web(activity), "http://pelterix.ir/", null);
        WebAppBridge bridge = bridge(activity);
        assertEquals("{}", bridge.getReminder());
        bridge.setReminder(false, 1, 1);
        bridge.shareImage(DATA_URL, "x");
        bridge.saveImage(DATA_URL, "x.png");
        bridge.requestNotificationPermission();
        bridge.dayRecorded("2026-12-16", true, 3);
        assertTrue(new Prefs(activity).reminderEnabled());
        assertEquals(0, new Prefs(activity).goodStreak());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
