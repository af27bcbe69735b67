package re.notifica.passbook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon near which a pass is relevant. Major and minor are null when the pass leaves them out.
 */
public class PassbookBeacon {

    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private String relevantText;

    public PassbookBeacon(JSONObject json) throws JSONException {
        this.proximityUUID = json.getString("proximityUUID");
        this.major = json.has("major") ? json.getInt("major") : null;
        this.minor = json.has("minor") ? json.getInt("minor") : null;
        this.relevantText = json.optString("relevantText", null);
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getRelevantText() {
        return relevantText;
    }
}
