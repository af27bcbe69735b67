package re.notifica.model;

import org.json.JSONObject;

/**
 * The app's settings as the push API serves them; its region config may be missing.
 */
public class NotificareApplicationInfo {

    private NotificareRegionConfig regionConfig;

    public NotificareApplicationInfo(JSONObject json) {
        JSONObject jsonRegionConfig = json.optJSONObject("regionConfig");
        if (jsonRegionConfig != null) {
            this.regionConfig = new NotificareRegionConfig(jsonRegionConfig);
        }
    }

    public NotificareRegionConfig getRegionConfig() {
        return regionConfig;
    }
}
