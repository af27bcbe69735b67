/*
 * Prints each received broadcast as one line: the action, then every extra as key=value, so the
 * output shows what arrived.
 */
package re.notifica.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import re.notifica.passbook.Passbook;

/**
 * Prints each broadcast of the library with its extras.
 */
public class ExampleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // Keys lose the shared extra prefix, so re.notifica.intent.extra.X prints as X=,
                // and a Passbook value prints as its serial number.
                line.append(' ').append(key.replace("re.notifica.intent.extra.", "")).append('=')
                        .append(value instanceof Passbook ? ((Passbook) value).getSerialNumber() : value);
            }
        }
        System.out.println(line);
    }
}
