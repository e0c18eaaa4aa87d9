/*
 * Calls the WebViewClient that MainActivity installed, passing requests built by the base class,
 * and checks each routing branch by its return value and its side effects: intents started, URLs
 * loaded, hosts written to the logging file, and dialogs. shouldOverrideUrlLoading covers taps in
 * the main frame and sub-frame navigations. shouldInterceptRequest covers documents that iframes
 * fetch, told apart by the Accept header. Every test begins with startSettled, so that the host
 * rules and excluded routes are in place.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 and 4: links the user taps and iframes the page loads, through the app's own client. */
public class NavigationTest extends AppTestBase {

    /**
     * Accept value a browser sends for a document; the image request in the last test shows that
     * only requests asking for HTML are blocked.
     */
    static final String HTML = "text/html,application/xhtml+xml";

    /**
     * Counts live Volley dispatcher threads, to check that logging a blocked host reuses the one
     * queue from GadminAPP.getRequestQueue instead of starting a new one.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(NetworkDispatcher.class::isInstance).count();
    }

    @Test
    public void linksFollowTheirHostRules() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-2");
        MainActivity activity = startSettled().get();
        WebViewClient client = web().getWebViewClient();
        WebView view = GadminAPP.webView;

        // mailto becomes ACTION_SEND with the address and subject parsed from the URI, and
        // returning true keeps the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:ayuda@client-site.example?subject=Hola", true, null)));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"ayuda@client-site.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hola", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // tel: opens the dialer with the URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:+34900100200", true, null)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34900100200", dial.getDataString());

        // For the client's own host the app returns true and loads the URL itself with parameters
        // and token, replacing the WebView's own navigation.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://client-site.example/resultados.php", true, null)));
        assertEquals("https://client-site.example/resultados.php?gMobile=1&app=1&appVersionCode=6.2.0&nogoogleplay=1&OneSignal=tok-2",
                web().getLastLoadedUrl());

        // Returning false lets the WebView load the page as is; the shadow records it with no
        // parameters added.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://www.pasarela-pagos.example/pagar?id=7", true, null)));
        assertEquals("https://www.pasarela-pagos.example/pagar?id=7", web().getLastLoadedUrl());

        // A host with an external rule leaves the WebView and goes to a browser intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://redes-sociales.example/perfil", true, null)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://redes-sociales.example/perfil", browser.getDataString());

        long dispatchers = volleyThreads();
        // An unknown host is neither loaded nor opened: the app only records "host TAB panel host"
        // through the logging service, and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://desconocido.example/oferta", true, null)));
        waitFor(() -> loggedHosts().contains("desconocido.example\tclient-site.example\n"));
        // Same count as before the tap, so the logging request went through the existing queue.
        assertEquals(dispatchers, volleyThreads());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no active network even the client's own host is refused, and the no-connection
        // dialog is shown instead.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://client-site.example/cuenta.php", true, null)));
        assertEquals(activity.getString(R.string.SIN_CONEXION_TITULO), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void bizumLinksAndSubFramesHaveTheirOwnBranches() throws Exception {
        MainActivity activity = startSettled().get();
        WebViewClient client = web().getWebViewClient();
        WebView view = GadminAPP.webView;

        // This payment path is left to the WebView on an unlisted host, and the check further down
        // shows it is never logged.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://pagos.example/Bizum/pagar", true, null)));

        // Sub-frames: a subdomain of the client host and the payment gateway host pass with false;
        // other hosts and about:blank are stopped with true, and only the real host gets logged.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://pagos.client-site.example/frame.php", false, null)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://sis.redsys.es/tpv", false, null)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://redes-sociales.example/widget", false, null)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("about:blank", false, null)));
        waitFor(() -> loggedHosts().contains("redes-sociales.example\tclient-site.example\n"));
        // waitFor stops as soon as the expected line appears, so settle keeps running a little
        // longer to show that the payment host is never written.
        settle();
        assertFalse(loggedHosts(), loggedHosts().contains("pagos.example\t"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void htmlFromUnknownHostsIsBlockedInIframes() throws Exception {
        startSettled();
        WebViewClient client = web().getWebViewClient();
        WebView view = GadminAPP.webView;

        // A blocked iframe gets an empty response instead of null, so the WebView shows nothing
        // rather than fetching it; read() returning -1 means zero bytes.
        WebResourceResponse blocked = client.shouldInterceptRequest(view, request("https://anuncios.example/banner.html", false, HTML));
        assertNotNull(blocked);
        assertEquals(-1, blocked.getData().read());
        waitFor(() -> loggedHosts().contains("anuncios.example\tclient-site.example\n"));
        // Blocking is per request: a second unknown host is blocked as well.
        assertNotNull(client.shouldInterceptRequest(view, request("https://ayuda.example/embed", false, HTML)));

        // null lets the WebView fetch the resource itself: the own host, listed hosts, a non-HTML
        // Accept, and main-frame requests all fall through.
        assertNull(client.shouldInterceptRequest(view, request("https://client-site.example/widget.php", false, HTML)));
        assertNull(client.shouldInterceptRequest(view, request("https://www.pasarela-pagos.example/form", false, HTML)));
        assertNull(client.shouldInterceptRequest(view, request("https://sis.redsys.es/tpv", false, HTML)));
        assertNull(client.shouldInterceptRequest(view, request("https://anuncios.example/pixel.gif", false, "image/*")));
        assertNull(client.shouldInterceptRequest(view, request("https://anuncios.example/", true, HTML)));
    }
}
