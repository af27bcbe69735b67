/*
 * Runs the example application itself, without pausing background work, so await() polls in real
 * time. It idles the main looper every 10 ms until a condition holds or 10 seconds pass. The
 * single test fetches and adds a pass, puts a newer version on the server, launches the library a
 * second time and waits for the stored copy to change. It then feeds a location and a beacon and
 * reads the relevance text of the newest broadcast.
 */
package re.notifica.example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareBeacon;
import re.notifica.passbook.Passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app: the library starts, keeps a pass, starts again from its database,
 * refreshes the pass from the server, and follows a location update and an entered beacon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the callbacks and the await() conditions: the fetch callback sets it and the add
     * callback clears it.
     */
    private final Passbook[] pass = new Passbook[1];

    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each wait, and the assertion fails once 10000 ms have
        // gone by without it holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String lastRelevanceText() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Reads the newest broadcast of any action, so it must be called right after the event
        // expected to send relevance text.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra("re.notifica.intent.extra.RelevanceText");
    }

    private NotificareCallback<Passbook> keep() {
        return new NotificareCallback<Passbook>() {
            @Override
            public void onSuccess(Passbook result) {
                pass[0] = result;
            }

            @Override
            public void onError(NotificareError error) {
                // An error fails the test from inside the callback instead of leaving await() to
                // time out.
                throw new AssertionError(error);
            }
        };
    }

    @Test
    public void startsFromStoredPassesAndFollowsTheDevice() throws Exception {
        final Notificare notificare = Notificare.shared();
        // The example application launches the library itself; the test waits for the beacon
        // client to exist before using the manager.
        await(() -> notificare.getBeaconClient() != null);
        notificare.getPassbookManager().fetchPassbook(ExampleApplication.SERIAL, keep());
        await(() -> pass[0] != null);
        notificare.getPassbookManager().addPass(pass[0], new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Clearing the slot is how the next await() learns that the add finished.
                pass[0] = null;
            }

            @Override
            public void onError(NotificareError error) {
                throw new AssertionError(error);
            }
        });
        await(() -> pass[0] == null);

        // A new version on the server, then the app starts again with location permission.
        ExampleApplication.server.putPass(ExampleApplication.SERIAL, ExampleApplication.PASS.replace("LIS", "OPO").replace("2026-01-01", "2026-02-01"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        notificare.launch(app, ExampleApplication.server.getUrl(), "example-key", "example-secret", ExampleReceiver.class);
        // The stored pass is readable straight after launch, from the database, before any refresh
        // request has finished.
        assertEquals(Passbook.PassbookType.BOARDING_PASS, notificare.getPassbookManager().getPass(ExampleApplication.SERIAL).getPassbookType());
        await(() -> "OPO".equals(notificare.getPassbookManager().getPass(ExampleApplication.SERIAL).getPrimaryFields().get(0).getFormattedValue()));

        Location gate = new Location(LocationManager.GPS_PROVIDER);
        gate.setLatitude(38.7813);
        gate.setLongitude(-9.1359);
        // The simulated fix reaches the library's location handling, and the newest broadcast
        // should carry the relevance text of the pass's location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gate);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gate 12 is near", lastRelevanceText());

        // Entering the example beacon should produce that beacon's own relevance text instead of
        // the location's.
        notificare.getBeaconClient().enterBeacon(new NotificareBeacon(1, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome on board", lastRelevanceText());
    }
}
