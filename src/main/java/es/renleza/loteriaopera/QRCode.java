/*
 * Scans a QR code with the camera and shows the server's check of it in the app's shared WebView.
 * onCreate checks the camera permission and either starts the scanner right away or requests
 * permission and starts it from onRequestPermissionsResult. A denial shows a dialog that leads to
 * the app settings or back to MainActivity. The first decoded code pauses the scanner, loads a
 * checker URL carrying the code and a hash into GadminAPP.webView, and finishes this activity.
 */
package es.renleza.loteriaopera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class QRCode extends AppCompatActivity {

    private CompoundBarcodeView barcodeView;
    /**
     * Request code sent with the permission request; onRequestPermissionsResult does not compare
     * it.
     */
    private static final int CAMERA_REQUEST_CODE = 101;
    private boolean isFlashOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code);
        // The torch starts off; toggleFlash flips this flag and the button colour together.
        isFlashOn = false;
        getSupportActionBar().hide();
        configurarPermisosDeCamara();
    }

    private void configurarPermisosDeCamara() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pedirPermisosCamara();
        } else {
            mostrarLectordeQR();
        }
    }

    private void pedirPermisosCamara() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }

    private void mostrarLectordeQR() {
        barcodeView = findViewById(R.id.barcodeView);
        barcodeView.setStatusText(""); // No mostrar texto adicional
        ImageButton btnFlash = findViewById(R.id.btn_flash);

        if (!hasFlash()) {
            btnFlash.setVisibility(View.GONE); // Ocultar el botón si no hay flash
        }
        btnFlash.setOnClickListener(v -> toggleFlash());

        // decodeContinuous keeps delivering results, so the callback pauses the view first to stop
        // further results before the lookup and finish.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                barcodeView.pause(); // Detiene temporalmente el escaneo
                comprobarResultadosRequest(result.getText());
                finish();
            }
        });
        barcodeView.resume(); // Iniciar la vista de cámara para escanear

    }

    private void toggleFlash() {
        isFlashOn = !isFlashOn;
        if (isFlashOn) {
            barcodeView.setTorchOn(); // Enciende el flash
            findViewById(R.id.btn_flash).setBackgroundColor(ContextCompat.getColor(this, R.color.color_flash_on));
        } else {
            barcodeView.setTorchOff(); // Apaga el flash
            findViewById(R.id.btn_flash).setBackgroundColor(ContextCompat.getColor(this, R.color.color_flash_off));
        }
    }

    private boolean hasFlash() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read. An empty array, as when the request is interrupted,
        // is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mostrarLectordeQR();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.PERMISO_CAMARA_TITULO)
                    .setMessage(R.string.PERMISO_CAMARA_MENSAJE)
                    .setPositiveButton(R.string.AJUSTES, (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        // Both buttons finish the activity, and the dialog cannot be dismissed any
                        // other way, so the user always leaves the scanner from here.
                        finish();
                    })
                    .setNegativeButton(R.string.CANCELAR, (dialog, which) -> {
                        Intent intent = new Intent(QRCode.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Returns the MD5 of the string's bytes, in the platform default charset, as 32 lowercase hex
     * digits. If MD5 is unavailable it returns an empty string.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and gives "ff"
                // rather than "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Single-digit values are padded: byte 10 gives "a", which is appended as "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void comprobarResultadosRequest(String resultado) {
        RequestQueue queue = GadminAPP.getRequestQueue(this);
        // el dominio a utilizar en la webview
        String dominioCompleto = (Config.dominioFinal != "" ? Config.dominioFinal : Config.dominioCliente) + "/comprobador.php?";
        // The hash is md5(md5(code) + fixed string + current year), so the same code produces a
        // different hash each calendar year.
        String urlSinParametros = dominioCompleto + "qrcode=" + resultado + "&hash=" + md5(md5(resultado) + "SALT_PLACEHOLDER" + Calendar.getInstance().get(Calendar.YEAR));
        // Insertamos los parámetros necesarios
        String url = Config.insertarParametrosNecesariosEnURL(urlSinParametros);

        // La petición se construye pero no se encola; el resultado se carga en el WebView
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> GadminAPP.webView.loadUrl(url),
                error -> {
                });

        // Loads the checker page into the WebView held by GadminAPP; the scan callback finishes
        // this activity right after.
        GadminAPP.webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // barcodeView stays null until permission is granted and the scanner is set up, so this
        // resume and the pause below skip the camera before then.
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }
}
