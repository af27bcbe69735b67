/*
 * Builds a pass from push API JSON. The serial, template, date and data object are required, and a
 * missing one throws JSONException. Optional data keys become null, false or empty lists. The raw
 * JSON is kept and is what goes into a Parcel, together with the type and lastUpdated. CREATOR
 * rebuilds the pass through the same constructor. Equality by serial makes two versions of one
 * pass equal.
 */
package re.notifica.passbook;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A pass as the push API serves it: its serial, its template, the date of this version, and its
 * data. The type comes from the template and is set apart. Two passes are equal when their serial
 * numbers are.
 */
public class Passbook implements Parcelable {

    public enum PassbookType {
        BOARDING_PASS, COUPON, EVENT_TICKET, GENERIC, STORE_CARD
    }

    /**
     * Kept so that writeToParcel can carry the whole pass, and CREATOR can rebuild every parsed
     * field from it.
     */
    private JSONObject originalPayload;
    private String serialNumber;
    private String passbook;
    private Date date;
    /**
     * Not read from the JSON; set through its setter, and carried in the parcel apart from the
     * payload.
     */
    private PassbookType passbookType;
    private Date lastUpdated;
    private String relevantDate;
    /**
     * Kept as text; PassbookUtils parses it when it checks expiry.
     */
    private String expirationDate;
    /**
     * False when the key is missing, so the constructor never leaves it null.
     */
    private Boolean voided;
    private Double maxDistance;
    private String groupingIdentifier;
    private String foregroundColor;
    private String backgroundColor;
    private String labelColor;
    /**
     * Start empty and stay empty when the data has no such array.
     */
    private List<PassbookLocation> locations = new ArrayList<>();
    private List<PassbookBeacon> beacons = new ArrayList<>();
    private List<PassbookField> headerFields;
    private List<PassbookField> primaryFields;
    private List<PassbookField> secondaryFields;
    private List<PassbookField> auxiliaryFields;
    private List<PassbookField> backFields;

    public Passbook(JSONObject json) throws JSONException {
        this.originalPayload = json;
        this.serialNumber = json.getString("serial");
        this.passbook = json.getString("passbook");
        try {
            // parseDate accepts only the listed date-time forms with a zone; its ParseException is
            // rethrown as JSONException, so callers handle one exception type.
            this.date = PassbookUtils.parseDate(json.getString("date"));
        } catch (ParseException e) {
            throw new JSONException("Invalid pass date: " + json.getString("date"));
        }

        JSONObject data = json.getJSONObject("data");
        this.relevantDate = data.optString("relevantDate", null);
        this.expirationDate = data.optString("expirationDate", null);
        this.voided = data.optBoolean("voided", false);
        // null when the key is absent; a present value that is not numeric makes getDouble throw.
        // A value of 50 gives 50.0.
        this.maxDistance = data.has("maxDistance") ? data.getDouble("maxDistance") : null;
        this.groupingIdentifier = data.optString("groupingIdentifier", null);
        this.foregroundColor = data.optString("foregroundColor", null);
        this.backgroundColor = data.optString("backgroundColor", null);
        this.labelColor = data.optString("labelColor", null);

        JSONArray jsonLocations = data.optJSONArray("locations");
        for (int i = 0; jsonLocations != null && i < jsonLocations.length(); i++) {
            locations.add(new PassbookLocation(jsonLocations.getJSONObject(i)));
        }
        JSONArray jsonBeacons = data.optJSONArray("beacons");
        for (int i = 0; jsonBeacons != null && i < jsonBeacons.length(); i++) {
            beacons.add(new PassbookBeacon(jsonBeacons.getJSONObject(i)));
        }

        // Each section is an empty list when the key is missing, never null, so PassbookUtils can
        // concatenate the sections without checks.
        this.headerFields = parseFields(data, "headerFields");
        this.primaryFields = parseFields(data, "primaryFields");
        this.secondaryFields = parseFields(data, "secondaryFields");
        this.auxiliaryFields = parseFields(data, "auxiliaryFields");
        this.backFields = parseFields(data, "backFields");
    }

    /**
     * Builds one PassbookField per element; an element that is not an object, or that has no key
     * or value, throws JSONException.
     */
    private static List<PassbookField> parseFields(JSONObject data, String name) throws JSONException {
        List<PassbookField> fields = new ArrayList<>();
        JSONArray jsonFields = data.optJSONArray(name);
        for (int i = 0; jsonFields != null && i < jsonFields.length(); i++) {
            fields.add(new PassbookField(jsonFields.getJSONObject(i)));
        }
        return fields;
    }

    public JSONObject getOriginalPayload() {
        return originalPayload;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The id of the pass's template.
     */
    public String getPassbook() {
        return passbook;
    }

    /**
     * The date of this version of the pass.
     */
    public Date getDate() {
        return date;
    }

    public PassbookType getPassbookType() {
        return passbookType;
    }

    public void setPassbookType(PassbookType passbookType) {
        this.passbookType = passbookType;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getRelevantDate() {
        return relevantDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public Boolean isVoided() {
        return voided;
    }

    public Double getMaxDistance() {
        return maxDistance;
    }

    public String getGroupingIdentifer() {
        return groupingIdentifier;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public List<PassbookLocation> getLocations() {
        return locations;
    }

    public List<PassbookBeacon> getBeacons() {
        return beacons;
    }

    public List<PassbookField> getHeaderFields() {
        return headerFields;
    }

    public List<PassbookField> getPrimaryFields() {
        return primaryFields;
    }

    public List<PassbookField> getSecondaryFields() {
        return secondaryFields;
    }

    public List<PassbookField> getAuxiliaryFields() {
        return auxiliaryFields;
    }

    public List<PassbookField> getBackFields() {
        return backFields;
    }

    @Override
    public boolean equals(Object o) {
        // Only the serial is compared, so an old and a new version of one pass are equal and a set
        // keeps just one of them.
        return o instanceof Passbook && serialNumber.equals(((Passbook) o).serialNumber);
    }

    @Override
    public int hashCode() {
        return serialNumber.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(originalPayload.toString());
        dest.writeSerializable(passbookType);
        dest.writeSerializable(lastUpdated);
    }

    public static final Creator<Passbook> CREATOR = new Creator<Passbook>() {
        @Override
        public Passbook createFromParcel(Parcel in) {
            try {
                // Reparses the stored payload; a payload that no longer parses becomes an
                // IllegalArgumentException.
                Passbook pass = new Passbook(new JSONObject(in.readString()));
                pass.setPassbookType((PassbookType) in.readSerializable());
                // A null lastUpdated is written as null and read back as null.
                pass.setLastUpdated((Date) in.readSerializable());
                return pass;
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid pass in parcel", e);
            }
        }

        @Override
        public Passbook[] newArray(int size) {
            return new Passbook[size];
        }
    };
}
