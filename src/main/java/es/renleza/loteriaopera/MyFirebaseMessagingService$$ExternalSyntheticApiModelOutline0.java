package es.renleza.loteriaopera;

import android.app.NotificationChannel;

public final class MyFirebaseMessagingService$$ExternalSyntheticApiModelOutline0
{
    /**
     * Only constructs a channel; callers must check for API 26+ first.
     */
    public static NotificationChannel m(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
