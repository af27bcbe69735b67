/*
 * Checks when the passbook manager broadcasts that a pass becomes relevant or stops being
 * relevant: by date, by location, by an entered beacon, and for voided or expired passes. It also
 * checks that a scheduled task triggers the date check. Each test reads the broadcasts Robolectric
 * recorded and picks the latest one about a given pass. The boolean extra tells a start (true)
 * from an end (false).
 */
package re.notifica;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.Test;

import java.time.Duration;

import re.notifica.model.NotificareBeacon;
import re.notifica.passbook.Passbook;
import re.notifica.push.gcm.TaskService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RelevanceTest extends WalletTestCase {

    private static final String ACTION = "re.notifica.intent.action.PassbookRelevance";

    private Intent last(Passbook pass) {
        return lastBroadcast(ACTION, pass);
    }

    private static boolean started(Intent broadcast) {
        return broadcast.getBooleanExtra("re.notifica.intent.extra.PassbookRelevance", false);
    }

    private static Location at(double latitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(0);
        return location;
    }

    private int broadcasts() {
        return shadowOf(app).getBroadcastIntents().size();
    }

    @Test
    public void dateInWindowStartsOnceUntilNotificationDeleted() {
        Passbook pass = addToWallet("generic", "{\"relevantDate\": \"" + date(1) + "\"}");
        assertTrue(started(last(pass)));
        assertTrue(last(pass).getStringExtra("re.notifica.intent.extra.RelevanceText").startsWith("Your pass is relevant at "));

        // A second update with nothing changed must send nothing, because a started pass is not
        // announced again. Once its notification is deleted, the next update starts it once more,
        // adding exactly one broadcast.
        int count = broadcasts();
        manager.updateRelevantPasses();
        assertEquals(count, broadcasts());

        manager.onNotificationDeleted(pass);
        manager.updateRelevantPasses();
        assertEquals(count + 1, broadcasts());
        assertTrue(started(last(pass)));

        // Three hours ahead lies outside the window that one hour ahead falls in, so this pass
        // gets an end broadcast rather than a start.
        Passbook later = addToWallet("generic", "{\"relevantDate\": \"" + date(3) + "\"}");
        assertFalse(started(last(later)));
    }

    @Test
    public void locationWithinRadiusAndMaxDistanceStarts() {
        Passbook coupon = addToWallet("coupon", "{\"maxDistance\": 50, \"locations\": [{\"latitude\": 0, \"longitude\": 0, \"relevantText\": \"Shop ahead\"}]}");
        // With maxDistance 50, a latitude of 0.00063 degrees is about 70 m from the pass location
        // and stays inactive. A latitude of 0.00027 degrees is about 30 m and starts the coupon.
        manager.updateRelevantPasses(at(0.00063));
        assertFalse(started(last(coupon)));
        manager.updateRelevantPasses(at(0.00027));
        assertTrue(started(last(coupon)));
        assertEquals("Shop ahead", last(coupon).getStringExtra("re.notifica.intent.extra.RelevanceText"));

        Passbook boarding = addToWallet("boarding", "{\"locations\": [{\"latitude\": 1, \"longitude\": 0}]}");
        // 0.0045 degrees of latitude is about 500 m; the boarding pass sets no maxDistance and
        // still starts there.
        manager.updateRelevantPasses(at(1.0045));
        assertTrue(started(last(boarding)));
        assertEquals("Your pass is relevant now", last(boarding).getStringExtra("re.notifica.intent.extra.RelevanceText"));
    }

    @Test
    public void enteredBeaconOfPassStartsAndOthersEnd() {
        Passbook pass = addToWallet("generic", "{\"beacons\": [{\"proximityUUID\": \"" + PROXIMITY_UUID + "\", \"major\": 40000, \"relevantText\": \"Welcome\"}]}");
        // Major 40001 differs from the pass's 40000, so nothing starts; the pass names no minor,
        // so minor 7 matches.
        Notificare.shared().getBeaconClient().enterBeacon(new NotificareBeacon(40001, 1));
        assertFalse(started(last(pass)));
        Notificare.shared().getBeaconClient().enterBeacon(new NotificareBeacon(40000, 7));
        assertTrue(started(last(pass)));
        assertEquals("Welcome", last(pass).getStringExtra("re.notifica.intent.extra.RelevanceText"));
        Notificare.shared().getBeaconClient().exitBeacon(new NotificareBeacon(40000, 7));
        manager.updateRelevantPasses();
        assertFalse(started(last(pass)));

        // A beacon of another region never matches.
        Passbook other = addToWallet("generic", "{\"beacons\": [{\"proximityUUID\": \"00000000-0000-0000-0000-000000000000\", \"major\": 40000}]}");
        assertFalse(started(last(other)));
    }

    @Test
    public void voidedOrExpiredPassIsNotActive() {
        addToWallet("generic", "{\"voided\": true}");
        addToWallet("generic", "{\"expirationDate\": \"" + date(-1) + "\"}");
        manager.updateRelevantPasses();
        assertEquals(0, broadcasts());

        // At the next start both are ended.
        NotificarePassbookManager restarted = new NotificarePassbookManager(app);
        restarted.onReady();
        assertEquals(2, broadcasts());
    }

    @Test
    public void scheduledTaskAtWindowStartRunsRelevanceUpdate() throws Exception {
        // The date is two hours and three seconds ahead, so the pass starts out inactive and the
        // test expects the scheduled task to start it once those three seconds have passed.
        Passbook pass = addToWallet("generic", "{\"relevantDate\": \"" + date(2 + 3 / 3600.0) + "\"}");
        assertFalse(started(last(pass)));

        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(started(last(pass)));

        // A task whose tag the service does not know is reported as a failure.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, new TaskService().onRunTask(new TaskParams("other", null)));
    }
}
