package es.renleza.loteriaopera;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.List;

/**
 * The language list and the chosen code are shared static state that the next successful response
 * overwrites.
 */
public class TopicSubscription {

    public static List<String> codigos;
    public static String codigoSuscripcion;

    //Las claves para recuperar datos almacenados
    private static final String KEY_TOPIC_IDIOMA = "languageTopic";
    private static final String PREF_NAME = "MyAppPreferences";

    /**
     * Strips quotes, braces, brackets, backslashes and spaces, then splits on commas: ["es", "en"]
     * gives [es, en]. An empty string gives a single empty entry. The list has a fixed size.
     */
    public static List<String> countryCodesFromStringJSONToArrayList(String countryCodesJSON){
        String countryCodeTidy = countryCodesJSON.replace("\"","");
        countryCodeTidy = countryCodeTidy.replace("{","");
        countryCodeTidy = countryCodeTidy.replace("}","");
        countryCodeTidy = countryCodeTidy.replace("[","");
        countryCodeTidy = countryCodeTidy.replace("]","");
        countryCodeTidy = countryCodeTidy.replace("\\","");
        countryCodeTidy = countryCodeTidy.replace(" ","");
        String[] arrayDeLetras = countryCodeTidy.split(",");
        return Arrays.asList(arrayDeLetras);
    }

    // La función suscribirse obtiene del servidor los idiomas disponibles en el panel
    // y comprueba si el idioma actual del dispositivo está entre ellos.
    public static void suscribirse(TopicSubscriptionInterface callBack){

        RequestQueue queue = GadminAPP.getRequestQueue(GadminAPP.getContext());
        // Obtiene la URL de la API desde Config
        String url = Config.getUrlCodigosIdioma();
        Log.d("Locale", url);

        // Petición GET para obtener los idiomas disponibles
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
               new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Muestra el proceso de suscripción en el Logcat
                    Log.d("Locale", "Realizando suscripcion a topic...");

                    // Obtiene el código de idioma del dispositivo (en minúsculas)
                    String currentLocale = GadminAPP.getContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
                    Log.d("Locale", "Idioma del dispositivo: " + currentLocale);

                    // Convierte la respuesta de la API a una lista de códigos de idioma
                    codigos = countryCodesFromStringJSONToArrayList(response);
                    Log.d("Locale", "Idiomas activos del servidor: " + codigos.toString());

                    try {
                        // Si el idioma del dispositivo está en la lista de disponibles se guarda
                        // para la comprobación de idioma. El callBack se llama en ambos casos.
                        if(codigos.contains(currentLocale)){
                            // If the device language is not listed, the previous value is kept.
                            codigoSuscripcion = currentLocale;
                            Log.d("Locale", "Almaceno el codigo de suscripcion: " + codigoSuscripcion);
                        }
                        // Exceptions thrown by the callback are caught and only logged.
                        callBack.onSuccess();

                    }catch (Exception e){
                        // Error al procesar los datos de idioma
                        Log.d("JSONSearch", e.toString());
                    }
                }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error al realizar la petición a la API
                Log.e("Volley", error.toString());
            }
        });

        // Agrega la petición a la cola de Volley
        queue.add(stringRequest);
    }

    /**
     * Aplica el topic de idioma indicado, dándose de baja del topic de idioma anterior.
     * Si no había topic guardado y el nuevo no es "otro", se da de baja del topic "otro".
     */
    public static void aplicarTopic(String idioma) {
        Context context = GadminAPP.getContext();
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String ultimoTopic = prefs.getString(KEY_TOPIC_IDIOMA, null);

        // Sin topic guardado: baja del topic heredado 'otro'
        if (ultimoTopic == null && !"otro".equals(idioma)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("otro");
            Log.d("Locale", "Baja del topic heredado 'otro'");
        }

        // Nothing changes when the language equals the saved topic.
        if (idioma.equals(ultimoTopic)) {
            Log.d("Locale", "Topic de idioma sin cambios: " + idioma);
            return;
        }

        if (ultimoTopic != null && !ultimoTopic.isEmpty()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(ultimoTopic);
            Log.d("Locale", "Baja del topic de idioma anterior: " + ultimoTopic);
        }

        FirebaseMessaging.getInstance().subscribeToTopic(idioma);
        prefs.edit().putString(KEY_TOPIC_IDIOMA, idioma).apply();
        Log.d("Locale", "Realizando suscripcion a topic: " + idioma);
    }
}
