/*
 * Posts and cancels the single daily reminder notification. showReminder first asks allowed
 * whether posting can succeed. It then picks a title and text either from the streak count or from
 * a set of messages that rotates by day of year. The notification is built through builder, which
 * registers the channel on newer platforms. Every post and every cancel uses the same notification
 * id, so a new reminder replaces the old one and cancelReminder removes it.
 */
package ir.pelterix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

final class Notifier {
    static final String CHANNEL_ID = "daily_reminder";
    static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final int NOTIFICATION_ID = 1001;

    private Notifier() {}

    /**
     * Returns false only in two cases: the platform is 33 or newer and the runtime notification
     * permission is missing, or the manager reports notifications disabled.
     * areNotificationsEnabled is called by reflection. A failed lookup or call, a missing manager,
     * or a platform older than 24 all count as allowed.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                if (manager != null) {
                    return (Boolean) NotificationManager.class.getMethod("areNotificationsEnabled").invoke(manager);
                }
            } catch (Exception ignored) {
                return true;
            }
        }
        return true;
    }

    static void showReminder(Context context, int streak) {
        if (!allowed(context)) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        String title;
        String text;
        // A streak of 2 or more gets a title carrying the count, with digits converted by
        // Config.faDigits. A streak of 0 or 1 falls through to the rotating messages.
        if (streak >= 2) {
            title = "زنجیره\u0654 " + Config.faDigits(String.valueOf(streak)) + " روزه\u200cات منتظر امروزه 🌱";
            text = "چند خط بنویس و حال امروزت رو ثبت کن تا زنجیره نشکنه.";
        } else {
            String[][] messages = new String[][] {
                    {"امروز چطور گذشت؟", "یک دقیقه برای خودت: چند خط بنویس و حالت رو از ۱۰\u2212 تا ۱۰+ ثبت کن."},
                    {"یک کاشی تازه برای تقویمت 🎨", "قبل از خواب، رنگ امروز رو به تقویم سالت اضافه کن."},
                    {"امروز چه چیزی حالت رو بهتر کرد؟", "جوابش رو در حال\u200cنگار بنویس؛ فردا ازت تشکر می\u200cکنی."},
                    {"وقت حال\u200cنگاره ✍️", "ثبت امروز فقط چند دقیقه طول می\u200cکشه."}
            };
            Calendar calendar = Calendar.getInstance();
            // Day of year modulo the four entries picks the pair, so the message changes daily and
            // repeats every four days. For example, day 45 gives 45 % 4 = 1, which selects the
            // second pair.
            String[] message = messages[calendar.get(Calendar.DAY_OF_YEAR) % messages.length];
            title = message[0];
            text = message[1];
        }
        // Tapping opens MainActivity with an extra path to open. NEW_TASK lets a non-activity
        // context such as the receiver start it, and CLEAR_TOP reuses an existing instance instead
        // of stacking another.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(MainActivity.EXTRA_OPEN_PATH, "entry.php");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 11 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are
        // refreshed on each post.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 11, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = builder(context, manager);
        builder.setSmallIcon(R.drawable.ic_stat_pelterix)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setColor(0xFF1FB5B0);
        // The fixed id means a repeated post replaces the previous reminder, and cancelReminder
        // can target it.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    static void cancelReminder(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    /**
     * On 26 and newer, the channel and a channel-bound builder are created through reflection, and
     * the channel is registered again on every post. Any reflective failure, like any older
     * platform, yields the plain builder with default priority.
     */
    @SuppressWarnings("deprecation")
    private static Notification.Builder builder(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Class<?> channelClass = Class.forName("android.app.NotificationChannel");
                Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(CHANNEL_ID, "یادآور روزانه", NotificationManager.IMPORTANCE_DEFAULT);
                channelClass.getMethod("setDescription", String.class)
                        .invoke(channel, "یادآوری ثبت روز در حال\u200cنگار، اگر هنوز ثبت نشده باشد");
                NotificationManager.class.getMethod("createNotificationChannel", channelClass)
                        .invoke(manager, channel);
                return Notification.Builder.class
                        .getConstructor(Context.class, String.class)
                        .newInstance(context, CHANNEL_ID);
            } catch (Exception ignored) {
                // Fall back to the legacy builder.
            }
        }
        Notification.Builder builder = new Notification.Builder(context);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        return builder;
    }
}
