package re.notifica.passbook;

import android.graphics.Color;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rules on passes: their dates, expiry, changed fields and colours.
 */
public class PassbookUtils {

    // W3C date-time forms, with a zone, with or without seconds and their fraction.
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX"
    };

    private static final Pattern RGB_COLOR = Pattern.compile("^rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)$");

    public static Date parseDate(String dateString) throws ParseException {
        if (dateString != null) {
            for (String format : DATE_FORMATS) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = dateFormat.parse(dateString, position);
                if (date != null && position.getIndex() == dateString.length()) {
                    return date;
                }
            }
        }
        throw new ParseException("Unparseable date: " + dateString, 0);
    }

    /**
     * A pass is expired when it is voided or its expiration date has passed. An unparsable
     * expiration date does not expire it.
     */
    public static boolean isExpiredPass(Passbook passbook) {
        if (passbook.isVoided() != null && passbook.isVoided()) {
            return true;
        }
        if (passbook.getExpirationDate() != null && !passbook.getExpirationDate().isEmpty()) {
            try {
                return parseDate(passbook.getExpirationDate()).before(new Date());
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The fields of the new version, in any section, whose value differs from the old version's
     * field of the same key.
     */
    public static List<PassbookField> getUpdatedFields(Passbook oldPass, Passbook newPass) {
        Map<String, String> oldValues = new HashMap<>();
        for (PassbookField field : getAllFields(oldPass)) {
            oldValues.put(field.getKey(), String.valueOf(field.getValue()));
        }

        List<PassbookField> updatedFields = new ArrayList<>();
        for (PassbookField field : getAllFields(newPass)) {
            if (!String.valueOf(field.getValue()).equals(oldValues.get(field.getKey()))) {
                updatedFields.add(field);
            }
        }
        return updatedFields;
    }

    private static List<PassbookField> getAllFields(Passbook passbook) {
        List<PassbookField> fields = new ArrayList<>(passbook.getHeaderFields());
        fields.addAll(passbook.getPrimaryFields());
        fields.addAll(passbook.getSecondaryFields());
        fields.addAll(passbook.getAuxiliaryFields());
        fields.addAll(passbook.getBackFields());
        return fields;
    }

    /**
     * A colour as passes write it, rgb(r, g, b), as an opaque colour int.
     */
    public static int getPassbookColor(String color) {
        Matcher matcher = RGB_COLOR.matcher(color.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unknown pass color: " + color);
        }
        return Color.rgb(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
    }
}
