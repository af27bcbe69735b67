package re.notifica.passbook;

/**
 * Implemented by the fragment that hosts a pass's front and back views.
 */
public interface PassbookCallback {

    void onFrontViewRequested();

    void onBackViewRequested();

    void onError(Exception e);
}
