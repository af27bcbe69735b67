/*
 * Drives the pass viewer screen in Robolectric. It covers opening a pass from an extra or from a
 * pass URL, switching between the front and back views with Up and Back, recreation, the error
 * screen, and the add and remove menu items. open() builds the activity to its resumed state and
 * then settles queued requests, so a fragment waiting on a fetch has drawn before any assertion
 * runs.
 */
package re.notifica;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import re.notifica.passbook.Passbook;
import re.notifica.ui.PassbookViewerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewerTest extends WalletTestCase {

    /**
     * The label colour rgb(0, 0, 128) becomes the opaque int 0xFF000080, and the background
     * rgb(255, 255, 240) becomes 0xFFFFFFF0, as the back-view test checks.
     */
    private static final String FIELDS = "{\"labelColor\": \"rgb(0, 0, 128)\", \"backgroundColor\": \"rgb(255, 255, 240)\","
            + " \"primaryFields\": [{\"key\": \"seat\", \"label\": \"Seat\", \"value\": \"12C\"}],"
            + " \"backFields\": [{\"key\": \"terms\", \"label\": \"Terms\", \"value\": \"No refunds\"}]}";

    private PassbookViewerActivity open(Intent intent) {
        PassbookViewerActivity activity = Robolectric.buildActivity(PassbookViewerActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private PassbookViewerActivity open(Passbook pass) {
        return open(new Intent(app, PassbookViewerActivity.class).putExtra("re.notifica.intent.extra.Passbook", pass));
    }

    /**
     * Reads the label of the first front row; with FIELDS, only the single primary seat field
     * gives a front row.
     */
    private static String frontLabel(PassbookViewerActivity activity) {
        ViewGroup fields = activity.findViewById(R.id.fieldsLayout);
        return ((TextView) fields.getChildAt(0).findViewById(R.id.labelView)).getText().toString();
    }

    private static boolean visible(PassbookViewerActivity activity, int itemId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(itemId).isVisible();
    }

    @Test
    public void showsFrontThenBackAndUpGoesBackThenCloses() {
        PassbookViewerActivity activity = open(serve(UUID.randomUUID().toString(), "generic", "2026-01-01T10:00:00Z", FIELDS));
        assertEquals("Seat", frontLabel(activity));
        // A pass that was only fetched, not added to the wallet, offers add and hides remove.
        assertTrue(visible(activity, R.id.action_add_to_wallet));
        assertFalse(visible(activity, R.id.action_remove_from_wallet));

        activity.findViewById(R.id.backButton).performClick();
        settle();
        ListView backFields = activity.findViewById(R.id.listView);
        TextView label = backFields.getAdapter().getView(0, null, backFields).findViewById(R.id.labelView);
        assertEquals("Terms", label.getText().toString());
        assertEquals(0xFF000080, label.getCurrentTextColor());
        assertEquals(0xFFFFFFF0, ((ColorDrawable) ((View) backFields.getParent()).getBackground()).getColor());
        // The back view shows this text for this pass, which has no update recorded.
        assertEquals("Never updated", ((TextView) activity.findViewById(R.id.updatedTextView)).getText().toString());

        // Up from the back view returns to the front without finishing; a second Up, from the
        // front, closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertEquals("Seat", frontLabel(activity));
        assertFalse(activity.isFinishing());

        // Back, too, returns from the back view to the front.
        activity.findViewById(R.id.backButton).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals("Seat", frontLabel(activity));
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsOneFrontViewWhenRecreated() {
        ActivityController<PassbookViewerActivity> controller = Robolectric.buildActivity(PassbookViewerActivity.class,
                new Intent(app, PassbookViewerActivity.class).putExtra("re.notifica.intent.extra.Passbook", addToWallet("generic", FIELDS))).setup();
        // Recreation must not add a second front view: the activity adds its fragment only when
        // there is no saved state, and the existing fragment is restored from that state.
        controller.recreate();
        settle();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.frame_container)).getChildCount());
    }

    @Test
    public void showsErrorWithoutPassAndHidesWalletItems() {
        // With neither an extra nor data, the error fragment is shown and both wallet items are
        // hidden, since there is no pass to act on.
        PassbookViewerActivity activity = open(new Intent(app, PassbookViewerActivity.class));
        TextView error = (TextView) ((ViewGroup) activity.findViewById(R.id.frame_container)).getChildAt(0);
        assertEquals("The pass could not be shown.", error.getText().toString());
        assertFalse(visible(activity, R.id.action_add_to_wallet));
        assertFalse(visible(activity, R.id.action_remove_from_wallet));
    }

    @Test
    public void fetchesPassOfUrlIntentFirst() {
        String serial = UUID.randomUUID().toString();
        server.putPass(serial, passJson(serial, "generic", "2026-01-01T10:00:00Z", FIELDS));
        // The URL ends in the serial the server holds; the viewer fetches the pass before it can
        // show the front, which is why open() settles requests.
        PassbookViewerActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.getUrl() + "/pass/pkpass/" + serial)));
        assertEquals("Seat", frontLabel(activity));
        assertTrue(visible(activity, R.id.action_add_to_wallet));
    }

    @Test
    public void addsFromMenuAndCloses() {
        Passbook pass = serve(UUID.randomUUID().toString(), "generic", "2026-01-01T10:00:00Z", FIELDS);
        PassbookViewerActivity activity = open(pass);
        // Adding stores the pass in the wallet and then closes the viewer.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_wallet);
        settle();
        assertTrue(manager.isInWallet(pass));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removesFromMenuAndCloses() {
        Passbook pass = addToWallet("generic", FIELDS);
        PassbookViewerActivity activity = open(pass);
        assertTrue(visible(activity, R.id.action_remove_from_wallet));
        shadowOf(activity).clickMenuItem(R.id.action_remove_from_wallet);
        settle();
        assertFalse(manager.isInWallet(pass));
        assertTrue(activity.isFinishing());
    }
}
