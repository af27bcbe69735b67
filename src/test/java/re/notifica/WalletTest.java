/*
 * Exercises the wallet side of the passbook manager against the push API server. It covers
 * fetching passes and their types, opening the viewer, storing and registering added passes,
 * updating to newer versions, removing, refreshing by a last-updated mark, and recognising pass
 * notifications. Requests run only when settle() is called, so each call that reaches the server
 * is followed by settle() before its result is checked. A new NotificarePassbookManager reads back
 * what the database holds, which is how persistence is checked.
 */
package re.notifica;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.UUID;

import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.ui.PassbookViewerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends WalletTestCase {

    /**
     * The change message's %@ is replaced by the field's new value, giving the update text checked
     * in the update test.
     */
    private static final String FIELDS = "{\"primaryFields\": [{\"key\": \"gate\", \"label\": \"Gate\", \"value\": \"A1\", \"changeMessage\": \"Gate changed to %@\"}],"
            + " \"backFields\": [{\"key\": \"terms\", \"label\": \"Terms\", \"value\": \"None\"}]}";

    @Test
    public void fetchesPassWithTypeFromItsTemplate() {
        // The server style "ticket" maps to the event ticket type, and the field value is read
        // back through getFormattedValue.
        Passbook pass = serve(UUID.randomUUID().toString(), "ticket", "2026-01-01T10:00:00Z", FIELDS);
        assertEquals(Passbook.PassbookType.EVENT_TICKET, pass.getPassbookType());
        assertEquals("A1", pass.getPrimaryFields().get(0).getFormattedValue());

        Result<Passbook> unknown = new Result<>();
        // A serial the server does not hold ends in onError with no value.
        manager.fetchPassbook(UUID.randomUUID().toString(), unknown);
        settle();
        assertNull(unknown.value);
        assertNotNull(unknown.error);
    }

    @Test
    public void opensViewerFromWalletOrFetchedOrEmpty() {
        Passbook inWallet = addToWallet("generic", FIELDS);
        // A pass already in the wallet goes straight to the viewer without a request, so no
        // settle() is needed before reading the started activity.
        manager.open(inWallet.getSerialNumber());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PassbookViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(inWallet, intent.getParcelableExtra("re.notifica.intent.extra.Passbook"));

        String serial = UUID.randomUUID().toString();
        server.putPass(serial, passJson(serial, "coupon", "2026-01-01T10:00:00Z", FIELDS));
        manager.open(serial);
        settle();
        Passbook fetched = shadowOf(app).getNextStartedActivity().getParcelableExtra("re.notifica.intent.extra.Passbook");
        assertEquals(Passbook.PassbookType.COUPON, fetched.getPassbookType());

        // A serial the server does not have still opens the viewer, only without a pass.
        manager.open(UUID.randomUUID().toString());
        settle();
        assertNull(shadowOf(app).getNextStartedActivity().getParcelableExtra("re.notifica.intent.extra.Passbook"));
    }

    @Test
    public void addedPassIsStoredRegisteredAndLoadedAgain() {
        Passbook pass = addToWallet("boarding", FIELDS);
        // Adding also registers the serial for this device on the server.
        assertTrue(server.getRegistrations(Notificare.shared().getDeviceId()).contains(pass.getSerialNumber()));

        NotificarePassbookManager restarted = new NotificarePassbookManager(app);
        Passbook loaded = restarted.getPass(pass.getSerialNumber());
        assertEquals(Passbook.PassbookType.BOARDING_PASS, loaded.getPassbookType());
        // A freshly added pass has no last-update time; updatePass later sets it to the newer
        // version's date.
        assertNull(loaded.getLastUpdated());
        assertEquals("Terms", loaded.getBackFields().get(0).getLabel());
    }

    @Test
    public void updateStoresNewerVersionAndBroadcastsChangedFields() {
        Passbook pass = addToWallet("generic", FIELDS);
        // Same serial, a later date and gate B7: the update is accepted, broadcasts the change
        // text and stores the newer date as last updated.
        Passbook newer = serve(pass.getSerialNumber(), "generic", "2026-02-01T10:00:00Z", FIELDS.replace("A1", "B7"));
        Result<Boolean> updated = new Result<>();
        manager.updatePass(newer, updated);
        settle();

        assertTrue(updated.value);
        assertEquals("Gate changed to B7", lastBroadcast("re.notifica.intent.action.PassbookUpdate").getStringExtra("re.notifica.intent.extra.UpdateText"));
        Passbook loaded = new NotificarePassbookManager(app).getPass(pass.getSerialNumber());
        assertEquals("B7", loaded.getPrimaryFields().get(0).getFormattedValue());
        assertEquals(newer.getDate(), loaded.getLastUpdated());

        // An older version is not written.
        Passbook older = serve(pass.getSerialNumber(), "generic", "2026-01-15T10:00:00Z", FIELDS.replace("A1", "C3"));
        manager.updatePass(older, new Result<Boolean>());
        settle();
        assertEquals("B7", new NotificarePassbookManager(app).getPass(pass.getSerialNumber()).getPrimaryFields().get(0).getFormattedValue());
    }

    @Test
    public void removedPassIsDeletedUnregisteredAndEnded() {
        Passbook pass = addToWallet("generic", FIELDS);
        Result<Boolean> removed = new Result<>();
        manager.removePass(pass, removed);
        settle();

        assertTrue(removed.value);
        assertFalse(manager.isInWallet(pass));
        assertTrue(server.getRegistrations(Notificare.shared().getDeviceId()).isEmpty());
        assertNull(new NotificarePassbookManager(app).getPass(pass.getSerialNumber()));
        Intent ended = lastBroadcast("re.notifica.intent.action.PassbookRelevance");
        assertFalse(ended.getBooleanExtra("re.notifica.intent.extra.PassbookRelevance", true));

        Result<Boolean> again = new Result<>();
        // Removing a pass that is no longer in the wallet reports an error; the check runs without
        // settle(), so the error is delivered during the call itself.
        manager.removePass(pass, again);
        assertNotNull(again.error);
    }

    @Test
    public void refreshUpdatesChangedPassesSinceLastMark() {
        Passbook pass = addToWallet("generic", FIELDS);
        manager.refresh();
        settle();
        // The first refresh stores a mark of when passes last changed; later refreshes ask only
        // for changes since that mark and move it forward when a pass comes back.
        String mark = Notificare.shared().loadPassesLastUpdated();
        assertNotNull(mark);

        server.putPass(pass.getSerialNumber(), passJson(pass.getSerialNumber(), "generic", "2026-03-01T10:00:00Z", FIELDS.replace("A1", "D4")));
        manager.refresh();
        settle();
        assertEquals("D4", manager.getPass(pass.getSerialNumber()).getPrimaryFields().get(0).getFormattedValue());
        assertFalse(mark.equals(Notificare.shared().loadPassesLastUpdated()));

        // Nothing changed since: the empty answer keeps the mark.
        mark = Notificare.shared().loadPassesLastUpdated();
        manager.refresh();
        settle();
        assertEquals(mark, Notificare.shared().loadPassesLastUpdated());
    }

    @Test
    public void recognisesPassNotifications() throws Exception {
        String url = server.getUrl() + "/pass/pkpass/" + UUID.randomUUID();
        // Only a pass notification whose content URL is this server's pass path followed by the
        // serial counts. An extra character after the serial, another notification type or another
        // host does not.
        assertTrue(NotificarePassbookManager.isNotificarePassbook(notification(NotificareNotification.TYPE_PASSBOOK, url)));
        assertFalse(NotificarePassbookManager.isNotificarePassbook(notification(NotificareNotification.TYPE_PASSBOOK, url + "0")));
        assertFalse(NotificarePassbookManager.isNotificarePassbook(notification("re.notifica.notification.Alert", url)));
        assertFalse(NotificarePassbookManager.isNotificarePassbook(notification(NotificareNotification.TYPE_PASSBOOK, "http://example.com/pass/pkpass/" + UUID.randomUUID())));
    }

    /**
     * Builds a notification with a type and one PKPass content item that carries the URL.
     */
    private static NotificareNotification notification(String type, String url) throws Exception {
        return new NotificareNotification(new JSONObject().put("type", type)
                .put("content", new org.json.JSONArray().put(new JSONObject().put("type", "re.notifica.content.PKPass").put("data", url))));
    }
}
