package re.notifica.model;

import org.json.JSONObject;

/**
 * The app's region settings: the proximity UUID of its beacons, null when it has none.
 */
public class NotificareRegionConfig {

    private String proximityUUID;

    public NotificareRegionConfig(JSONObject json) {
        this.proximityUUID = json.isNull("proximityUUID") ? null : json.optString("proximityUUID");
    }

    public String getProximityUUID() {
        return proximityUUID;
    }
}
