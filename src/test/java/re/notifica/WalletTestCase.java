/*
 * Base class for the wallet tests. Before each test it routes AsyncTask work to a paused executor,
 * starts a push API server with one template per pass style, launches the library against that
 * server and settles the startup requests. Helpers build pass JSON, fetch or add passes through
 * the manager, and find recorded broadcasts. Result captures a callback's outcome so tests can
 * assert on it.
 */
package re.notifica;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pushapi.PushApiServer;
import re.notifica.example.ExampleReceiver;
import re.notifica.passbook.Passbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the library against a fresh stand-in push API server. Requests wait until settle()
 * runs them and their callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WalletTestCase {

    protected static final String PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    protected Application app;
    protected PushApiServer server;
    protected NotificarePassbookManager manager;
    private final PausedExecutorService requests = new PausedExecutorService();

    @Before
    public void launch() throws IOException {
        // This must happen before launch so the library's requests queue here instead of running
        // on their own; only settle() runs them.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        app = RuntimeEnvironment.getApplication();
        server = new PushApiServer("key", "secret", PROXIMITY_UUID);
        // Each style that tests pass to serve() needs a template registered here.
        for (String style : new String[]{"boarding", "coupon", "ticket", "generic", "card"}) {
            server.putTemplate(style, style);
        }
        Notificare.shared().launch(app, server.getUrl(), "key", "secret", ExampleReceiver.class);
        manager = Notificare.shared().getPassbookManager();
        settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    protected void settle() {
        // Idles the main looper, then runs queued requests; their callbacks can queue more
        // requests, so the loop repeats until a round runs none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (requests.runAll() > 0);
    }

    protected static String date(double hoursFromNow) {
        // Hours are turned into milliseconds and truncated to a long, so 1.5 gives 5400000 ms
        // ahead and -1 gives one hour ago.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(System.currentTimeMillis() + (long) (hoursFromNow * 3600000)));
    }

    /**
     * data is inserted as raw JSON, not quoted, so it must already be a JSON object literal.
     */
    protected static String passJson(String serial, String style, String date, String data) {
        return "{\"serial\": \"" + serial + "\", \"passbook\": \"" + style + "\", \"date\": \"" + date + "\", \"data\": " + data + "}";
    }

    /** Puts a pass on the server and fetches it through the manager. */
    protected Passbook serve(String serial, String style, String date, String data) {
        server.putPass(serial, passJson(serial, style, date, data));
        Result<Passbook> fetched = new Result<>();
        manager.fetchPassbook(serial, fetched);
        settle();
        return fetched.value;
    }

    protected Passbook addToWallet(String style, String data) {
        // Each added pass gets a random serial and the same fixed date, so a test that needs a
        // newer version serves one with a later date.
        Passbook pass = serve(UUID.randomUUID().toString(), style, "2026-01-01T10:00:00Z", data);
        Result<Boolean> added = new Result<>();
        manager.addPass(pass, added);
        settle();
        assertTrue(added.value);
        return pass;
    }

    protected Intent lastBroadcast(String action) {
        return lastBroadcast(action, null);
    }

    /** The last broadcast of the action, about the pass when one is given. */
    protected Intent lastBroadcast(String action, Passbook pass) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The scan starts from the newest broadcast, so the most recent match wins; with no match
        // the method returns null.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())
                    && (pass == null || pass.equals(broadcasts.get(i).getParcelableExtra("re.notifica.intent.extra.Passbook")))) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps only the last value or error delivered; a field left null means that callback never
     * ran.
     */
    protected static class Result<T> implements NotificareCallback<T> {
        public T value;
        public NotificareError error;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onError(NotificareError error) {
            this.error = error;
        }
    }
}
