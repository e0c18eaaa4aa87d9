/*
 * Drives the biometric flows on a running MainActivity. A bridge method exposed to the page is
 * called by reflection, and the main looper is idled so the androidx prompt fragment gets
 * attached. biometricAccepted then reaches into that fragment and fires the success callback the
 * system would fire. Each test checks what the app did in answer: the panel reloaded with extra
 * parameters, a JavaScript call back to the page, or a toast when the device reports no
 * biometrics.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Job 10: biometric login and the page's biometric bridge. */
public class BiometricTest extends AppTestBase {

    /**
     * Tag under which androidx.biometric adds its prompt fragment; findFragmentByTag returns null
     * until the prompt has been shown and its fragment transaction has run.
     */
    static final String PROMPT = "androidx.biometric.BiometricFragment";

    /** The system reports a recognised biometric to the prompt the app opened. */
    static void biometricAccepted(MainActivity activity) throws Exception {
        // The prompt must already be attached, so callers idle the looper after the bridge call;
        // if they don't, prompt is null and the next line throws.
        Fragment prompt = activity.getSupportFragmentManager().findFragmentByTag(PROMPT);
        // Reads private androidx members by reflection: the view model holds the callback
        // provider, and that provider's biometric callback is the one the framework calls on a
        // recognised biometric.
        Field model = prompt.getClass().getDeclaredField("mViewModel");
        model.setAccessible(true);
        Object viewModel = model.get(prompt);
        Method provider = viewModel.getClass().getDeclaredMethod("getAuthenticationCallbackProvider");
        provider.setAccessible(true);
        Object callbacks = provider.invoke(viewModel);
        Method system = callbacks.getClass().getDeclaredMethod("getBiometricCallback");
        system.setAccessible(true);
        ((BiometricPrompt.AuthenticationCallback) system.invoke(callbacks))
                .onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(null, 2));
        // Runs the work the callback posts to the main looper, such as the reload or the
        // evaluateJavascript call, so that the asserts below see it.
        idle();
    }

    @Test
    public void biometricLoginReloadsThePanelAsAuthenticated() throws Exception {
        MainActivity activity = startSettled().get();

        bridge("loginBiometrico", "performClick");
        idle();
        biometricAccepted(activity);

        // The expected URL keeps PANEL whole and adds a second parameter set ending in
        // fullVersion=1&biometrico=ok, so the app's query is appended to, not rebuilt.
        assertEquals(PANEL + "&appVersionCode=6.2.0&gMobile=1&app=1&fullVersion=1&biometrico=ok", web().getLastLoadedUrl());
        assertEquals(activity.getString(R.string.BIOMETRIA_AUTENTICACION_EXITOSA), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBiometricCheckTellsThePageAndHistoryCanBeCleared() throws Exception {
        MainActivity activity = startSettled().get();

        // The check bridge opens the same prompt; on success the app answers the page by
        // evaluating a script, not by loading a URL.
        bridge("AndroidInterface", "onEntrarBiometriaCheck");
        idle();
        biometricAccepted(activity);
        assertEquals("window.activarCheckboxBiometria();", web().getLastEvaluatedJavascript());

        bridge("AndroidInterface", "limpiarHistorialNavegacion");
        assertTrue(web().wasClearHistoryCalled());
    }

    @Test
    public void withoutBiometricsAToastSaysSo() throws Exception {
        MainActivity activity = startFromLauncher();
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // With canAuthenticate false the BiometricManager reports no biometrics, so both bridge
        // entries should stop at the toast.
        biometrics.setCanAuthenticate(false);
        String unsupported = activity.getString(R.string.BIOMETRIA_NO_SOPORTADA);

        bridge("loginBiometrico", "performClick");
        assertEquals(unsupported, ShadowToast.getTextOfLatestToast());
        // Resetting means the next assertion reads the toast from the check bridge, not the one
        // left by the login bridge.
        ShadowToast.reset();
        bridge("AndroidInterface", "onEntrarBiometriaCheck");
        assertEquals(unsupported, ShadowToast.getTextOfLatestToast());
        // No prompt fragment was added, so neither path opened a prompt.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PROMPT));
    }
}
