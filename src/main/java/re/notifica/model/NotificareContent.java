package re.notifica.model;

import org.json.JSONObject;

/**
 * One content item of a notification; a pass notification's data is the pass URL.
 */
public class NotificareContent {

    private Object data;

    public NotificareContent(JSONObject json) {
        this.data = json.opt("data");
    }

    public Object getData() {
        return data;
    }
}
