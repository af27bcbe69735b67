package re.notifica.api;

/**
 * Told on the main thread when a Request starts and when its Response is in.
 */
public interface Callback {

    void onStart();

    void onCompleted(Response response);
}
