/*
 * Callback that TopicSubscription.suscribirse runs after it processes the server's language list.
 */
package es.renleza.loteriaopera;

public interface TopicSubscriptionInterface {
    void onSuccess();
}
