package re.notifica.api;

import re.notifica.NotificareError;

/**
 * The outcome of a Request: its status code and body, or the error that ended it.
 */
public class Response {

    private int responseCode;
    private String responseString;
    private NotificareError error;

    public Response(int responseCode, String responseString, NotificareError error) {
        this.responseCode = responseCode;
        this.responseString = responseString;
        this.error = error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    /**
     * A failed connection or a status outside 2xx, else null.
     */
    public NotificareError getError() {
        return error;
    }
}
