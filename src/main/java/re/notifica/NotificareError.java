package re.notifica;

/**
 * An error of the library, such as a failed request or an unreadable answer.
 */
public class NotificareError extends Exception {

    public NotificareError(String message) {
        super(message);
    }
}
