/*
 * Asks a domain service for the current domain of this client id, blocking the calling thread on a
 * Volley future for up to three seconds. It returns the JSON response, or null on interruption,
 * request error or timeout. Because it blocks, calling it on the main thread would stall the UI,
 * which is why GetDomainClientAsyncTask runs it in the background.
 */
package es.renleza.loteriaopera;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

class GetDomainClient {

    public JSONObject getDomain(Context context) {
        RequestQueue queue = GadminAPP.getRequestQueue(context);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        String url = "https://domain-service.example/webservice/dominiosclientes.php?id_cliente=" + Config.getIdCliente();

        // The future serves as both listener and error listener, so get() either returns the JSON
        // or throws an ExecutionException that wraps the Volley error.
        JsonObjectRequest request = new JsonObjectRequest(url, null, future, future);
        queue.add(request);

        try {
            JSONObject response = future.get(3, TimeUnit.SECONDS);
            if (response != null) {
                Log.d("FUTURE_DOMAIN", response.toString());
                return response;
            }
        } catch (InterruptedException e) {
            Log.d("FUTURE_DOMAIN", "interrupted");
        } catch (ExecutionException e) {
            Log.d("FUTURE_DOMAIN", "execution");
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }
}
