/*
 * Runs MainActivity's WebChromeClient, download listener, back handling and connectivity receiver
 * against the shadow WebView and Robolectric's dialog and activity shadows. Dialogs are answered
 * by clicking a button on the latest AlertDialog, and each click idles the looper so the dialog's
 * listener runs before the asserts. The file chooser test installs a shadow for FileChooserParams
 * so the chooser's result can become URIs. The connectivity tests change the active NetworkInfo
 * and then send the broadcast, because the app reacts to the broadcast, not to the change itself.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 11, 12 and 13: page dialogs and files, back and exit, connectivity. */
public class PageTest extends AppTestBase {

    /**
     * Acts on whichever AlertDialog was shown last, so each click must come right after the dialog
     * it is meant to answer.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        startFromLauncher();
        WebChromeClient chrome = web().getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();

        // The page's message becomes the dialog body, and OK confirms the JsResult, which the
        // receiver records as true.
        assertTrue(chrome.onJsAlert(GadminAPP.webView, PANEL, "Apuesta guardada", new JsResult(r -> answers.add(r.getResult()))));
        assertEquals("Apuesta guardada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(chrome.onJsConfirm(GadminAPP.webView, PANEL, "¿Borrar el boleto?", new JsResult(r -> answers.add(r.getResult()))));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true, true), answers);

        // Kept in a variable so the cancel can be read from its shadow; the negative button
        // cancels rather than confirms.
        JsResult refused = new JsResult(r -> answers.add(r.getResult()));
        assertTrue(chrome.onJsConfirm(GadminAPP.webView, PANEL, "¿Borrar el boleto?", refused));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(refused).wasCancelled());
    }

    /** Robolectric has no WebView provider; this stands in for its reading of the chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // One URI only on RESULT_OK with data; otherwise null, which is what the page should
            // receive when the pick is cancelled.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void filesArePickedForThePageAndDownloadsOpenOutside() {
        // Granting notifications first keeps the permission request from being started, so the
        // chooser is the first activity started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = startFromLauncher();
        WebChromeClient chrome = web().getWebChromeClient();
        List<Uri[]> delivered = new ArrayList<>();

        // With null params the app builds its own GET_CONTENT intent and wraps it in a chooser.
        assertTrue(chrome.onShowFileChooser(GadminAPP.webView, delivered::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        // receiveResult feeds onActivityResult, which hands the picked URI to the callback given
        // to onShowFileChooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, delivered.get(0));

        chrome.onShowFileChooser(GadminAPP.webView, delivered::add, null);
        // A cancelled pick still calls the callback, with null, as the second entry of delivered.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(delivered.get(1));

        // Drains the activities started so far, so the next one read is the download's.
        startedActivities(activity);
        // The download is opened in a VIEW intent on its URL; the agent, disposition, type and
        // length given here don't appear in it.
        web().getDownloadListener().onDownloadStart("https://client-site.example/boleto.pdf", "UA", "attachment", "application/pdf", 2048);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://client-site.example/boleto.pdf", download.getDataString());
    }

    @Test
    public void backGoesBackInThePageOrAsksBeforeLeaving() {
        MainActivity activity = startFromLauncher();
        // With history the back press goes back in the page and shows no dialog.
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        // Without history the exit dialog appears: the negative button keeps the app open, and a
        // second press answered with the positive button finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.SALIR_TITULO), latestDialogTitle());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkAtStartTheDialogClosesTheApp() {
        // No network before start: the dialog appears and no URL is loaded, and confirming it
        // closes the app.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = startFromLauncher();

        assertEquals(activity.getString(R.string.SIN_CONEXION_TITULO), latestDialogTitle());
        assertNull(web().getLastLoadedUrl());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void losingTheConnectionWarnsAndGettingItBackReloads() throws Exception {
        MainActivity activity = startSettled().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // The receiver reacts to the broadcast, so the network is cleared first and the broadcast
        // sent after it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(activity.getString(R.string.SIN_CONEXION_TITULO), latestDialogTitle());

        // Taken before reconnecting, so the assert shows that the network's return triggered
        // exactly one reload.
        int reloads = web().getReloadInvocations();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(reloads + 1, web().getReloadInvocations());
    }
}
