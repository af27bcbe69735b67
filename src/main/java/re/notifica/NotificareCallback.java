package re.notifica;

/**
 * Receives the outcome of an asynchronous library call.
 */
public interface NotificareCallback<T> {

    void onSuccess(T result);

    void onError(NotificareError error);
}
