/*
 * Parses a notification from push API JSON. The type is required, and getString throws
 * JSONException without it; a missing content array leaves an empty list.
 */
package re.notifica.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification as the push API serves it: its type and its content items.
 */
public class NotificareNotification {

    /**
     * Compared with getType to recognise a notification whose content data is a pass URL.
     */
    public static final String TYPE_PASSBOOK = "re.notifica.notification.Passbook";

    private String type;
    private List<NotificareContent> content = new ArrayList<>();

    public NotificareNotification(JSONObject json) throws JSONException {
        this.type = json.getString("type");
        JSONArray jsonContent = json.optJSONArray("content");
        for (int i = 0; jsonContent != null && i < jsonContent.length(); i++) {
            content.add(new NotificareContent(jsonContent.getJSONObject(i)));
        }
    }

    public String getType() {
        return type;
    }

    public List<NotificareContent> getContent() {
        return content;
    }
}
