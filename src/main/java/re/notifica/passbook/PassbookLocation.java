/*
 * Reads one place where a pass is relevant. A missing or non-numeric latitude or longitude throws
 * JSONException, which fails the whole Passbook constructor; the relevant text is null when
 * absent.
 */
package re.notifica.passbook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place where a pass is relevant.
 */
public class PassbookLocation {

    private double latitude;
    private double longitude;
    private String relevantText;

    public PassbookLocation(JSONObject json) throws JSONException {
        this.latitude = json.getDouble("latitude");
        this.longitude = json.getDouble("longitude");
        this.relevantText = json.optString("relevantText", null);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getRelevantText() {
        return relevantText;
    }
}
