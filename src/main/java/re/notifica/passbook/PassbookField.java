package re.notifica.passbook;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;

/**
 * One field of a pass: a label over a value, with the message to show when the value changes.
 */
public class PassbookField {

    public enum TextAlignment {
        PKTextAlignmentLeft, PKTextAlignmentCenter, PKTextAlignmentRight, PKTextAlignmentNatural
    }

    private String key;
    private String label;
    private Object value;
    private String attributedValue;
    private String changeMessage;
    private TextAlignment textAlignment = TextAlignment.PKTextAlignmentNatural;

    public PassbookField(JSONObject json) throws JSONException {
        this.key = json.getString("key");
        this.label = json.optString("label", null);
        this.value = json.get("value");
        this.attributedValue = json.optString("attributedValue", null);
        this.changeMessage = json.optString("changeMessage", null);
        for (TextAlignment alignment : TextAlignment.values()) {
            if (alignment.name().equals(json.optString("textAlignment"))) {
                this.textAlignment = alignment;
            }
        }
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as shown: numbers in the device's number format, anything else as written.
     */
    public String getFormattedValue() {
        return value instanceof Number ? NumberFormat.getInstance().format(value) : String.valueOf(value);
    }

    public String getAttributedValue() {
        return attributedValue;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment;
    }

    /**
     * The change message with %@ replaced by the formatted value, or null when the field has none.
     */
    public String getParsedChangeMessage() {
        return changeMessage == null ? null : changeMessage.replace("%@", getFormattedValue());
    }
}
