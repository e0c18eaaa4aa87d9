/*
 * Tests the app's Firebase messaging service by wrapping a data bundle in a RemoteMessage, handing
 * it to a freshly set-up service and then reading what Robolectric's NotificationManager shadow
 * holds. The message helper builds the bundle, and receive grants the notification permission,
 * delivers the message and requires exactly one active notification. The tests check the title,
 * text, style, tap intent and buttons, then open the app through a button using the AppTestBase
 * helpers start and web. They also check that a missing image, label or url drops that part, and
 * that a denied permission posts nothing.
 */
package es.renleza.loteriaopera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 7: push messages that Firebase hands to the app's service, and tapping what they post. */
public class PushTest extends AppTestBase {

    static final String IMAGE = "https://client-site.example/img/promo.png";

    /**
     * Pairs arguments by position, so ("title", "Sorteo", "body", "Hi") gives title=Sorteo and
     * body=Hi; an odd count makes the last key read past the array and throw
     * ArrayIndexOutOfBoundsException.
     */
    static Bundle message(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static StatusBarNotification receive(Bundle data) {
        // The permission is granted first because the last test shows that the service posts
        // nothing without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Each call builds and creates a new service instance, so one receive does not depend on
        // another.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        StatusBarNotification[] posted = shadowOf(notifications()).getActiveNotifications();
        // Exactly one notification is required, so a message that posts nothing or posts twice
        // fails here instead of in a later assertion.
        assertEquals(1, posted.length);
        return posted[0];
    }

    @Test
    public void aMessageBecomesANotificationWhoseButtonsOpenTheApp() throws Exception {
        StatusBarNotification posted = receive(message("title", "Sorteo", "body", "Ya hay resultados",
                "url", "https://client-site.example/resultados.php", "image", IMAGE,
                "cta1_url", "https://client-site.example/comprar.php", "cta1_label", "Comprar",
                "cta2_url", "https://client-site.example/ver.php", "cta2_label", "Ver"));
        Notification notification = posted.getNotification();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id),
                notification.getChannelId());
        assertEquals("Sorteo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ya hay resultados", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big-picture template shows the image was fetched; the next test shows an image that
        // can't be fetched falls back to BigTextStyle.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // getSavedIntent reads the Intent wrapped inside the PendingIntent, which is what a tap
        // would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://client-site.example/resultados.php", tap.getStringExtra("urlRedirect"));

        assertEquals(2, notification.actions.length);
        assertEquals("Comprar", notification.actions[0].title.toString());
        Intent second = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("https://client-site.example/ver.php", second.getStringExtra("urlRedirect"));
        // Java joins the int id and the button number as text, so a notification with id 5 gives
        // "52" for the second button.
        assertEquals(posted.getId() + "2", second.getStringExtra("notification_id_to_cancel"));

        // Tapping the first button opens the app on its page and clears the notification.
        start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals("https://client-site.example/comprar.php", web().getLastLoadedUrl());
        // getNotification gives null for this id only once it has been cancelled, so this proves
        // that opening through the button cleared it.
        assertNull(shadowOf(notifications()).getNotification(posted.getId()));
    }

    @Test
    public void missingPartsAreLeftOut() {
        Notification notification = receive(message("title", "Aviso", "body", "Sin imagen",
                "image", "https://client-site.example/img/no-existe.png",
                "cta1_url", "https://client-site.example/comprar.php", "cta1_label", "Comprar",
                "cta2_url", "https://client-site.example/ver.php")).getNotification();

        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // cta2 has a url but no label, so only the first button is built.
        assertEquals(1, notification.actions.length);
        // With no url key, the tap intent carries no urlRedirect extra rather than an empty one.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("urlRedirect"));
    }

    @Test
    public void withoutNotificationPermissionNothingIsPosted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(message("title", "Sorteo", "body", "Ya hay resultados")));

        // Denying the permission, rather than only not granting it, makes the refusal explicit for
        // this service instance.
        assertEquals(0, shadowOf(notifications()).size());
    }
}
