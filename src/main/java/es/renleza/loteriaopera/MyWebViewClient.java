/*
 * Decides how the app's WebView handles each link and subresource. Mail and phone links go to
 * other apps, and the panel's own host and its subdomains stay in the WebView. Other hosts get
 * through only when a Config rule allows them. shouldOverrideUrlLoading handles navigations, and
 * shouldInterceptRequest filters HTML documents that frames request. Both use esHostPropio for the
 * own-host test and logNewUrl to report blocked hosts through the app's Volley queue. The activity
 * is held weakly, so intents and logging are skipped once it is gone.
 */
package es.renleza.loteriaopera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;
import java.util.Map;

class MyWebViewClient extends WebViewClient {
    private String host;
    private final WeakReference<Activity> mActivityRef;

    MyWebViewClient(String host, Activity activity) {
        // A null or empty host leaves the field null, and shouldInterceptRequest checks for that
        // before any own-host comparison.
        if (host != null && !host.isEmpty()) {
            this.host = host;
        }
        // A weak reference keeps the client from holding a finished activity alive; every use
        // fetches it and checks it for null.
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
            Log.d("cambia url", request.getUrl().toString());

            if (request.getUrl().toString().startsWith("mailto:")) {
                Activity activity = mActivityRef.get();
                if (activity != null) {
                    // The mailto link is split into recipient, subject, body and cc and handed to
                    // an email app, so the WebView never loads it.
                    MailTo mt = MailTo.parse(request.getUrl().toString());
                    Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    activity.startActivity(i);
                    return true;
                }
            } else if (request.getUrl().toString().startsWith("tel:")) {
                Activity activity = mActivityRef.get();
                if (activity != null) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    activity.startActivity(intent);
                    return true;
                }
            } else {
                // In a subframe the own host loads as is, an external host needs an explicit inapp
                // rule, and a URL with no host is cancelled.
                if (!request.isForMainFrame()) {
                    String fullHost = Uri.parse(request.getUrl().toString()).getHost();
                    if (fullHost != null) {
                        if (esHostPropio(fullHost)) {
                            // Navegación interna del panel
                            return false;
                        } else {
                            // Host externo: aplicar la regla de navegación configurada para el dominio.
                            String navigationMode = Config.getNavigationModeForHost(fullHost);
                            // Any mode other than the inapp constant, compared ignoring case,
                            // counts the same as having no rule.
                            if (navigationMode == null || !Config.HostExceptionRule.NAVIGATION_MODE_INAPP.equalsIgnoreCase(navigationMode)) {
                                // Sin regla inapp explícita: registrar el host y cancelar la navegación
                                logNewUrl(fullHost);
                                return true;
                            } else {
                                // Mode inapp explícito: cargar en el propio WebView
                                return false;
                            }
                        }
                    }
                    // Sin host: se cancela la navegación
                    return true;
                } else {
                    String fullhost = Uri.parse(request.getUrl().toString()).getHost();
                    String navigationMode = Config.getNavigationModeForHost(fullhost);
                    // A main-frame load is blocked only when the host is neither the panel's own
                    // nor has any configured mode. Hosts with any rule fall through to the branch
                    // below.
                    if (!esHostPropio(fullhost) && navigationMode == null) {
                        Log.d("Locale", "Bloqueada la navegación a la URL: " + request.getUrl().toString());
                        // The test runs on the lowercased URL, so a URL containing "bizum" in any
                        // case loads without logging, even from an unknown host.
                        if (request.getUrl().toString().toLowerCase().indexOf("bizum") == -1) {
                            logNewUrl(fullhost);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        Log.d("Locale", "Navegando a una url del mismo host o en excepciones: " + request.getUrl().toString());

                        // Si estamos navegando al mismo dominio de la app se añaden los parámetros necesarios para el panel.
                        String urlFinal;
                        // Own-host pages are reloaded through loadUrl with Config's parameters
                        // added. Returning true cancels the original request, so the page does not
                        // load twice.
                        if (esHostPropio(fullhost)) {
                            urlFinal = Config.insertarParametrosNecesariosEnURL(request.getUrl().toString());
                            view.loadUrl(urlFinal);
                            return true;
                        } else {
                            urlFinal = request.getUrl().toString();
                        }

                        // Comprobamos si debemos abrir el host en un popup o no
                        Boolean openInPopUp = Config.abrirUrlEnPopUp(fullhost);
                        Log.d("Locale", "Host: " + fullhost + ", NavigationMode: " + navigationMode);
                        if (openInPopUp) {
                            // Se abre la URL fuera de la app mediante un Intent ACTION_VIEW
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            view.getContext().startActivity(browserIntent);
                            return true; // Interceptamos y evitamos que el WebView lo cargue
                        } else {
                            // Lo seguimos abriendo en el WebView de la app
                            view.loadUrl(urlFinal);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("UnknownLinkError", "No se reconoce el link pulsado.");
            // Any exception while handling the link cancels the navigation.
            return true;
        }
        // Reached only for mailto or tel links when the activity is gone; false lets the WebView
        // handle the link itself.
        return false;
    }

    /**
     * Override para filtrar iframes de dominios no conocidos.
     * Se bloquea la carga del recurso HTML y se registra el host.
     * Las cargas de nivel superior (páginas principales) se dejan pasar.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            String url = request.getUrl().toString();
            // Non-HTTP schemes such as data or blob are never filtered.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return super.shouldInterceptRequest(view, request);
            }

            // Main-frame loads are handled in shouldOverrideUrlLoading, so only subresources reach
            // the checks below.
            if (request.isForMainFrame()) {
                return super.shouldInterceptRequest(view, request);
            }

            String fullhost = Uri.parse(url).getHost();
            if (fullhost == null) {
                return super.shouldInterceptRequest(view, request);
            }

            // Own-host resources pass. When host is null this test is skipped, and every external
            // HTML subresource goes on to the rule check.
            if (host != null && esHostPropio(fullhost)) {
                return super.shouldInterceptRequest(view, request);
            }

            Map<String, String> headers = request.getRequestHeaders();
            String accept = headers != null ? headers.get("Accept") : null;
            // The Accept header separates frame documents from images, scripts or XHR; only
            // requests that ask for text/html are filtered.
            if (accept == null || !accept.contains("text/html")) {
                return super.shouldInterceptRequest(view, request);
            }

            String fullhostLower = fullhost.toLowerCase();
            java.util.List<Config.HostExceptionRule> rules = Config.getExcepcionesDominio();
            Log.d("IframeFilter", "Comprobando iframe | host: " + fullhostLower + " | reglas cargadas: " + rules.size());
            // Only rules marked inapp can let a frame through; any other rule is skipped here.
            for (Config.HostExceptionRule rule : rules) {
                if (!rule.isInApp()) {
                    continue;
                }
                String ruleHost = rule.getHost();
                // Matches the exact host or any subdomain. With rule "pay.es", both "pay.es" and
                // "x.pay.es" pass, but "mypay.es" does not. The request host is lowercased, while
                // ruleHost is used as the rule returns it.
                if (fullhostLower.equals(ruleHost) || fullhostLower.endsWith("." + ruleHost)) {
                    Log.d("IframeFilter", "Iframe PERMITIDO (inapp): " + url);
                    return super.shouldInterceptRequest(view, request);
                }
            }

            Log.d("IframeFilter", "Iframe BLOQUEADO: " + url);
            logNewUrl(fullhost);
            // An empty text/plain body replaces the document, so the frame stays blank.
            return new WebResourceResponse("text/plain", "UTF-8", new java.io.ByteArrayInputStream(new byte[0]));
        } catch (Exception e) {
            Log.e("IframeFilter", "Error al interceptar iframe.", e);
            // On error the request proceeds normally instead of being blocked.
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Case-insensitive own-host test that needs a non-null host field. With host "site.es",
     * "SITE.es" and "m.site.es" match, but "othersite.es" does not, because a dot must come before
     * the suffix.
     */
    private boolean esHostPropio(String fullHost) {
        String candidato = fullHost.toLowerCase();
        String propio = host.toLowerCase();
        return candidato.equals(propio) || candidato.endsWith("." + propio);
    }

    private void logNewUrl(String fullhost) {
        Activity activity = mActivityRef.get();
        // Logging is dropped when the activity is gone, since the Volley queue is obtained from
        // it.
        if (activity == null || fullhost == null) return;

        // The POST sends the blocked host, and its outcome is only written to the log.
        StringRequest postRequest = new StringRequest(
            Request.Method.POST,
            "https://logging-service.example/webservice/lognewurl.php",
            response -> Log.d("LogNewUrl", "Url registrada correctamente"),
            error -> Log.e("LogNewUrl", "Error al registrar url", error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new java.util.HashMap<>();
                params.put("url", fullhost);
                // dominio tells which panel saw the host; it is sent as empty when no host was
                // configured.
                params.put("dominio", host != null ? host : "");
                return params;
            }
        };
        GadminAPP.getRequestQueue(activity).add(postRequest);
    }

    /**
     * The send intent uses the message/rfc822 type so the chooser targets email apps. The single
     * address and the optional cc are wrapped in arrays because those extras take string arrays,
     * and a null cc leaves EXTRA_CC null.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[]{cc} : null);
        intent.setType("message/rfc822");
        return intent;
    }
}
