package es.renleza.loteriaopera;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

/**
 * The Application: holds the main WebView and the context that TokenManager and
 * TopicSubscription use, and starts Firebase.
 */
public class GadminAPP extends Application {

    public static WebView webView;
    private static Context context;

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

    // La última URL cargada en el WebView principal.
    public static String getLastLinkVisited() {
        return webView != null ? webView.getUrl() : null;
    }
}
