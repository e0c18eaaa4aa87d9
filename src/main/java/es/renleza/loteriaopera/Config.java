/*
 * Holds the app's static settings: the client domain, the query parameters added to loaded URLs,
 * and the per-host rules that decide whether a link opens in the WebView ("inapp") or outside it
 * ("externa"). insertarParametrosNecesariosEnURL appends each missing entry of urlParams plus the
 * stored push token and keeps any fragment last. Every rule merge normalizes hosts and modes, and
 * the built-in fallback rules, including the active client host, win over other rules for the same
 * host. getNavigationModeForHost re-merges on each call, so the fallbacks apply even before
 * setExceptionRules or applyFallbackExceptionRules has run.
 */
package es.renleza.loteriaopera;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class Config {

    /**
     * These are appended to every URL that is not excluded, and getURLParamsDomain joins them into
     * the initial query string.
     */
    private static List<String> urlParams = new ArrayList<>(Arrays.asList(
            "gMobile=1",
            "app=1",
            "appVersionCode=6.2.0",
            "nogoogleplay=1"
    ));

    private static int idCliente = 680;
    public static String dominioCliente = "https://client-site.example";
    /**
     * This is the domain resolved at runtime. While it is empty, getFallbackRules uses
     * dominioCliente as the in-app host.
     */
    public static String dominioFinal = "";
    /**
     * This is computed once at class load, so changing dominioCliente later does not update it.
     * GetDomainClientAsyncTask replaces it through setUrlWebView.
     */
    public static String urlWebView = dominioCliente + getURLParamsDomain();

    private static String urlCodigosIdioma = dominioCliente + "/panel/ajax.php?idAcc=getActiveLanguageCodes";

    private static List<HostExceptionRule> excepcionesDominio = new ArrayList<>();


    private static List<String> rutasExcluidasDeeplink = new ArrayList<>();


    /**
     * A URL containing any of these substrings is returned without the added parameters or the
     * token.
     */
    private static List<String> rutasExcluidasALaHoraDeAnyadirParametros = new ArrayList<>(Arrays.asList(
            "indexfb.php"
    ));

    public static void setRutasExcluidasDeeplink(List<String> rutasExcluidasDeeplink) {
        Config.rutasExcluidasDeeplink = rutasExcluidasDeeplink;
    }

    public static List<String> getRutasExcluidasDeeplink() {
        return rutasExcluidasDeeplink;
    }


    /**
     * With the four params this gives "?gMobile=1&app=1&appVersionCode=6.2.0&nogoogleplay=1",
     * because the trailing "&" is cut off. On an empty list the lone "?" is cut instead, which
     * yields "".
     */
    public static String getURLParamsDomain() {
        String params = "?";
        for (String param : urlParams) {
            params += param + "&";
        }

        params = params.substring(0, params.length() - 1);
        return params;
    }

    public static int getIdCliente() {
        return idCliente;
    }

    public static List<HostExceptionRule> getExcepcionesDominio() {
        return excepcionesDominio;
    }

    /**
     * Incoming rules are merged first and the fallback list second, so a fallback host overrides a
     * server rule for the same host.
     */
    public static void setExceptionRules(List<HostExceptionRule> exceptionRules) {
        excepcionesDominio = mergeRules(exceptionRules, getFallbackRules());
        Log.d("Config", "Excepciones de dominio actualizadas. Total reglas: " + excepcionesDominio.size());
    }

    public static String getUrlWebView() {
        return urlWebView;
    }

    public static void setUrlWebView(String urlWebView) {
        Config.urlWebView = urlWebView;
    }

    public static String getUrlCodigosIdioma() {
        return urlCodigosIdioma;
    }

    public static String insertarParametrosNecesariosEnURL(String urlCargar) {

        // The match is by substring, so an excluded path appearing anywhere in the URL, including
        // its query, skips all parameters.
        Boolean excluir = false;
        for (String parameter : rutasExcluidasALaHoraDeAnyadirParametros) {
            if (urlCargar.contains(parameter)) {
                excluir = true;
            }
        }

        // El fragmento (#...) va al final, tras los parámetros.
        String fragmento = urlCargar.contains("#") ? urlCargar.substring(urlCargar.indexOf("#")) : "";
        // The fragment is stripped so parameters land before it. For example, "a.php#top" becomes
        // "a.php", gains "?gMobile=1&app=1...", and "#top" is re-added on return.
        urlCargar = urlCargar.substring(0, urlCargar.length() - fragmento.length());

        if (!excluir) {
            for (String parameter : urlParams) {
                // A parameter already present as a substring is not added again. The first one
                // added starts the query with "?" and later ones use "&".
                if (!urlCargar.contains(parameter)) {
                    if (urlCargar.contains("?")) {
                        urlCargar += "&" + parameter;
                    } else {
                        urlCargar += "?" + parameter;
                    }
                }
            }

            String tokenOneSignal = TokenManager.getToken();

            // The token is appended only when it is non-null and non-empty.
            if (tokenOneSignal != null && !tokenOneSignal.isEmpty()) {
                urlCargar += "&OneSignal=" + tokenOneSignal;
                Log.d("MyFirebaseMessagingService", "Token recuperado");
            } else {
                Log.d("MyFirebaseMessagingService", "Token NO recuperado");
            }
        }

        return urlCargar + fragmento;
    }


    /**
     * This returns true only for a host that has a rule whose mode is not "inapp". A host with no
     * rule returns false.
     */
    public static Boolean abrirUrlEnPopUp(String urlCargar) {
        String mode = getNavigationModeForHost(urlCargar);
        return mode != null && !HostExceptionRule.NAVIGATION_MODE_INAPP.equalsIgnoreCase(mode);
    }

    /**
     * Matching is on the exact normalized host, so a rule for "example.com" does not cover
     * "a.example.com".
     */
    public static String getNavigationModeForHost(String urlCargar) {
        String hostFinal = normalizeHost(urlCargar);

        if (hostFinal == null) {
            return null;
        }

        // Merging here means the fallbacks take effect even if excepcionesDominio was never
        // updated.
        List<HostExceptionRule> reglasEfectivas = mergeRules(excepcionesDominio, getFallbackRules());

        for (HostExceptionRule regla : reglasEfectivas) {
            if (regla.getHost().equals(hostFinal)) {
                return regla.getMode();
            }
        }

        return null;
    }

    /**
     * This works like setExceptionRules but keeps the current rules as the primary list, then logs
     * each resulting rule.
     */
    public static void applyFallbackExceptionRules() {
        excepcionesDominio = mergeRules(excepcionesDominio, getFallbackRules());
        Log.d("Config", "Excepciones de dominio actualizadas con reglas de fallback. Total reglas: " + excepcionesDominio.size());
        Log.d("Config", "Reglas de dominio:");
        for (HostExceptionRule regla : excepcionesDominio) {
            Log.d("Config", "Host: " + regla.getHost() + ", Mode: " + regla.getMode());
        }
    }

    private static List<HostExceptionRule> getFallbackRules() {
        // Pasarelas de pago que se abren dentro de la WebView.
        List<HostExceptionRule> fallbackManual = new ArrayList<>(Arrays.asList(
                new HostExceptionRule("redsys.es", HostExceptionRule.NAVIGATION_MODE_INAPP),
                new HostExceptionRule("sis.redsys.es", HostExceptionRule.NAVIGATION_MODE_INAPP),
                new HostExceptionRule("sis-t.redsys.es", HostExceptionRule.NAVIGATION_MODE_INAPP),
                new HostExceptionRule("sis-i.redsys.es", HostExceptionRule.NAVIGATION_MODE_INAPP),
                new HostExceptionRule("sis-d.redsys.es", HostExceptionRule.NAVIGATION_MODE_INAPP),
                new HostExceptionRule("ceca.es", HostExceptionRule.NAVIGATION_MODE_INAPP),
                new HostExceptionRule("be.ceca.es", HostExceptionRule.NAVIGATION_MODE_INAPP),
                new HostExceptionRule("pgw.ceca.es", HostExceptionRule.NAVIGATION_MODE_INAPP)
        ));

        String dominioPrincipal = (dominioFinal != null && !dominioFinal.isEmpty()) ? dominioFinal : dominioCliente;
        String hostPrincipal = normalizeHost(dominioPrincipal);
        if (hostPrincipal != null) {
            fallbackManual.add(new HostExceptionRule(hostPrincipal, HostExceptionRule.NAVIGATION_MODE_INAPP));
        }

        // Merging into an empty list normalizes every host and collapses duplicates, such as when
        // the client host equals a listed one.
        return mergeRules(new ArrayList<>(), fallbackManual);
    }

    private static List<HostExceptionRule> mergeRules(List<HostExceptionRule> principales, List<HostExceptionRule> secundarias) {
        // Keying by normalized host keeps the first insertion order, while a later put for the
        // same host replaces that host's rule.
        LinkedHashMap<String, HostExceptionRule> reglas = new LinkedHashMap<>();

        for (HostExceptionRule regla : principales) {
            String host = normalizeHost(regla.getHost());
            if (host != null) {
                // A rule whose host normalizes to null is dropped.
                reglas.put(host, new HostExceptionRule(host, normalizeMode(regla.getMode())));
            }
        }

        // Las reglas secundarias sobrescriben a las principales con el mismo host.
        for (HostExceptionRule regla : secundarias) {
            String host = normalizeHost(regla.getHost());
            if (host != null) {
                reglas.put(host, new HostExceptionRule(host, normalizeMode(regla.getMode())));
            }
        }

        return new ArrayList<>(reglas.values());
    }

    /**
     * Any mode other than a trimmed, case-insensitive "inapp", including null or unknown values,
     * becomes "externa".
     */
    private static String normalizeMode(String mode) {
        if (mode == null) {
            return HostExceptionRule.NAVIGATION_MODE_EXTERNAL;
        }

        String cleanMode = mode.trim();
        if (cleanMode.equalsIgnoreCase(HostExceptionRule.NAVIGATION_MODE_INAPP)) {
            return HostExceptionRule.NAVIGATION_MODE_INAPP;
        }

        return HostExceptionRule.NAVIGATION_MODE_EXTERNAL;
    }

    private static String normalizeHost(String value) {
        if (value == null) {
            return null;
        }

        String hostFinal = value.trim().toLowerCase();
        if (hostFinal.isEmpty()) {
            return null;
        }

        hostFinal = hostFinal.replace("www.", "");

        if (!hostFinal.contains("://") && hostFinal.contains("/")) {
            hostFinal = "https://" + hostFinal;
        }

        try {
            Uri uri = Uri.parse(hostFinal);
            if (uri.getHost() != null) {
                hostFinal = uri.getHost();
            } else if (hostFinal.contains("/")) {
                hostFinal = hostFinal.substring(0, hostFinal.indexOf("/"));
            }
        } catch (Exception e) {
            if (hostFinal.contains("/")) {
                hostFinal = hostFinal.substring(0, hostFinal.indexOf("/"));
            }
        }

        hostFinal = hostFinal.replace("www.", "").trim().toLowerCase();
        if (hostFinal.isEmpty()) {
            return null;
        }

        return hostFinal;
    }

    /**
     * This is an immutable host and mode pair. mergeRules builds normalized copies of these rules
     * rather than reusing the instances it receives.
     */
    public static class HostExceptionRule {
        public static final String NAVIGATION_MODE_EXTERNAL = "externa";
        public static final String NAVIGATION_MODE_INAPP = "inapp";

        private final String host;
        private final String mode;

        public HostExceptionRule(String host, String mode) {
            this.host = host;
            this.mode = mode;
        }

        public String getHost() {
            return host;
        }

        public String getMode() {
            return mode;
        }

        /**
         * The comparison ignores case but not surrounding spaces.
         */
        public boolean isInApp() {
            return NAVIGATION_MODE_INAPP.equalsIgnoreCase(mode);
        }
    }

}
