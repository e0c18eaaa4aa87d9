/*
 * Receives push tokens and messages. New tokens go to TokenManager, which Config reads when adding
 * parameters to URLs. Each message becomes a notification with a random non-negative id. On
 * Android O and later the default channel is created first, and on Android 13 and later the
 * notification is posted only if notification permission is granted. getNotificationCompat reads
 * the title, body, url, image and up to two call-to-action pairs from the data payload, and points
 * each tap at MainActivity with the target URL in "urlRedirect".
 */
package es.renleza.loteriaopera;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        TokenManager.saveToken(token);
        Log.d("MyFirebaseMessagingService", "Nuevo token FCM guardado");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Notification", "Notificación Push Recibida!");
        Log.d("Notification", "Datos: " + remoteMessage.getData().toString());

        // Masking with Integer.MAX_VALUE clears the sign bit, so a hash of -5 becomes 2147483643.
        int notificationId = UUID.randomUUID().hashCode() & Integer.MAX_VALUE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            CharSequence name = "Notificaciones generales";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription("The default channel of the app");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not duplicate it; the platform only
            // updates its name and description.
            notificationManager.createNotificationChannel(channel);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Without the permission the message is dropped without being shown.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    notificationManager.notify(notificationId, getNotificationCompat(remoteMessage, notificationId).setChannelId(channelId).build());
                }
            } else {
                notificationManager.notify(notificationId, getNotificationCompat(remoteMessage, notificationId).setChannelId(channelId).build());
            }
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            // Before O there are no channels, so the builder is posted through the compat manager
            // without a channel id.
            notificationManagerCompat.notify(notificationId, getNotificationCompat(remoteMessage, notificationId).build());
        }
    }

    private NotificationCompat.Builder getNotificationCompat(RemoteMessage remoteMessage, int notificationId) {
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String cta1Url = remoteMessage.getData().get("cta1_url");
        String cta2Url = remoteMessage.getData().get("cta2_url");
        String cta1Label = remoteMessage.getData().get("cta1_label");
        String cta2Label = remoteMessage.getData().get("cta2_label");
        String url = "";
        // If "url" is absent, get returns null and toString throws; the catch then leaves url as
        // "", so no redirect extra is added.
        try { url = remoteMessage.getData().get("url").toString(); } catch (Exception e) {};

        Intent intent = new Intent(this, MainActivity.class);
        if (url != null && !url.isEmpty()) {
            intent.putExtra("urlRedirect", url);
        }
        // These flags start MainActivity in a fresh task, clearing that task's existing
        // activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification id is used as the request code, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, and
        // FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bitmap = null;
        try {
            // The image is downloaded synchronously before the builder is built. Any failure is
            // logged and leaves bitmap null, so the text style is kept.
            if (remoteMessage.getData().get("image") != null) {
                String urlImg = remoteMessage.getData().get("image").toString();
                java.net.URL urlConn = new java.net.URL(urlImg);
                HttpURLConnection connection = (HttpURLConnection) urlConn.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("NOTIF_DEBUG", "Error descargando imagen: " + e.getMessage());
        }

        // --- DEFINICIÓN ÚNICA DEL BUILDER ---
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.icono)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLargeIcon(bitmap) // Icono lateral grande
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // Si no hay imagen grande, usamos BigText por defecto para que se despliegue bien
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(body));

        // --- ESTILO CON FOTO GRANDE (Si existe) ---
        if (bitmap != null) {
            // Limpiamos el Style anterior y ponemos el de foto
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon((Bitmap) null));
        }

        // --- BOTÓN 1 (Si existe) ---
        if (cta1Url != null && !cta1Url.isEmpty() && cta1Label != null && !cta1Label.isEmpty()) {
            // The button is added only when both its URL and its label are non-null and non-empty.
            Intent cta1Intent = new Intent(this, MainActivity.class);
            cta1Intent.putExtra("urlRedirect", cta1Url);
            // This is string concatenation, so id 42 gives the extra "421", while the request code
            // below is the sum 43.
            cta1Intent.putExtra("notification_id_to_cancel", notificationId + "1");
            cta1Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code differs from the tap intent's id, so the two PendingIntents do not
            // overwrite each other's extras.
            PendingIntent pendingCta1Intent = PendingIntent.getActivity(this, notificationId + 1, cta1Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, cta1Label, pendingCta1Intent);
        }

        // --- BOTÓN 2 (Si existe) ---
        if (cta2Url != null && !cta2Url.isEmpty() && cta2Label != null && !cta2Label.isEmpty()) {
            Intent cta2Intent = new Intent(this, MainActivity.class);
            cta2Intent.putExtra("urlRedirect", cta2Url);
            // This follows the same scheme as button 1: the string suffix is "2" and the request
            // code is notificationId + 2.
            cta2Intent.putExtra("notification_id_to_cancel", notificationId + "2");
            cta2Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingCta2Intent = PendingIntent.getActivity(this, notificationId + 2, cta2Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, cta2Label, pendingCta2Intent);
        }

        return builder;
    }

}
