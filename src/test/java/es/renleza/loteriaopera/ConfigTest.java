/*
 * Calls Config's static URL and host-rule helpers directly, with no activity, on the process state
 * the base class resets before each test. The first test traces how the app parameters and the
 * push token are appended to a URL, and when the URL is left as it is. The second traces how
 * exception rules are normalised and looked up by exact host, and how built-in entries override
 * what a rule asks for.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.renleza.loteriaopera.Config.HostExceptionRule;

import org.junit.Test;

import java.util.List;

/** The URL and host rules that jobs 1 to 5 rest on. */
public class ConfigTest extends AppTestBase {

    @Test
    public void appParametersAreAddedOnceWithTheTokenUnlessThePathIsExcluded() {
        // The parameter string begins with ?, so a URL without a query gets it unchanged, as the
        // next assertion shows.
        assertEquals("?gMobile=1&app=1&appVersionCode=6.2.0&nogoogleplay=1", Config.getURLParamsDomain());
        assertEquals("https://x.example/a.php?gMobile=1&app=1&appVersionCode=6.2.0&nogoogleplay=1",
                Config.insertarParametrosNecesariosEnURL("https://x.example/a.php"));

        // Once a token is saved, it is added as the last parameter of every rewritten URL.
        TokenManager.saveToken("tok-c");
        // Parameters already in the query (app=1) are not repeated: a.php?app=1&z=2 keeps its own
        // pair, then gets gMobile, appVersionCode, nogoogleplay and the token joined with &.
        assertEquals("https://x.example/a.php?app=1&z=2&gMobile=1&appVersionCode=6.2.0&nogoogleplay=1&OneSignal=tok-c",
                Config.insertarParametrosNecesariosEnURL("https://x.example/a.php?app=1&z=2"));
        // The fragment #b is kept at the end, after the added parameters and the token.
        assertEquals("https://x.example/a.php?gMobile=1&app=1&appVersionCode=6.2.0&nogoogleplay=1&OneSignal=tok-c#b",
                Config.insertarParametrosNecesariosEnURL("https://x.example/a.php#b"));
        // indexfb.php is an excluded path: the URL comes back unchanged, with neither parameters
        // nor token.
        assertEquals("https://x.example/indexfb.php?a=1", Config.insertarParametrosNecesariosEnURL("https://x.example/indexfb.php?a=1"));
    }

    @Test
    public void hostRulesMatchTheExactNormalisedHostAndTheFallbacksWin() {
        Config.setExceptionRules(List.of(new HostExceptionRule(" WWW.Tienda.example/carrito ", " InApp "),
                new HostExceptionRule("social.example", "popup"), new HostExceptionRule("redsys.es", "externa"),
                new HostExceptionRule("  ", "inapp")));

        assertEquals("inapp", Config.getNavigationModeForHost("https://www.tienda.example/pagar"));
        assertFalse(Config.abrirUrlEnPopUp("tienda.example"));
        // A popup rule is reported as externa by getNavigationModeForHost, while abrirUrlEnPopUp
        // still answers true for it, whether given a full URL or a bare host.
        assertEquals("externa", Config.getNavigationModeForHost("social.example"));
        assertTrue(Config.abrirUrlEnPopUp("https://social.example/perfil"));
        // Subdomains don't inherit a rule: only the exact normalised host matches.
        assertNull(Config.getNavigationModeForHost("sub.tienda.example"));
        assertFalse(Config.abrirUrlEnPopUp("otro.example"));
        // The rule asks for externa, but a built-in entry for this host keeps it inapp.
        assertEquals("inapp", Config.getNavigationModeForHost("redsys.es"));
        // The size counts the given rules together with the entries Config adds itself.
        assertEquals(11, Config.getExcepcionesDominio().size());

        // The panel's own host is inapp with no rule, and after dominioFinal changes, the host
        // taken from the new URL is inapp too.
        assertEquals("inapp", Config.getNavigationModeForHost("client-site.example"));
        Config.dominioFinal = "https://panel-nuevo.example";
        assertEquals("inapp", Config.getNavigationModeForHost("panel-nuevo.example"));
    }
}
