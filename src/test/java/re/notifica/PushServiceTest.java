/*
 * Starts the push service with one raw message and checks the broadcast it sends on: known keys
 * are renamed to prefixed extras and converted to their types, transport keys are dropped, and an
 * unknown key passes through unchanged.
 */
package re.notifica;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import re.notifica.push.gcm.PushService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushServiceTest extends WalletTestCase {

    @Test
    public void rebroadcastsMessageWithRenamedExtras() {
        // "TRUE" becomes boolean true and "500" the int 500; "soon" cannot be read as a number,
        // and the test expects that extra to be absent rather than zero.
        Intent message = new Intent().putExtra("from", "123").putExtra("alert", "Hello").putExtra("system", "TRUE")
                .putExtra("lights_on", "500").putExtra("lights_off", "soon").putExtra("google.sent_time", "1").putExtra("custom", "x");
        Robolectric.buildService(PushService.class, message).create().startCommand(0, 1);

        Intent received = lastBroadcast("re.notifica.intent.action.NotificationReceived");
        assertEquals("Hello", received.getStringExtra("re.notifica.intent.extra.Alert"));
        assertTrue(received.getBooleanExtra("re.notifica.intent.extra.System", false));
        assertEquals(500, received.getIntExtra("re.notifica.intent.extra.LightsOn", 0));
        assertFalse(received.hasExtra("re.notifica.intent.extra.LightsOff"));
        assertFalse(received.hasExtra("google.sent_time"));
        assertFalse(received.hasExtra("from"));
        assertEquals("x", received.getStringExtra("custom"));
    }
}
