package ir.pelterix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, a group a class. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void firstStartSwitchesOnOnceAndOldDaysDoNotCount() {
        Prefs prefs = new Prefs(context);
        assertTrue(prefs.initializeOnce());
        prefs.setReminder(false, 8, 0);
        assertFalse(prefs.initializeOnce());
        assertFalse(prefs.reminderEnabled());
        context.getSharedPreferences("pelterix", Context.MODE_PRIVATE).edit().putString("last_done_date", "2020-01-01").apply();
        assertFalse(prefs.todayDone());
    }

    private static long at(int day, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTimeInMillis();
    }

    @Test public void nextTriggerIsTodayUnlessWithinOneSecond() {
        long now = at(16, 21, 29, 58, 999);
        assertEquals(at(16, 21, 30, 0, 0), ReminderScheduler.nextTrigger(21, 30, now));
        assertEquals(at(17, 21, 30, 0, 0), ReminderScheduler.nextTrigger(21, 30, now + 1));
        assertEquals(at(17, 21, 0, 0, 0), ReminderScheduler.nextTrigger(21, 0, now));
    }

    @Test public void reminderIsPostedOnlyWhenAllowedAndDayUnrecorded() {
        Intent alarm = new Intent(context, ReminderReceiver.class);
        new ReminderReceiver().onReceive(context, alarm);
        assertTrue(shadowOf(JobsTest.notifications()).getAllNotifications().isEmpty());
        JobsTest.allowNotifications();
        new Prefs(context).markTodayDone();
        new ReminderReceiver().onReceive(context, alarm);
        assertTrue(shadowOf(JobsTest.notifications()).getAllNotifications().isEmpty());
        Notifier.showReminder(context, 1);
        String title = shadowOf(JobsTest.notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
        assertFalse(title.startsWith("زنجیره"));
        assertEquals("۰۱۲۳۴۵۶۷۸۹ x-", Config.faDigits("0123456789 x-"));
    }

    @Test public void onlyHttpsPagesOfTheSiteAreTrusted() {
        MainActivity activity = JobsTest.launch().get();
        assertFalse(activity.isTrustedPage());
        // JobsTest.untrustedPageGetsNothingButInfo covers the http page of the site.
        String[] pages = {"https://pelterix.ir.example.com/", "https://pelterix.ir/a?b=1"};
        for (int i = 0; i < pages.length; i++) {
            JobsTest.web(activity).getWebViewClient().onPageStarted(JobsTest.web(activity), pages[i], null);
            assertEquals(pages[i], i == 1, activity.isTrustedPage());
        }
    }

    @Test public void providerServesOnlyPlainNamesOfFilesReadOnly() throws Exception {
        File directory = new File(context.getCacheDir(), ShareProvider.DIR);
        new File(directory, "folder").mkdirs();
        File picture = new File(directory, "day.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) { out.write(new byte[5]); }
        ContentResolver resolver = context.getContentResolver();
        String base = "content://" + ShareProvider.AUTHORITY + "/";
        for (String name : new String[] {"..%2Fday.jpg", ".day.jpg", "folder", "none.png"}) {
            try {
                resolver.openFileDescriptor(Uri.parse(base + name), "r").close();
                fail(name);
            } catch (FileNotFoundException expected) { }
            assertNull(name, resolver.query(Uri.parse(base + name), null, null, null, null));
        }
        Uri uri = ShareProvider.uriFor(picture);
        try {
            resolver.openFileDescriptor(uri, "rw");
            fail("rw");
        } catch (SecurityException expected) { }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("day.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.SIZE, "other"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(5, cursor.getLong(0));
            assertTrue(cursor.isNull(1));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        assertEquals("image/jpeg", resolver.getType(Uri.parse(base + "a.jpeg")));
        assertEquals("image/png", resolver.getType(Uri.parse(base + "a.gif")));
        assertEquals(0, resolver.delete(uri, null, null));
        assertTrue(picture.isFile());
    }

    @Test public void everyRFieldMatchesThePackagedResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), context.getResources()
                        .getIdentifier(field.getName(), type.getSimpleName(), context.getPackageName()));
            }
        }
    }
}
