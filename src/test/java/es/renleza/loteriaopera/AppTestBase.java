package es.renleza.loteriaopera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does, against the stand-in servers of stubs/ (see stubs/run). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Must equal Config.dominioCliente + Config.getURLParamsDomain(), the URL resetProcessState
     * sets. Tests compare loaded URLs against it.
     */
    static final String PANEL = "https://client-site.example?gMobile=1&app=1&appVersionCode=6.2.0&nogoogleplay=1";
    /**
     * Relative to the working directory of the test run. Only loggedHosts reads it.
     */
    static final Path LOGGED_URLS = Paths.get("target", "logged-urls.txt");

    @Before
    public void resetProcessState() throws ReflectiveOperationException {
        // One JVM runs every test; a real start begins with a fresh process.
        Field rules = Config.class.getDeclaredField("excepcionesDominio");
        rules.setAccessible(true);
        // Set through reflection to a new empty list, so no rule from an earlier test is matched.
        rules.set(null, new ArrayList<>());
        // Each static below may still hold a value from the previous test.
        Config.dominioFinal = "";
        Config.setUrlWebView(Config.dominioCliente + Config.getURLParamsDomain());
        Config.setRutasExcluidasDeeplink(new ArrayList<>());
        TopicSubscription.codigoSuscripcion = null;
        // A test that builds no activity then cannot read the previous test's WebView.
        GadminAPP.webView = null;
        restartFirebase();
    }

    /**
     * Firebase keeps static singletons (the app, FirebaseMessaging, and the instance-id store that
     * also queues topic operations) that would outlive this test's Application; start them again
     * on this one, as a new process would.
     */
    static void restartFirebase() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // Without this, the initializeApp call at the end would not build a new default app on
        // this Application.
        FirebaseApp.clearInstancesForTest();
        for (Class<?> owner : new Class<?>[] {FirebaseMessaging.class, FirebaseInstanceId.class}) {
            for (Field field : owner.getDeclaredFields()) {
                // Only the mutable static fields of Firebase types, which are the cached
                // instances. Final ones are left alone.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().getName().startsWith("com.google.firebase.")) {
                    field.setAccessible(true);
                    // A field of the FirebaseMessaging type is cleared. Every other matching type
                    // must have a constructor taking a Context, or getDeclaredConstructor throws
                    // NoSuchMethodException.
                    if (field.getType() == FirebaseMessaging.class) {
                        field.set(null, null);
                    } else {
                        // The store is built on this test's Application rather than on the one of
                        // an earlier test.
                        Constructor<?> store = field.getType().getDeclaredConstructor(Context.class);
                        store.setAccessible(true);
                        field.set(null, store.newInstance(app));
                    }
                }
            }
        }
        FirebaseApp.initializeApp(app);
    }

    /** Every activity the app has started since the last call. */
    static List<Intent> startedActivities(Activity activity) {
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes what it returns, so the loop empties the queue and stops
        // at null.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    @After
    public void letTheRequestsInFlightFinish() throws InterruptedException {
        // An answer still on its way would land in the next test; and Volley's RequestFuture times
        // out on the paused SystemClock, so a domain lookup whose answer is lost never returns.
        for (int i = 0; i < 200 && requestsInFlight(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /**
     * Counts as a request in flight any thread with a Volley toolbox frame or a GetDomainClient
     * frame on its stack.
     */
    static boolean requestsInFlight() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame ->
                frame.getClassName().startsWith("com.android.volley.toolbox.")
                        || frame.getClassName().equals(GetDomainClient.class.getName()));
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static MainActivity startFromLauncher() {
        return start(launcher()).get();
    }

    /** Starts from the launcher and waits for the panel load and the rules and deep-link answers. */
    static ActivityController<MainActivity> startSettled() throws InterruptedException {
        ActivityController<MainActivity> controller = start(launcher());
        // Startup is over when the panel was loaded, the WebView was reloaded at least once, and
        // the excluded deep-link routes have arrived.
        waitFor(() -> web().getLastLoadedUrl() != null && web().getReloadInvocations() > 0
                && !Config.getRutasExcluidasDeeplink().isEmpty());
        startedActivities(controller.get()); // the notification permission request
        return controller;
    }

    static ShadowWebView web() {
        return shadowOf(GadminAPP.webView);
    }

    /** Runs the main looper while the app's requests come back, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 25 ms, so about five seconds before the assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper for a second, for checks that something did not happen. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls a no-argument method on the object the page sees under this name. getMethod finds only
     * public methods.
     */
    static Object bridge(String name, String method) throws Exception {
        Object bridge = web().getJavascriptInterface(name);
        return bridge.getClass().getMethod(method).invoke(bridge);
    }

    /** What the stand-in logging service recorded, a "host TAB domain" line for each blocked host. */
    static String loggedHosts() {
        try {
            // A missing or unreadable file throws UncheckedIOException. waitFor does not catch it,
            // so it does not keep waiting.
            return Files.readString(LOGGED_URLS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The topic operations that FirebaseMessaging has queued for the server. */
    static String queuedTopics() {
        // String.valueOf turns a missing key into the text "null".
        return String.valueOf(prefs(RuntimeEnvironment.getApplication(), "com.google.android.gms.appid", "topic_operation_queue"));
    }

    static String prefs(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Accept is the only header, and only when accept is not null. The request always claims a
     * user gesture and no redirect.
     */
    static WebResourceRequest request(String url, boolean mainFrame, String accept) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() {
                return accept == null ? Collections.emptyMap() : Collections.singletonMap("Accept", accept);
            }
        };
    }
}
