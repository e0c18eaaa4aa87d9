package es.renleza.loteriaopera;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

/**
 * The Application: holds the main WebView and the context that TokenManager and
 * TopicSubscription use, and starts Firebase.
 */
public class GadminAPP extends Application {

    public static WebView webView;
    private static Context context;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Un token push puede llegar antes de que se abra ninguna actividad.
        setContext(this);
        FirebaseApp.initializeApp(this);
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        GadminAPP.context = context;
    }

    // Una sola cola de Volley para toda la app: cada cola arranca sus propios hilos, que no paran.
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // Throws ClassCastException unless the application object is a GadminAPP. Any context of
        // the app leads to that one instance, so every caller shares one queue.
        GadminAPP app = (GadminAPP) context.getApplicationContext();
        // The method is synchronized, so two first calls cannot each build a queue.
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app);
        }
        return app.requestQueue;
    }

    // La última URL cargada en el WebView principal.
    public static String getLastLinkVisited() {
        // Null while no WebView is set, and also while the WebView has no page yet.
        return webView != null ? webView.getUrl() : null;
    }
}
