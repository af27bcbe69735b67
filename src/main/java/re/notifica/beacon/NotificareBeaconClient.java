package re.notifica.beacon;

import java.util.HashSet;
import java.util.Set;

import re.notifica.Notificare;
import re.notifica.model.NotificareBeacon;

/**
 * Keeps the beacons of the app's region that the device is in. A ranging of the Bluetooth radio
 * reports each beacon it enters and leaves here; that radio is not part of this library.
 */
public class NotificareBeaconClient {

    private Set<NotificareBeacon> enteredBeacons = new HashSet<>();

    public Set<NotificareBeacon> getEnteredBeacons() {
        return enteredBeacons;
    }

    public void enterBeacon(NotificareBeacon beacon) {
        enteredBeacons.add(beacon);
        Notificare.shared().getPassbookManager().updateRelevantPasses(beacon);
    }

    public void exitBeacon(NotificareBeacon beacon) {
        enteredBeacons.remove(beacon);
    }
}
