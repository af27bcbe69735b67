/*
 * Robolectric tests of pass parsing and helpers: W3C dates, expiry, changed fields with change
 * messages, rgb colors, text alignment and parcel round trips, each on passes built from JSON.
 */
package re.notifica.passbook;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PassbookTest {

    /**
     * Wraps the data JSON into a pass with the given serial, template t and a fixed date; data is
     * spliced in raw, so it must be valid JSON object text.
     */
    private static Passbook pass(String serial, String data) throws Exception {
        return new Passbook(new JSONObject("{\"serial\": \"" + serial + "\", \"passbook\": \"t\", \"date\": \"2026-01-01T10:00:00Z\", \"data\": " + data + "}"));
    }

    @Test
    public void parsesW3cDatesWithZoneOnly() throws Exception {
        assertEquals(1767261600000L, PassbookUtils.parseDate("2026-01-01T10:00:00Z").getTime());
        // The +01:00 zone puts this instant one hour (3,600,000 ms) before the Z value above, and
        // the .500 fraction adds 500 ms.
        assertEquals(1767258000500L, PassbookUtils.parseDate("2026-01-01T10:00:00.500+01:00").getTime());
        assertEquals(1767258000000L, PassbookUtils.parseDate("2026-01-01T10:00+01:00").getTime());
        // Each must throw ParseException: no zone, a space instead of T, month 13, and null.
        for (String invalid : new String[]{"2026-01-01T10:00:00", "2026-01-01 10:00:00Z", "2026-13-01T10:00:00Z", null}) {
            try {
                PassbookUtils.parseDate(invalid);
                fail(invalid);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void expiresWhenVoidedOrPastExpiration() throws Exception {
        assertTrue(PassbookUtils.isExpiredPass(pass("a", "{\"voided\": true}")));
        assertTrue(PassbookUtils.isExpiredPass(pass("a", "{\"expirationDate\": \"2020-01-01T00:00:00Z\"}")));
        assertFalse(PassbookUtils.isExpiredPass(pass("a", "{\"expirationDate\": \"2999-01-01T00:00:00Z\"}")));
        // An expiration date that can't be parsed leaves the pass not expired.
        assertFalse(PassbookUtils.isExpiredPass(pass("a", "{\"expirationDate\": \"soon\"}")));
    }

    @Test
    public void findsFieldsWhoseValueChanged() throws Exception {
        Passbook old = pass("a", "{\"headerFields\": [{\"key\": \"points\", \"value\": 100}], \"backFields\": [{\"key\": \"note\", \"value\": \"x\"}]}");
        Passbook updated = pass("a", "{\"headerFields\": [{\"key\": \"points\", \"value\": 1500, \"changeMessage\": \"You have %@ points\"}],"
                + " \"backFields\": [{\"key\": \"note\", \"value\": \"x\"}, {\"key\": \"added\", \"value\": \"y\"}]}");
        // The unchanged note is left out; the changed points field and the newly added field come
        // back, in that order.
        List<PassbookField> fields = PassbookUtils.getUpdatedFields(old, updated);
        assertEquals(2, fields.size());
        // %@ is replaced by the new value with digit grouping, so 1500 reads 1,500.
        assertEquals("You have 1,500 points", fields.get(0).getParsedChangeMessage());
        // A field without a change message gives null.
        assertNull(fields.get(1).getParsedChangeMessage());
    }

    @Test
    public void readsRgbColorsAndAlignment() throws Exception {
        // Each channel becomes one hex byte, 10, 20, 30 to 0A, 14, 1E, under a full FF alpha.
        assertEquals(0xFF0A141E, PassbookUtils.getPassbookColor("rgb(10, 20, 30)"));
        try {
            // Hex notation is rejected.
            PassbookUtils.getPassbookColor("#0A141E");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Passbook pass = pass("a", "{\"backFields\": [{\"key\": \"k\", \"value\": \"v\", \"textAlignment\": \"PKTextAlignmentRight\"}]}");
        assertEquals(PassbookField.TextAlignment.PKTextAlignmentRight, pass.getBackFields().get(0).getTextAlignment());
    }

    @Test
    public void parcelKeepsTypeAndLastUpdatedAndEqualityIsBySerial() throws Exception {
        Passbook pass = pass("a", "{\"maxDistance\": 20, \"primaryFields\": [{\"key\": \"k\", \"value\": \"v\"}]}");
        pass.setPassbookType(Passbook.PassbookType.STORE_CARD);
        pass.setLastUpdated(new Date(1000));
        Parcel parcel = Parcel.obtain();
        pass.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        Passbook copy = Passbook.CREATOR.createFromParcel(parcel);

        assertEquals(Passbook.PassbookType.STORE_CARD, copy.getPassbookType());
        assertEquals(new Date(1000), copy.getLastUpdated());
        assertEquals(20.0, copy.getMaxDistance(), 0);
        assertEquals(pass, copy);
        // Equality goes by serial alone: same serial with empty data is equal, another serial
        // isn't.
        assertEquals(pass, pass("a", "{}"));
        assertFalse(pass.equals(pass("b", "{}")));
    }
}
