package es.renleza.loteriaopera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Objects;

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher Intent, or a deep
 * link given as -Durl=…; prints the app's log, each URL the WebView loads and each Intent the app
 * starts. Run: bash stubs/run mvn -B test -Dtest=LaunchApp [-Durl=https://client-site.example/…]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws InterruptedException {
        // Sends the app's Log output to the console, mixed in with the lines printed below.
        ShadowLog.stream = System.out;
        String url = System.getProperty("url");
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        String loaded = null;
        // 60 rounds of 100 ms, so the app is watched for about six seconds.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String last = shadowOf(GadminAPP.webView).getLastLoadedUrl();
            // Prints only when the URL changes, so one load shows once across many rounds.
            if (!Objects.equals(last, loaded)) {
                loaded = last;
                System.out.println("WebView loaded: " + loaded);
            }
            // Empties the started-activity queue each round, so each Intent prints once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("Started: " + started.toUri(0));
            }
            Thread.sleep(100);
        }
        System.out.println("Finishing: " + activity.isFinishing());
    }
}
