/*
 * The start example, kept out of the ordinary test run: `mvn -q test -Dtest=Start` launches
 * MainActivity as Android's launcher does, plays the WebView's part for the first page (it loads
 * nothing under Robolectric) and prints what the screen shows and what the bridge answers.
 */
package ir.pelterix.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity activity = JobsTest.launch().get();
        WebView web = JobsTest.web(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        show(activity, "launched " + activity.getString(R.string.app_name) + ", loading " + url);
        web.getWebViewClient().onPageStarted(web, url, null);
        show(activity, "page started");
        web.getWebViewClient().onPageFinished(web, url);
        show(activity, "page finished");
        System.out.println("Pelterix.info() -> " + JobsTest.bridge(activity).info());
    }

    private static void show(MainActivity activity, String step) {
        System.out.println(step + ": web " + shown(activity, R.id.web) + ", progress "
                + shown(activity, R.id.progress) + ", offline " + shown(activity, R.id.offline));
    }

    private static String shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
