package re.notifica.example;

import android.app.Application;
import android.content.IntentFilter;

import java.io.IOException;

import pushapi.PushApiServer;
import re.notifica.Notificare;

/**
 * An app that starts the library against the stand-in push API server, which holds one boarding
 * pass, and hands the library's broadcasts to ExampleReceiver.
 */
public class ExampleApplication extends Application {

    public static final String PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    public static final String SERIAL = "8a4b4c4e-2f1d-4e35-9c6a-1f2e3d4c5b6a";

    public static final String PASS = "{\"serial\": \"" + SERIAL + "\", \"passbook\": \"boarding-template\", \"date\": \"2026-01-01T10:00:00Z\","
            + " \"data\": {\"locations\": [{\"latitude\": 38.7813, \"longitude\": -9.1359, \"relevantText\": \"Gate 12 is near\"}],"
            + " \"beacons\": [{\"proximityUUID\": \"" + PROXIMITY_UUID + "\", \"major\": 1, \"relevantText\": \"Welcome on board\"}],"
            + " \"primaryFields\": [{\"key\": \"from\", \"label\": \"From\", \"value\": \"LIS\"}]}}";

    public static PushApiServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            server = new PushApiServer("example-key", "example-secret", PROXIMITY_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.putTemplate("boarding-template", "boarding");
        server.putPass(SERIAL, PASS);

        // The receiver that a real app declares in its manifest; registered here for the test host.
        IntentFilter filter = new IntentFilter("re.notifica.intent.action.PassbookRelevance");
        filter.addAction("re.notifica.intent.action.PassbookUpdate");
        filter.addAction("re.notifica.intent.action.NotificationReceived");
        registerReceiver(new ExampleReceiver(), filter);

        Notificare.shared().launch(this, server.getUrl(), "example-key", "example-secret", ExampleReceiver.class);
    }
}
