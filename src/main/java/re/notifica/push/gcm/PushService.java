/*
 * Receives downstream GCM messages, rewrites their payload into the library's intent-extra format,
 * and broadcasts the result to the application's intent receiver with the NotificationReceived
 * action. Known keys are renamed and given typed values. Two transport keys are dropped. Any other
 * key is passed through under its own name as a string. The target context and receiver class are
 * read from Notificare.shared() each time a message arrives.
 */
package re.notifica.push.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import re.notifica.Notificare;
import re.notifica.util.Log;

public class PushService extends GcmListenerService {

    private static final String TAG = PushService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "onMessage: " + data.toString());

        Bundle bundle = new Bundle();

        // Parse the bundle to the format which our library understands.
        for (String key : data.keySet()) {
            switch (key) {
                case "system":
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so
                    // "TRUE" becomes true, while "1", "yes" or a missing value become false.
                    bundle.putBoolean("re.notifica.intent.extra.System", Boolean.parseBoolean(data.getString("system")));
                    break;
                case "systemType":
                    bundle.putString("re.notifica.intent.extra.SystemType", data.getString("systemType"));
                    break;
                case "alert":
                    bundle.putString("re.notifica.intent.extra.Alert", data.getString("alert"));
                    break;
                case "alert_title":
                    bundle.putString("re.notifica.intent.extra.AlertTitle", data.getString("alert_title"));
                    break;
                case "alert_subtitle":
                    bundle.putString("re.notifica.intent.extra.AlertSubtitle", data.getString("alert_subtitle"));
                    break;
                case "id":
                    bundle.putString("re.notifica.intent.extra.NotificationId", data.getString("id"));
                    break;
                case "inbox_item_id":
                    bundle.putString("re.notifica.intent.extra.InboxItemId", data.getString("inbox_item_id"));
                    break;
                case "sound":
                    bundle.putString("re.notifica.intent.extra.Sound", data.getString("sound"));
                    break;
                case "lights_color":
                    bundle.putString("re.notifica.intent.extra.LightsColor", data.getString("lights_color"));
                    break;
                case "lights_on":
                    try {
                        // An unparsable value such as "500ms", or a missing one, makes parseInt
                        // throw NumberFormatException; it is swallowed, so the extra is simply
                        // absent and the rest of the message is still delivered.
                        bundle.putInt("re.notifica.intent.extra.LightsOn", Integer.parseInt(data.getString("lights_on")));
                    } catch (NumberFormatException ignored) {}
                    break;
                case "lights_off":
                    try {
                        bundle.putInt("re.notifica.intent.extra.LightsOff", Integer.parseInt(data.getString("lights_off")));
                    } catch (NumberFormatException ignored) {}
                    break;
                case "action_category":
                    bundle.putString("re.notifica.intent.extra.ActionCategory", data.getString("action_category"));
                    break;
                // Skip these fields.
                case "google.sent_time":
                case "android.support.content.wakelockid":
                    break;
                default:
                    // Unknown keys are forwarded unchanged; Bundle.getString returns null for a
                    // value that is not a String, so such a value arrives as null.
                    bundle.putString(key, data.getString(key));
                    break;
            }
        }

        // Forward to the application specific intent receiver.
        Intent i = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        // The intent names the receiver class explicitly, so the broadcast is delivered to that
        // component.
        i.setAction("re.notifica.intent.action.NotificationReceived");
        i.putExtras(bundle);
        sendBroadcast(i);
    }

}
