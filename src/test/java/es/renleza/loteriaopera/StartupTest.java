/*
 * Checks what MainActivity does at startup, against the stub servers. It covers loading the panel
 * URL for the domain given by the domain service, with the stored push token appended, and
 * attaching the web client, chrome client and three JavaScript bridges. Domain rules from the
 * rules service are merged with fallbacks, and broken JSON leaves only the fallbacks. It also
 * checks the language-topic choice and replacement in TopicSubscription, and how often the
 * notification permission is requested. PANEL, waitFor, queuedTopics and prefs come from
 * AppTestBase.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 1, 2, 8 and 14: what the app does when it starts. */
public class StartupTest extends AppTestBase {

    @Test
    public void startLoadsTheResolvedDomainWithTheStoredPushToken() throws Exception {
        // The token is stored before launch so that startup can append it as the OneSignal
        // parameter.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-1");
        startFromLauncher();

        // The URL is loaded only after the domain lookup returns, so the test waits for it rather
        // than checking at once.
        waitFor(() -> (PANEL + "&OneSignal=tok-1").equals(web().getLastLoadedUrl()));
        // The app's Config is written out in full because the Robolectric Config annotation is
        // imported under the same name.
        assertEquals("https://client-site.example", es.renleza.loteriaopera.Config.dominioFinal);
        assertTrue(web().getWebViewClient() instanceof MyWebViewClient);
        assertNotNull(web().getWebChromeClient());
        for (String bridge : new String[] {"resultadosAPP", "loginBiometrico", "AndroidInterface"}) {
            assertNotNull(bridge, web().getJavascriptInterface(bridge));
        }
    }

    @Test
    public void anEmptyDomainLoadsTheConfiguredUrl() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-1");
        MainActivity activity = startFromLauncher();

        // A domain response whose message is empty makes the activity fall back to PANEL with no
        // token parameter.
        new GetDomainClientAsyncTask(activity).onPostExecute(new JSONObject().put("message", ""));

        assertEquals(PANEL, web().getLastLoadedUrl());
    }

    @Test
    public void serverRulesAreMergedWithTheFallbacksAndThePanelReloads() throws Exception {
        startSettled();

        // The panel must have been reloaded at least once after the rules arrived.
        assertTrue(web().getReloadInvocations() > 0);
        List<String> rules = es.renleza.loteriaopera.Config.getExcepcionesDominio().stream()
                .map(rule -> rule.getHost() + "=" + rule.getMode()).collect(Collectors.toList());
        // containsAll is used, so extra rules are allowed; the list is printed in the failure
        // message.
        assertTrue(rules.toString(), rules.containsAll(List.of("pasarela-pagos.example=inapp",
                "redes-sociales.example=externa", "ayuda.example=externa", "sis.redsys.es=inapp",
                "client-site.example=inapp")));
    }

    @Test
    public void badRulesLeaveTheFallbackRules() throws Exception {
        // This relative path resolves against the directory the tests run from, which must be the
        // project root.
        Path rules = Paths.get("stubs/data/servicios.example/webservice/dominios_app.json");
        byte[] served = Files.readAllBytes(rules);
        // Backend reads this file on each request, so the broken JSON takes effect at once;
        // finally puts the served bytes back even if startup throws.
        Files.write(rules, "{ esto no es una lista".getBytes(StandardCharsets.UTF_8));
        try {
            startSettled();
        } finally {
            Files.write(rules, served);
        }

        List<String> hosts = es.renleza.loteriaopera.Config.getExcepcionesDominio().stream()
                .map(es.renleza.loteriaopera.Config.HostExceptionRule::getHost).collect(Collectors.toList());
        assertTrue(hosts.toString(), hosts.containsAll(List.of("redsys.es", "pgw.ceca.es", "client-site.example")));
        // This host comes only from the served file, so its absence shows that the bad response
        // added no rules.
        assertFalse(hosts.contains("pasarela-pagos.example"));
    }

    @Test
    public void theListedDeviceLanguageBecomesTheTopic() throws Exception {
        MainActivity activity = startFromLauncher();

        waitFor(() -> queuedTopics().contains("S!android") && queuedTopics().contains("S!en"));
        assertEquals("en", prefs(activity, "MyAppPreferences", "languageTopic"));
        // Robolectric's default English locale is listed, so en replaces the initial otro topic
        // and otro is removed.
        assertTrue(queuedTopics().contains("U!otro"));
    }

    @Test
    @Config(qualifiers = "de")
    public void anUnlistedDeviceLanguageGetsTheOtroTopic() throws Exception {
        MainActivity activity = startFromLauncher();

        waitFor(() -> "otro".equals(prefs(activity, "MyAppPreferences", "languageTopic")));
        assertTrue(queuedTopics().contains("S!otro"));
        // otro is the topic being set, so it is never queued for removal.
        assertFalse(queuedTopics().contains("U!otro"));
    }

    @Test
    public void aNewLanguageTopicReplacesThePreviousOne() {
        // The parser accepts spaces after the commas, and order is kept.
        assertEquals(List.of("es", "en", "ca"), TopicSubscription.countryCodesFromStringJSONToArrayList("[\"es\", \"en\",\"ca\"]"));

        TopicSubscription.aplicarTopic("es");
        TopicSubscription.aplicarTopic("es");
        TopicSubscription.aplicarTopic("en");

        // The first es queues U!otro and then S!es, the repeated es queues nothing, and en queues
        // U!es and S!en, so the topic saved last is en.
        assertEquals(",U!otro,S!es,U!es,S!en", queuedTopics());
        assertEquals("en", prefs(GadminAPP.getContext(), "MyAppPreferences", "languageTopic"));
    }

    @Test
    public void notificationPermissionIsAskedAtMostOnceEveryFiveDays() throws Exception {
        MainActivity first = startFromLauncher();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);

        // A second start within five days makes no new request.
        assertNull(shadowOf(startFromLauncher()).getLastRequestedPermission());

        // Six days back is 518,400,000 ms, more than the five-day gap, so the next start asks
        // again.
        Date sixDaysAgo = new Date(System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);
        // The time is stored as Date.toString text, and commit writes it at once so the next start
        // reads it.
        first.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit()
                .putString("ultima_peticion_notificacion_permiso", sixDaysAgo.toString()).commit();
        assertNotNull(shadowOf(startFromLauncher()).getLastRequestedPermission());
    }
}
