/*
 * Hosts the app's single WebView, which lives in the shared static GadminAPP.webView and is used
 * by every callback, JavaScript bridge and biometric prompt here. onCreate reads QR, redirect and
 * notification values from the extras or the saved state. It then starts two Volley requests: one
 * for host navigation rules and one for deeplink paths that should open outside the app. Next it
 * configures the WebView, its clients and its JavaScript bridges, and loads a start URL chosen
 * from those values. The fetched lists are stored in Config and later read by esUrlPermitida and
 * procesarIntent, so the incoming deeplink is handled only once the exclusion list has arrived or
 * failed. Deeplinks on excluded paths are sent to a browser; deeplinks with an allowed host are
 * loaded in the WebView with the app flags appended.
 */
package es.renleza.loteriaopera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Start URL taken from Config. The app flags are appended with "&", so they extend the query
     * string the Config value already carries. A start branch may replace this value, and
     * mostrarBiometrico reads it again to build the URL it reloads after a successful
     * authentication.
     */
    String URLWebView = Config.getUrlWebView();
    DownloadAppParams downloadApp = new DownloadAppParams();

    /**
     * The same request code is passed to startActivityForResult and checked in onActivityResult,
     * which pairs the chooser's result with the pending WebView callback.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    /**
     * Pending WebView file-chooser callback. onShowFileChooser sets it, and onActivityResult
     * answers it and then clears it, so a later result with no pending request is ignored.
     */
    private ValueCallback<Uri[]> uploadMessage;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive with no chooser open, are
        // dropped.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessage == null) {
            return;
        }

        // parseResult gives null when the user cancels or no data comes back, and passing that
        // null on tells the WebView the chooser closed with no files.
        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

        uploadMessage.onReceiveValue(results);  // Entregar resultado a WebView
        uploadMessage = null;
    }

    /**
     * Stays null unless onCreate found a network at startup and registered the receiver; onDestroy
     * checks this before unregistering.
     */
    private BroadcastReceiver networkReceiver;
    /**
     * Last known connectivity state. It starts as true, so the first broadcast that reports no
     * network counts as a loss and shows the dialog.
     */
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Uri data = getIntent().getData();

        String qrCode = null;
        String qrPartyUrl = null;
        String urlRedirect = null;
        String notificationIdToCancel = null;

        // Any exception thrown anywhere in the setup is logged by the final catch, and the
        // remaining steps of onCreate are skipped.
        try {
            Bundle extras = null;

            // On a fresh launch the four values come from the launching intent's extras. When the
            // activity is recreated, the same four keys are read from the saved state instead.
            if ( savedInstanceState == null ) {
                extras = getIntent().getExtras();
                if ( extras == null ) {
                    qrCode = null;
                    qrPartyUrl = null;
                    urlRedirect = null;
                }
                else {
                    qrCode = extras.getString("QRCode");
                    qrPartyUrl = extras.getString("QRPartyUrl");
                    urlRedirect = extras.getString("urlRedirect");
                    notificationIdToCancel = extras.getString("notification_id_to_cancel");
                }
            }
            else {
                qrCode = (String) savedInstanceState.getSerializable("QRCode");
                qrPartyUrl = (String) savedInstanceState.getSerializable("QRPartyUrl");
                urlRedirect = (String) savedInstanceState.getSerializable("urlRedirect");
                notificationIdToCancel = (String) savedInstanceState.getSerializable("notification_id_to_cancel");
            }


            // The shared queue receives both requests, but only in the connected branch below,
            // after the WebView and its client exist.
            RequestQueue requestQueue = GadminAPP.getRequestQueue(this);
            Log.d("Peticion excepciones","URL de excepciones de dominio: https://servicios.example/webservice/dominios_app.json");
            // Host rules arrive as a JSON array of objects with "host" and "mode". An entry with
            // an empty host is skipped, and a missing mode defaults to external. If the array is
            // empty or cannot be parsed, Config's fallback rules apply. After success or a parse
            // error the current page is reloaded; on a network error it is not.
            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET,
                    "https://servicios.example/webservice/dominios_app.json",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONArray jsonArray = new JSONArray(response);
                                List<Config.HostExceptionRule> rules = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // For example, an entry that has only "host" becomes a rule
                                    // for that host in NAVIGATION_MODE_EXTERNAL.
                                    String host = item.optString("host", "");
                                    String mode = item.optString("mode", Config.HostExceptionRule.NAVIGATION_MODE_EXTERNAL);

                                    if (!host.isEmpty()) {
                                        rules.add(new Config.HostExceptionRule(host, mode));
                                    }
                                }

                                if (rules.isEmpty()) {
                                    Config.applyFallbackExceptionRules();
                                    Log.e("Peticion excepciones", "JSON de excepciones vacío, aplicando fallback");
                                } else {
                                    Config.setExceptionRules(rules);
                                }
                            } catch (JSONException e) {
                                Config.applyFallbackExceptionRules();
                                Log.e("Peticion excepciones", "Error procesando dominios_app.json: " + e.getMessage());
                            }
                            Log.d("Peticion excepciones", "Finalizado proceso de cotejamiento. Resultado de array: " + Config.getExcepcionesDominio().toString());

                            // Volley delivers this response on the main thread after onCreate has
                            // returned, so GadminAPP.webView is already assigned by the time this
                            // reload runs.
                            GadminAPP.webView.reload();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed call keeps the fallback rules and leaves the page as it is.
                            Log.e("Peticion excepciones", "Error al llamar al servicio que sirve las excepciones");
                            Config.applyFallbackExceptionRules();
                        }
                    }
            );

            // Construir la URL de las excepciones deep link a partir del dominio final
            String dominioActual = (Config.dominioFinal != "") ? Config.dominioFinal : Config.dominioCliente;
            // Removes surrounding spaces and any embedded CR or LF, so that a configured domain
            // ending in a newline still yields a well-formed URL when the well-known path is
            // appended.
            dominioActual = dominioActual.trim().replace("\n", "").replace("\r", "");
            String urlRutasIgnoradas = dominioActual + "/.well-known/deeplink-exceptions.json";
            Log.d("DeeplinkExceptions", "URL de excepciones deeplink: " + urlRutasIgnoradas);

            // Volley request para traer JSON con el listado de exclusiones de Deeplinks
            JsonObjectRequest peticionRutasIgnoradas = new JsonObjectRequest(
                    Request.Method.GET,
                    urlRutasIgnoradas,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Procesamos las rutas del array json "excluded_routes"
                                List<String> rutas = new ArrayList<>();
                                // The response must be an object with an "excluded_routes" string
                                // array. If that key is missing, the exception is caught below,
                                // Config is not updated and procesarIntent is not called from this
                                // path.
                                JSONArray jsonArray = response.getJSONArray("excluded_routes");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    rutas.add(jsonArray.getString(i));
                                }
                                // The routes are stored before procesarIntent runs, so the path
                                // check sees the new list.
                                Config.setRutasExcluidasDeeplink(rutas);
                                Log.d("DeeplinkExceptions", "Las Rutas de Deeplinks excluidas se han almacenado. Rutas: " + rutas);

                            /* procesamos en caso de que se captara el link por deeplink.
                            Es necesario procesar el intent XQ este listener entra después del onCreate
                            y el intent con el enlace ya ha sido lanzado. Con esta función volvemos al intent y procesamos el link.
                            */
                                procesarIntent(getIntent());
                            } catch (Exception e) {
                                Log.e("DeeplinkExceptions", "Error procesando excepciones deeplink: " + e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DeeplinkExceptions", "Error al obtener excepciones deeplink: " + error.getMessage());
                            // On a network failure the pending intent is still processed with
                            // whatever list Config already holds; procesarIntent skips all
                            // handling if that list is null.
                            procesarIntent(getIntent());
                        }
                    }
            );
            // The id string loses its last character before it is parsed, so a value of "1057"
            // cancels notification 105. A value that does not parse throws into the final catch.
            if ( notificationIdToCancel != null ){
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(Integer.parseInt(notificationIdToCancel.substring(0, (notificationIdToCancel.length() - 1))));
                Log.d("NOTIF_DEBUG", "Notificación " + notificationIdToCancel + " eliminada al abrir CTA");
            }

            // The steps above only read extras and build request objects; all view work begins
            // after the superclass setup and setContentView.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // Stored in a static field so that the Volley callbacks, the bridges and the other
            // methods all reach the same WebView.
            GadminAPP.webView = findViewById(R.id.mainWebView);

            // The dispatcher callback stays enabled, so every back press goes to handleBackAction,
            // which either steps back in history or asks before closing.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackAction();
                }
            });

            // Cookies, including third-party ones for this WebView, are accepted; onPageFinished
            // flushes them to storage.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(GadminAPP.webView, true);

            // With no network at startup, only the closing dialog is shown. The receiver, the
            // WebView settings and clients, the bridges, the Volley requests and the initial load
            // are all skipped.
            if (! isNetworkAvailable()) {
                Log.d("Locale", "No hay conexion a internet en el arranque de la aplicacion");
                showNoConnectionDialog(true);
            }
            else {

                // Registrar el BroadcastReceiver para detectar cambios en la conectividad
                networkReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only a change of state triggers action. Losing the connection shows a
                        // dialog that does not close the app and stops the current load; regaining
                        // it reloads the page. Repeated broadcasts with the same state do nothing.
                        boolean wasConnected = isConnected;
                        isConnected = isNetworkAvailable();

                        if (!isConnected && wasConnected) {
                            // Si se pierde la conexión, avisar y detener la carga
                            Log.d("Locale", "No hay conexion a internet");
                            showNoConnectionDialog(false);
                            GadminAPP.webView.stopLoading();
                        }
                        else if (isConnected && !wasConnected) {
                            GadminAPP.webView.reload();
                        }

                    }
                };
                // Listens for the system connectivity broadcast; onDestroy unregisters the
                // receiver.
                registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                final WebSettings webSettings = GadminAPP.webView.getSettings();
                // JavaScript must be on for the page to run and for the page to call the bridges
                // registered below.
                webSettings.setJavaScriptEnabled(true);

                webSettings.setDomStorageEnabled(true);

                webSettings.setDatabaseEnabled(true);
                webSettings.setTextZoom(100);
                GadminAPP.webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        // The dialog cannot be cancelled, so the only way out is OK, which always
                        // confirms the JsResult. Returning true tells the WebView the alert was
                        // handled natively.
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogAppTheme)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();
                        return true;
                    }

                    // The callback is kept until onActivityResult delivers the files. Returning
                    // true tells the WebView that a result will come through it.
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                        uploadMessage = filePathCallback;
                        openFileChooserActivity();
                        return true;
                    }

                    private void openFileChooserActivity() {
                        // Opens a system picker for any openable content; the types the page
                        // accepts in fileChooserParams are not applied.
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*"); // Cualquier tipo de archivo permitido
                        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
                    }

                    @Override
                    public boolean onJsConfirm(WebView view,String url, String message, final JsResult result) {
                        // OK confirms the result and Cancel cancels it. Because the dialog cannot
                        // be dismissed any other way, one of the two always resolves the page's
                        // pending confirm.
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.cancel();
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();
                        return true;
                    }
                });


                // Listener para descargas: se abren con una vista externa
                GadminAPP.webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        // Downloads are not saved by the WebView; the URL is handed to whatever
                        // app handles a plain ACTION_VIEW for it.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });

                // The bridge methods build their intents from GadminAPP.getContext(), so the
                // context is set here before any page can call them.
                GadminAPP.setContext(this);

                // The first callback applies the topic in codigoSuscripcion, or "otro" when it is
                // null or empty. The second callback subscribes to the Firebase topic "android".
                TopicSubscription.suscribirse(new TopicSubscriptionInterface() {
                    @Override
                    public void onSuccess() {
                        if (TopicSubscription.codigoSuscripcion != null && !TopicSubscription.codigoSuscripcion.isEmpty()){
                            TopicSubscription.aplicarTopic(TopicSubscription.codigoSuscripcion);
                        } else {
                            TopicSubscription.aplicarTopic("otro");
                        }
                    }
                });

                TopicSubscription.suscribirse(new TopicSubscriptionInterface() {
                    @Override
                    public void onSuccess() {
                        FirebaseMessaging.getInstance().subscribeToTopic("android");
                        Log.d("Locale", "Realizando suscripcion a topic de SO 'android'");
                    }
                });

                // Marks every request as coming from the app. For example, a start URL ending in
                // "?lang=es" gains "&appVersionCode=…&gMobile=1&app=1&fullVersion=1".
                URLWebView += "&appVersionCode="+"6.2.0"+
                        "&gMobile=1"+
                        "&app=1"+
                        "&fullVersion=1";

                // The host is taken before any start branch replaces URLWebView, so
                // MyWebViewClient always receives the host of the Config URL.
                Uri uri = Uri.parse(URLWebView);
                String host = uri.getHost();

                GadminAPP.webView.setWebViewClient(new MyWebViewClient(host, this) {
                    // While offline, navigation is blocked with a dialog that does not close the
                    // app; returning true stops the WebView from loading the URL.
                    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                        if (! isNetworkAvailable()){
                            showNoConnectionDialog(false);
                            return true;
                        }

                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d("Locale", "Página cargada: " + url);
                        GadminAPP.webView.setVisibility(View.VISIBLE);
                        CookieManager.getInstance().flush();
                    }


                });

                // ==========================================
                //     Encolar peticiones Volley existentes
                // ==========================================
                requestQueue.add(stringRequest);
                // Both requests are queued only after GadminAPP.webView and its client exist,
                // because their callbacks reload the page or load deeplinks into it.
                requestQueue.add(peticionRutasIgnoradas);

                // Page resources are always fetched from the network rather than from the WebView
                // cache.
                GadminAPP.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                // The start URL is chosen in this order: a QR code, then qrPartyUrl if its host is
                // allowed, then urlRedirect if its host is allowed, and otherwise the domain
                // lookup. Each branch registers the same three bridges: resultadosAPP,
                // loginBiometrico and AndroidInterface.
                if ( qrCode != null) {
                    java.sql.Timestamp timestamp = new java.sql.Timestamp(new Date().getTime());

                    // Inserts the hub page before the query and adds the bet and a timestamp. For
                    // example, "/app?x=1" becomes "/app/play-hub.php?x=1&bet=<code>&ts=<yyyy-mm-dd
                    // hh:mm:ss.f>". Every "?" in the URL is replaced, not just the first.
                    URLWebView = URLWebView.replace("?", "/play-hub.php?");
                    URLWebView += "&bet=" + qrCode;
                    URLWebView += "&ts=" + timestamp.toString();

                    // resultadosAPP.performClick opens the QRCode activity from the page.
                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            Intent startIntent = new Intent(GadminAPP.getContext(), QRCode.class);
                            startActivity(startIntent);
                        }
                    }, "resultadosAPP");

                    // Bridge methods run off the main thread, so the biometric prompt is posted to
                    // the UI thread before it is shown.
                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            runOnUiThread(() -> mostrarBiometrico());
                        }
                    }, "loginBiometrico");

                    // ==========================================================
                    // INTERCEPTOR: AndroidInterface (Puerto Biométrico)
                    // ==========================================================
                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void onEntrarBiometriaCheck() {
                            // solicitarBiometrico confirms with the page's checkbox script instead
                            // of reloading the page.
                            runOnUiThread(() -> solicitarBiometrico());
                        }

                        // FUNCIÓN PARA LIMPIAR HISTORIAL
                        @JavascriptInterface
                        public void limpiarHistorialNavegacion() {
                            // The page calls this to drop the back history, so a later back press
                            // on that page falls through to the exit dialog.
                            runOnUiThread(() -> {
                                if (GadminAPP.webView != null) {
                                    GadminAPP.webView.clearHistory();
                                }
                            });
                        }
                    }, "AndroidInterface");

                    debugLoadUrl("Carga inicial desde QRCodeRead", URLWebView);

                } else if (qrPartyUrl != null && esUrlPermitida(qrPartyUrl)) {
                    URLWebView = qrPartyUrl;

                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            Intent startIntent = new Intent(GadminAPP.getContext(), QRCode.class);
                            startActivity(startIntent);
                        }
                    }, "resultadosAPP");

                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            runOnUiThread(() -> mostrarBiometrico());
                        }
                    }, "loginBiometrico");

                    // ==========================================================
                    // INTERCEPTOR: AndroidInterface (Puerto Biométrico)
                    // ==========================================================
                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void onEntrarBiometriaCheck() {
                            runOnUiThread(() -> solicitarBiometrico());
                        }

                        // FUNCIÓN PARA LIMPIAR HISTORIAL
                        @JavascriptInterface
                        public void limpiarHistorialNavegacion() {
                            runOnUiThread(() -> {
                                if (GadminAPP.webView != null) {
                                    GadminAPP.webView.clearHistory();
                                }
                            });
                        }
                    }, "AndroidInterface");

                    debugLoadUrl("Carga inicial desde QRPartyUrl", URLWebView);

                } else if ( urlRedirect != null && esUrlPermitida(urlRedirect) ) {
                    URLWebView = urlRedirect;

                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            Intent startIntent = new Intent(GadminAPP.getContext(), QRCode.class);
                            startActivity(startIntent);
                        }
                    }, "resultadosAPP");

                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            runOnUiThread(() -> mostrarBiometrico());
                        }
                    }, "loginBiometrico");

                    // ==========================================================
                    // INTERCEPTOR: AndroidInterface (Puerto Biométrico)
                    // ==========================================================
                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void onEntrarBiometriaCheck() {
                            runOnUiThread(() -> solicitarBiometrico());
                        }

                        // FUNCIÓN PARA LIMPIAR HISTORIAL
                        @JavascriptInterface
                        public void limpiarHistorialNavegacion() {
                            runOnUiThread(() -> {
                                if (GadminAPP.webView != null) {
                                    GadminAPP.webView.clearHistory();
                                }
                            });
                        }
                    }, "AndroidInterface");

                    debugLoadUrl("Carga inicial desde urlRedirect", URLWebView);

                } else {
                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            Intent startIntent = new Intent(GadminAPP.getContext(), QRCode.class);
                            startActivity(startIntent);
                        }
                    }, "resultadosAPP");

                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void performClick() {
                            runOnUiThread(() -> mostrarBiometrico());
                        }
                    }, "loginBiometrico");

                    // ==========================================================
                    // INTERCEPTOR: AndroidInterface (Puerto Biométrico)
                    // ==========================================================
                    GadminAPP.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void onEntrarBiometriaCheck() {
                            runOnUiThread(() -> solicitarBiometrico());
                        }

                        // FUNCIÓN PARA LIMPIAR HISTORIAL
                        @JavascriptInterface
                        public void limpiarHistorialNavegacion() {
                            runOnUiThread(() -> {
                                if (GadminAPP.webView != null) {
                                    GadminAPP.webView.clearHistory();
                                }
                            });
                        }
                    }, "AndroidInterface");

                    // No debugLoadUrl call is made in this branch; the start page is left to
                    // GetDomainClientAsyncTask.
                    new GetDomainClientAsyncTask(this).execute();
                }

                // Asks for notification permission at most once in any six-day window, and only on
                // API 33 or later. The last request date is kept as a Date.toString string and
                // read back with the Date(String) constructor. The default of Date(0) makes the
                // first check count as many days old.
                SharedPreferences prefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                Date fechaActual = new Date();
                String fechaGuardadaStr = prefs.getString("ultima_peticion_notificacion_permiso", new Date(0).toString());
                Date fechaGuardada = new Date(fechaGuardadaStr);

                // The absolute value makes a saved date in the future count the same as one in the
                // past.
                long diferenciaMillis = Math.abs(fechaActual.getTime() - fechaGuardada.getTime());
                // The conversion truncates to whole days: 5.9 days becomes 5, which does not pass
                // the "> 5" check, while 6.1 days becomes 6, which does.
                long diasPasados = TimeUnit.DAYS.convert(diferenciaMillis, TimeUnit.MILLISECONDS);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if ( diasPasados > 5 ) {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            // The date is saved before the request is made, whatever the user
                            // answers, so a refusal is not asked again for six days.
                            prefs.edit().putString("ultima_peticion_notificacion_permiso", fechaActual.toString()).commit();
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                        }
                    }
                }
            }

        }
        catch ( Exception e ){
            Log.e("Catch - MainActivity", "Error al cargar MainActivity", e);
        }

    }

    /**
     * Steps back in WebView history when it can, and otherwise asks before closing. Any exception
     * here closes the activity.
     */
    private void handleBackAction() {
        try {
            if (GadminAPP.webView != null && GadminAPP.webView.canGoBack()) {
                GadminAPP.webView.goBack();
            } else {
                // Si no hay nada atrás, mostrar diálogo de salida
                mostrarDialogoSalir();
            }
        } catch (Exception e) {
            Log.e("Navigation", "Excepción capturada en handleBackAction", e);
            finish(); // Si algo truena severamente, cerramos la app de emergencia
        }
    }

    private void mostrarDialogoSalir() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAppTheme);
            builder.setTitle(R.string.SALIR_TITULO);
            builder.setMessage(R.string.SALIR_MENSAJE);

            // Yes finishes the activity; No has a null listener and only dismisses the dialog.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cerramos la actividad
                    finish();
                }
            });

            builder.setNegativeButton(android.R.string.no, null);
            builder.show();

        } catch (Exception e) {
            Log.e("Navigation", "Error al mostrar el diálogo de salida, cerrando app", e);
            finish(); // Salida de seguridad si Android da problemas con el Dialog
        }
    }

    /**
     * Handles a deeplink in the given intent once the exclusion list exists. A route that ends in
     * "/" matches as a prefix, so "/promo/" covers "/promo/x", while any other route must equal
     * the path exactly. A matching path goes to a browser; otherwise the link loads in the WebView
     * if its host is allowed.
     */
    private void procesarIntent(Intent intent) {
        Uri data = intent.getData();
        List<String> rutasDeeplinkIgnoradas = Config.getRutasExcluidasDeeplink();
        Log.d("DeeplinkExceptions", "Las Rutas de Deeplinks excluidas se han obtenido de Config. Rutas: " + rutasDeeplinkIgnoradas);
        if (data != null && rutasDeeplinkIgnoradas != null) {
            String ruta = data.getPath();
            Log.d("DeeplinkExceptions", "Analizando Ruta de Deeplink: " + ruta);

            boolean deberiaIgnorarse = false;
            for (String r : rutasDeeplinkIgnoradas) {
                if (r.endsWith("/")) {
                    if (ruta.startsWith(r)) { deberiaIgnorarse = true; break; }
                } else if (ruta.equals(r)) {
                    deberiaIgnorarse = true; break;
                }
            }

            // An excluded path is reopened in Chrome, or in any browser if Chrome cannot start,
            // with handledByApp=true appended. If the link already carries that flag, it has come
            // back from the browser, so the task is closed rather than sent out again.
            if (deberiaIgnorarse) {
                // Anti-bucle: si ya viene del navegador, no volver a lanzar
                String flag = data.getQueryParameter("handledByApp");
                if ("true".equals(flag)) {
                    finishAffinity(); // MainActivity ya no tiene nada más que hacer
                    return;
                }

                Uri nuevoUrl = data.buildUpon()
                        .appendQueryParameter("handledByApp", "true")
                        .build();

                Intent navegadorIntent = new Intent(Intent.ACTION_VIEW, nuevoUrl);
                navegadorIntent.setPackage("com.android.chrome");

                try {
                    startActivity(navegadorIntent);
                } catch (Exception e) {
                    navegadorIntent.setPackage(null);
                    startActivity(navegadorIntent);
                }

                // ⬇️ Cerramos MainActivity y todas las actividades del task
                finishAffinity();

                Log.d("DeeplinkExceptions", "Abrimos navegador: " + ruta);
            } else if (esUrlPermitida(data.toString())) {
                Log.d("DeeplinkExceptions", "Abrimos app: " + ruta);

                String token = TokenManager.getToken();

                StringBuilder urlCargaAEjecutar = new StringBuilder(data.buildUpon().fragment(null).build().toString());
                if ( data.getQuery() != null ){
                    urlCargaAEjecutar.append("&appVersionCode=").append("6.2.0").append("&gMobile=1").append("&app=1").append("&fullVersion=1").append("&OneSignal=").append(token);
                } else {
                    urlCargaAEjecutar.append("?appVersionCode=").append("6.2.0").append("&gMobile=1").append("&app=1").append("&fullVersion=1").append("&OneSignal=").append(token);
                }
                if ( data.getEncodedFragment() != null ){
                    urlCargaAEjecutar.append("#").append(data.getEncodedFragment());
                }
                String urlCargaFinal = urlCargaAEjecutar.toString();

                if (GadminAPP.webView != null) {
                    // Posted to the WebView so the load runs on the UI thread after any pending
                    // view work.
                    GadminAPP.webView.post(() -> {
                        debugLoadUrl("Carga deeplink", urlCargaFinal);
                    });
                }
            }
        }
    }
    // Una URL que llega de fuera solo se carga en el WebView, con sus puentes nativos, si es del
    // dominio de la app (o un subdominio) o de un host con regla inapp, como al navegar.
    private boolean esUrlPermitida(String url) {
        // A URL with no host, such as a relative or malformed one, is rejected. The subdomain
        // check needs the leading dot, so with own host H, "m.H" passes but "xH" does not; the
        // comparison with the own host ignores case.
        String destino = Uri.parse(url).getHost();
        String propio = Uri.parse(Config.getUrlWebView()).getHost();
        return destino != null && (destino.equalsIgnoreCase(propio) || destino.toLowerCase().endsWith("." + propio)
                || Config.HostExceptionRule.NAVIGATION_MODE_INAPP.equals(Config.getNavigationModeForHost(destino)));
    }

    private boolean isNetworkAvailable() {
        // Reports true only when there is an active network and it is connected; with no active
        // network the result is false.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // El receptor solo se registra si había conexión al arrancar
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls, including those in the Volley
        // callbacks, see the newest link.
        setIntent(intent); // actualiza el getIntent()

        procesarIntent(intent);
    }

    private void handleDeepLink(Intent intent) {

    }

    /**
     * Needs weak biometrics to be available, and shows a toast if they are not. On success,
     * URLWebView is reloaded with biometrico=ok, joined with "&" when the URL already has a query
     * and with "?" when it does not. Callbacks run on the main executor.
     */
    private void mostrarBiometrico() {
        BiometricManager biometricManager = BiometricManager.from(this);
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, getString(R.string.BIOMETRIA_NO_SOPORTADA), Toast.LENGTH_LONG).show();
            return;
        }

        // Configurar diálogo
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.BIOMETRIA_TITULO))
                .setSubtitle(getString(R.string.BIOMETRIA_MENSAJE))
                .setNegativeButtonText(getString(R.string.CANCELAR))
                .build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Toast.makeText(MainActivity.this, getString(R.string.BIOMETRIA_AUTENTICACION_EXITOSA), Toast.LENGTH_SHORT).show();

                        // AQUÍ RECONSTRUIMOS LA URL MANUALMENTE AÑADIENDO ?biometrico=ok
                        String urlFinal = URLWebView.contains("?") ? URLWebView + "&biometrico=ok" : URLWebView + "?biometrico=ok";

                        if (GadminAPP.webView != null) {
                            GadminAPP.webView.post(() -> debugLoadUrl("Carga tras biometría OK", urlFinal));
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Toast.makeText(MainActivity.this, "Error: " + errString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(MainActivity.this, getString(R.string.BIOMETRIA_NO_RECONOCIDA), Toast.LENGTH_SHORT).show();
                    }
                });

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Same availability check and prompt as mostrarBiometrico, but on success it calls
     * window.activarCheckboxBiometria() in the current page instead of loading a new URL.
     */
    private void solicitarBiometrico() {
        BiometricManager biometricManager = BiometricManager.from(this);
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, getString(R.string.BIOMETRIA_NO_SOPORTADA), Toast.LENGTH_LONG).show();
            return;
        }

        // Configurar diálogo
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.BIOMETRIA_TITULO))
                .setSubtitle(getString(R.string.BIOMETRIA_MENSAJE))
                .setNegativeButtonText(getString(R.string.CANCELAR))
                .build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Toast.makeText(MainActivity.this, getString(R.string.BIOMETRIA_AUTENTICACION_EXITOSA), Toast.LENGTH_SHORT).show();

                        GadminAPP.webView.evaluateJavascript("window.activarCheckboxBiometria();", null);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Toast.makeText(MainActivity.this, "Error: " + errString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(MainActivity.this, getString(R.string.BIOMETRIA_NO_RECONOCIDA), Toast.LENGTH_SHORT).show();
                    }
                });

        biometricPrompt.authenticate(promptInfo);
    }

    // Mensaje de error en caso de que no haya internet en este instante
    public void showNoConnectionDialog(Boolean closeApp) {
        // Both variants show the same title, message and icon. With closeApp, the button finishes
        // the activity; without it, the button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAppTheme);

        if (closeApp){
            builder.setTitle(R.string.SIN_CONEXION_TITULO);
            builder.setMessage(R.string.SIN_CONEXION_MENSAJE);

            builder.setPositiveButton(R.string.CERRAR, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
        }
        else{
            builder.setTitle(R.string.SIN_CONEXION_TITULO);
            builder.setMessage(R.string.SIN_CONEXION_MENSAJE);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds a FileProvider URI for app.apk in the given directory, using the package name plus
     * ".fileprovider" as authority, and grants read access to the installer. Below API 24 nothing
     * happens.
     */
    protected void install(String directoryName) {
        File file = new File(directoryName, "app.apk");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            Uri apkUri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".fileprovider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
        }
    }

    /**
     * Hands the link to any app that can view it.
     */
    public void downloadFile(String downloadLnk){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(downloadLnk));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 downloads the last visited link when permission is granted, then runs on into the
        // code 2 block. Code 2 reads the first result and takes no action on it.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(GadminAPP.getLastLinkVisited());
                }
            }
            case 2: {
                if ( grantResults.length > 0) {
                    int status = grantResults[0];
                }
            }
            break;
        }
    }

    /**
     * The single loading point for the WebView, which logs the reason for every load. When the
     * WebView is null it logs a warning and loads nothing.
     */
    void debugLoadUrl(String origen, String url) {
        if (GadminAPP.webView == null) {
            Log.w("Locale", "webView null al intentar cargar. reason=" + origen + ", url=" + url);
            return;
        }
        Log.d("Locale", "loadUrl [" + origen + "] -> " + url);
        GadminAPP.webView.loadUrl(url);
    }
}
