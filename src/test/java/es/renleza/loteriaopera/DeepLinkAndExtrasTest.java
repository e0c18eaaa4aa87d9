/*
 * Starts MainActivity with ACTION_VIEW intents or with launch extras, then reads what the WebView
 * loaded and which activities were started. Which routes are excluded depends on the rules answer
 * the app fetches at start, so the tests wait with waitFor or startSettled before asserting. A
 * deep link to an excluded route ends in a browser intent and a finishing activity, and other
 * routes on the client host load in the WebView. Launch extras choose the first page, and pages on
 * another host are refused.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 5 and 6: deep links and the extras MainActivity is launched with. */
public class DeepLinkAndExtrasTest extends AppTestBase {

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Keeps only ACTION_VIEW intents, dropping the notification permission request and any others;
     * reading them also empties the shadow's queue, so a later call sees only new ones.
     */
    static List<Intent> browserIntents(MainActivity activity) {
        return startedActivities(activity).stream()
                .filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void anExcludedRouteOpensTheBrowserAndClosesTheApp() throws Exception {
        // The route is known to be excluded only after the rules answer arrives, hence waitFor on
        // isFinishing rather than an immediate check.
        MainActivity activity = start(view("https://client-site.example/promociones/verano.php?x=1")).get();

        waitFor(activity::isFinishing);
        List<Intent> browser = browserIntents(activity);
        assertEquals(1, browser.size());
        // The browser gets the same URL with handledByApp=true joined by &, because a query
        // already exists, and the intent is pinned to one browser package.
        assertEquals("https://client-site.example/promociones/verano.php?x=1&handledByApp=true", browser.get(0).getDataString());
        assertEquals("com.android.chrome", browser.get(0).getPackage());
    }

    @Test
    public void anExcludedRouteAlreadyHandledOnlyCloses() throws Exception {
        // With handledByApp=true already present, the app only closes and starts no browser, so a
        // link can't bounce back and forth between the app and the browser.
        MainActivity activity = start(view("https://client-site.example/registro.php?handledByApp=true")).get();

        waitFor(activity::isFinishing);
        assertTrue(browserIntents(activity).isEmpty());
    }

    @Test
    public void otherRoutesLoadInTheWebViewWithTheAppsParameters() throws Exception {
        // A token delivered through the messaging service before start shows up as the last
        // parameter of every URL loaded below.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-5");
        ActivityController<MainActivity> controller = startSettled();

        // Neither an exact route with more path, nor a prefix route without its final slash.
        for (String url : new String[] {"https://client-site.example/registro.php/paso2",
                "https://client-site.example/promociones?id=3"}) {
            // newIntent delivers the link to the running activity, and idle lets the resulting
            // load run.
            controller.newIntent(view(url));
            idle();
            // Example: ".../promociones?id=3" already has a query, so the parameters follow "&";
            // ".../registro.php/paso2" has none, so they follow "?".
            String glue = url.contains("?") ? "&" : "?";
            assertEquals(url + glue + "appVersionCode=6.2.0&gMobile=1&app=1&fullVersion=1&OneSignal=tok-5",
                    web().getLastLoadedUrl());
        }
        controller.newIntent(view("https://client-site.example/ayuda.php#pagos"));
        idle();
        // The parameters and token go before the fragment #pagos, which stays last.
        assertEquals("https://client-site.example/ayuda.php?appVersionCode=6.2.0&gMobile=1&app=1&fullVersion=1&OneSignal=tok-5#pagos",
                web().getLastLoadedUrl());
        // Another host's link is not the app's: it is not loaded.
        controller.newIntent(view("https://otro-sitio.example/ayuda.php"));
        idle();
        // The last loaded URL is still the one ending in #pagos, so nothing was loaded for the
        // other host, and the app neither closed nor opened a browser.
        assertTrue(web().getLastLoadedUrl().endsWith("#pagos"));
        assertFalse(controller.get().isFinishing());
        assertTrue(browserIntents(controller.get()).isEmpty());
    }

    @Test
    public void launchExtrasChooseTheFirstPage() throws Exception {
        // Each start builds a new activity in the same test; web() reads the static
        // GadminAPP.webView, so every assertion reads the page of the most recent start.
        start(new Intent().putExtra("QRCode", "BET42"));
        String playHub = web().getLastLoadedUrl();
        assertTrue(playHub, playHub.startsWith("https://client-site.example/play-hub.php?gMobile=1&"));
        // The code becomes the bet parameter next to a timestamp in "yyyy-MM-dd HH:mm:ss" form;
        // the regex checks only its shape, since the time varies.
        assertTrue(playHub, playHub.matches(".*&bet=BET42&ts=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));

        start(new Intent().putExtra("QRPartyUrl", "https://client-site.example/party.php?id=9"));
        // Unlike the panel, these extra URLs are loaded as given, with no app parameters added.
        assertEquals("https://client-site.example/party.php?id=9", web().getLastLoadedUrl());

        start(new Intent().putExtra("urlRedirect", "https://client-site.example/promo.php"));
        assertEquals("https://client-site.example/promo.php", web().getLastLoadedUrl());

        // Another host's page does not get the bridges: the panel loads instead.
        start(new Intent().putExtra("QRPartyUrl", "https://otro-sitio.example/party.php")
                .putExtra("urlRedirect", "https://otro-sitio.example/promo.php"));
        // Here the test waits for the panel instead of reading the last URL at once.
        waitFor(() -> PANEL.equals(web().getLastLoadedUrl()));
    }
}
