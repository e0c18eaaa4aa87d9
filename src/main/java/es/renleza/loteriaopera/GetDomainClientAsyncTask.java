/*
 * Runs GetDomainClient in the background, then on the UI thread uses the response's "message"
 * field as the domain. It sets Config.dominioFinal and the WebView URL, adds the required
 * parameters, and passes the result to MainActivity.debugLoadUrl. An empty message loads the
 * configured URL instead. The context must be a MainActivity for the casts.
 */
package es.renleza.loteriaopera;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

class GetDomainClientAsyncTask extends AsyncTask<String, String, JSONObject> {

    private Context ctx;

    public GetDomainClientAsyncTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        return new GetDomainClient().getDomain(this.ctx);
    }

    @Override
    protected void onPostExecute(JSONObject domainJSON) {
        try {
            String domainToLoad = domainJSON.getString("message");
            if (!TextUtils.isEmpty(domainToLoad)) {

                // Setting dominioFinal first makes getFallbackRules treat the resolved host as
                // in-app when parameters are added below.
                Config.dominioFinal = "https://" + domainToLoad;
                String urlWebView = "https://" + domainToLoad + Config.getURLParamsDomain();
                Config.setUrlWebView(urlWebView);
                String urlCargar = Config.insertarParametrosNecesariosEnURL(urlWebView);
                ((MainActivity) ctx).debugLoadUrl("Dominio resuelto desde servicio", urlCargar);

            } else {
                ((MainActivity) ctx).debugLoadUrl("Dominio vacío, usamos config", Config.getUrlWebView());
            }
        } catch (Exception e) {

        }
    }
}
