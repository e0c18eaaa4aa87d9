/*
 * Drives the QR scanner activity under Robolectric. The scanner helper sets the camera permission
 * and whether the device reports a flash before it builds and sets up the activity. One test opens
 * the scanner from the page's bridge and feeds a decoded code into the camera view's callback. It
 * then checks that the main web view loads a checker URL carrying a doubled MD5 hash and that the
 * scanner finishes. The others cover the flash button's colours and visibility, and the two
 * choices in the dialog shown after the camera is refused.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;

/** Job 9: the QR scanner the page opens. */
public class QRCodeTest extends AppTestBase {

    static QRCode scanner(boolean cameraGranted, boolean hasFlash) {
        Application app = RuntimeEnvironment.getApplication();
        // When cameraGranted is false, the permission is left ungranted so that the activity has
        // to ask for it, as the last test checks.
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // The flash feature is set before the activity is built, so the activity sees it while it
        // is being set up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        return Robolectric.buildActivity(QRCode.class).setup().get();
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        // BigInteger(1, digest) reads the bytes as a positive number, and %032x pads with zeros so
        // that a digest starting with byte 0x0a still gives all 32 hex digits; getBytes uses the
        // platform's default charset.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void aScannedCodeIsCheckedInThePanel() throws Exception {
        MainActivity main = startSettled().get();
        // Calls performClick on the resultadosAPP JavaScript interface, as the page would, which
        // should start the scanner.
        bridge("resultadosAPP", "performClick");
        assertEquals(QRCode.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Robolectric only records the started intent, so the scanner is built separately here.
        QRCode qr = scanner(true, true);
        BarcodeView camera = ((CompoundBarcodeView) qr.findViewById(R.id.barcodeView)).getBarcodeView();
        // Reflection reaches the decode callback held inside BarcodeView, which lets the test
        // deliver a result as if the camera had read code QR-77.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
                new BarcodeResult(new Result("QR-77", null, null, BarcodeFormat.QR_CODE), null));

        // Recomputes the expected hash as md5 of (md5 of the code, then the salt, then the current
        // year), so it would differ if the test ran across a change of year.
        String hash = md5(md5("QR-77") + "SALT_PLACEHOLDER" + Calendar.getInstance().get(Calendar.YEAR));
        assertEquals("https://client-site.example/comprobador.php?qrcode=QR-77&hash=" + hash
                + "&gMobile=1&app=1&appVersionCode=6.2.0&nogoogleplay=1", web().getLastLoadedUrl());
        // The result is loaded in MainActivity's web view, and the scanner closes itself.
        assertTrue(qr.isFinishing());
    }

    @Test
    public void theFlashButtonTogglesItsColourAndHidesWithoutAFlash() {
        QRCode qr = scanner(true, true);
        ImageButton flash = qr.findViewById(R.id.btn_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());

        flash.performClick();
        assertEquals(qr.getColor(R.color.color_flash_on), ((ColorDrawable) flash.getBackground()).getColor());
        flash.performClick();
        assertEquals(qr.getColor(R.color.color_flash_off), ((ColorDrawable) flash.getBackground()).getColor());

        // A second scanner on a device without a flash must hide the button.
        assertEquals(View.GONE, scanner(true, false).findViewById(R.id.btn_flash).getVisibility());
    }

    @Test
    public void aRefusedCameraOffersTheSettingsOrGoesBackToTheApp() {
        QRCode qr = scanner(false, true);
        // Without the permission, the activity asks for CAMERA as soon as it is set up.
        assertEquals(Manifest.permission.CAMERA, shadowOf(qr).getLastRequestedPermission().requestedPermissions[0]);
        startedActivities(qr);
        // Simulates the user refusing, with request code 101, which should bring up the dialog
        // clicked on the next line.
        qr.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so the click's effects are in place before the started
        // intent is read.
        idle();
        Intent settings = shadowOf(qr).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's package id.
        assertEquals("package:es.renleza.loteriaopera", settings.getDataString());
        assertTrue(qr.isFinishing());

        QRCode again = scanner(false, true);
        startedActivities(again);
        again.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button goes back to MainActivity instead, and this scanner also finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
