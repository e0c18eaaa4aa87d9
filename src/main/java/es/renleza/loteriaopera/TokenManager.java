/*
 * Saves and reads the push messaging token in the private "MyAppPreferences" file, the same file
 * TopicSubscription uses for its language topic. Both methods take their context from GadminAPP.
 * When that context is null they log and give up, and getToken then returns null.
 */
package es.renleza.loteriaopera;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class TokenManager {

    private static final String PREF_NAME = "MyAppPreferences";
    private static final String KEY_FIREBASE_TOKEN = "firebaseToken";

    // Guardar el token en SharedPreferences
    public static void saveToken(String token) {
        Context context = GadminAPP.getContext();
        if (context == null) {
            // Registrar error si el contexto es nulo
            Log.e("TokenManager", "Contexto nulo al guardar el token");
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_FIREBASE_TOKEN, token);
        // commit writes synchronously and returns whether it succeeded, so the log shows if the
        // value was stored.
        boolean guardado = editor.commit();
        if (guardado) {
            Log.d("TokenManager", "Token guardado correctamente");
        } else {
            Log.e("TokenManager", "Error al guardar el token");
        }
    }

    // Recuperar el token desde SharedPreferences
    public static String getToken() {
        Context context = GadminAPP.getContext();
        if (context == null) {
            // Registrar error si el contexto es nulo
            Log.e("TokenManager", "Contexto nulo al recuperar el token");
            return null;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The value is null when no token has been saved yet, and callers must handle that.
        String token = sharedPreferences.getString(KEY_FIREBASE_TOKEN, null);
        if (token == null) {
            Log.w("TokenManager", "Token no encontrado en SharedPreferences");
        }
        return token;
    }
}
