package re.notifica.model;

/**
 * A beacon of the app's region, seen by the beacon client. Major and minor are 16-bit values.
 */
public class NotificareBeacon {

    private short major;
    private short minor;

    public NotificareBeacon(int major, int minor) {
        this.major = (short) major;
        this.minor = (short) minor;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotificareBeacon && ((NotificareBeacon) o).major == major && ((NotificareBeacon) o).minor == minor;
    }

    @Override
    public int hashCode() {
        return major * 65536 + minor;
    }
}
