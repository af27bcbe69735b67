/*
 * Hosts the pass viewer. It decides which pass to show, swaps front, back and error child
 * fragments inside R.id.frame_container, and runs the add-to-wallet and remove-from-wallet menu
 * actions. The pass is taken from saved state first; otherwise the activity intent supplies either
 * a serial, which is fetched through the passbook manager, or a parcelable pass. Children call
 * back through PassbookCallback: a back-view request pushes the back fragment onto the child back
 * stack, and a front-view request pops it. onError swaps in the error fragment and hides the
 * wallet items. The visibility of those menu items depends on errorThrown, on the pass, and on
 * whether the pass is already in the wallet.
 */
package re.notifica.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.security.InvalidParameterException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.util.Log;

public class PassbookViewerFragment extends Fragment implements PassbookCallback {

    private static final String TAG = PassbookViewerFragment.class.getSimpleName();

    private Passbook pass;
    /**
     * Set only when the intent yields a serial and no pass is known; onCreateView then fetches the
     * pass by it.
     */
    private String serial;
    /**
     * Once onError sets it, it stays true for this instance and keeps both wallet items hidden.
     */
    private boolean errorThrown = false;
    /**
     * Assigned in onPrepareOptionsMenu and read by showHideWalletItems.
     */
    private MenuItem addToWalletItem;
    private MenuItem removeFromWalletItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            Passbook savedPass = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (savedPass != null) {
                this.pass = savedPass;
            }
        }

        getActivity().setTitle(Notificare.shared().getApplicationName());

        // The viewer is locked to portrait orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getActivity().getIntent();

        // Resolution order: restored pass, then a serial from parsePassbookIntent, then the
        // parcelable extra. When a serial is found, the parcelable extra is not read.
        if (this.pass == null && intent != null) {
            String intentSerial = Notificare.shared().parsePassbookIntent(intent);
            if (intentSerial != null) {
                this.serial = intentSerial;
            } else {
                this.pass = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
            }
        }

        if (pass != null) {
            Log.i(TAG, String.format("pass was dated %s, last updated %s", pass.getDate(), pass.getLastUpdated()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.notificare_passbook_viewer_fragment, container, false);
        // No pass and no serial is an error. A serial means fetching first. Otherwise the front
        // view is shown at once, unless recreation restored the child view.
        if (this.pass == null) {
            if (this.serial == null) {
                // With nothing to show, the error path replaces the container with the error
                // fragment.
                this.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
            } else {
                // The fetch is asynchronous, so the front fragment is added only when it succeeds.
                Notificare.shared().getPassbookManager().fetchPassbook(this.serial, new NotificareCallback<Passbook>() {
                    @Override
                    public void onSuccess(Passbook result) {
                        // Stored so saving state, the menu and the back view all use the fetched
                        // pass.
                        pass = result;
                        getChildFragmentManager().beginTransaction()
                                .add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(result))
                                .commit();

                        // Menu visibility is recomputed now that a pass is known.
                        showHideWalletItems();

                        // We need to use the activity's action bar if we want to set the home button enabled.
                        ActionBar actionBar = ((AppCompatActivity) PassbookViewerFragment.this.getActivity()).getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }
                    }

                    @Override
                    public void onError(NotificareError e) {
                        // Fetch failures take the same error path as rendering failures.
                        PassbookViewerFragment.this.onError(e);
                    }
                });
            }
        } else {
            // On recreation, the child fragment manager restores the front or back child itself;
            // adding another front fragment would place a second one in the container.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(pass))
                        .commit();
            }

            // We need to use the activity's action bar if we want to set the home button enabled.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notificare_menu_passbook_viewer_fragment, menu);
    }

    private void showHideWalletItems() {
        boolean alreadyInWallet = Notificare.shared().getPassbookManager().isInWallet(pass);

        // Hide the action icons if any error has been thrown or there is no pass.
        if (errorThrown || pass == null) {
            addToWalletItem.setVisible(false);
            removeFromWalletItem.setVisible(false);
        } else {
            // Exactly one of the two items is visible: add when the pass is not yet in the wallet,
            // remove when it is.
            addToWalletItem.setVisible(!alreadyInWallet);
            removeFromWalletItem.setVisible(alreadyInWallet);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        addToWalletItem = menu.findItem(R.id.action_add_to_wallet);
        // mutate() gives this icon its own drawable state, so the filter does not tint other uses
        // of the same resource. LightingColorFilter multiplies each colour channel by 0 and then
        // adds 255, so a pixel (200, 30, 30) becomes (255, 255, 255): the icon turns white and
        // keeps its alpha.
        Drawable addToWalletDrawable = addToWalletItem.getIcon().mutate();
        addToWalletDrawable.setColorFilter(new LightingColorFilter(0x000000, 0xFFFFFF));
        addToWalletItem.setIcon(addToWalletDrawable);

        removeFromWalletItem = menu.findItem(R.id.action_remove_from_wallet);
        Drawable removeFromWalletDrawable = removeFromWalletItem.getIcon().mutate();
        removeFromWalletDrawable.setColorFilter(new LightingColorFilter(0x000000, 0xFFFFFF));
        removeFromWalletItem.setIcon(removeFromWalletDrawable);

        // This runs on every menu preparation, including after supportInvalidateOptionsMenu in
        // onError, so visibility follows the latest state.
        showHideWalletItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_to_wallet) {
            // On success the activity closes; on failure a dialog explains the error, and OK also
            // closes the activity.
            Notificare.shared().getPassbookManager().addPass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Leave the viewer after adding the pass to the wallet.
                    getActivity().finish();
                }

                @Override
                public void onError(NotificareError e) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(Notificare.shared().getApplicationName())
                            .setMessage(R.string.notificare_passbook_error_adding_pass)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leave the viewer abruptly on the OK button.
                                    getActivity().finish();
                                }
                            })
                            .show();
                }
            });

            return true;
        } else if (item.getItemId() == R.id.action_remove_from_wallet) {
            Notificare.shared().getPassbookManager().removePass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Leave the viewer after removing the pass from the wallet.
                    getActivity().finish();
                }

                @Override
                public void onError(NotificareError e) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(Notificare.shared().getApplicationName())
                            .setMessage(R.string.notificare_passbook_error_removing_pass)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leave the viewer abruptly on the OK button.
                                    getActivity().finish();
                                }
                            })
                            .show();
                }
            });

            return true;

        } else if (item.getItemId() == android.R.id.home) {
            // The Up button first pops the back view, which onBackViewRequested pushes as a
            // back-stack entry, and finishes the activity only when the front view is already
            // showing.
            int backStackEntries = getChildFragmentManager().getBackStackEntryCount();
            if (backStackEntries > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                getActivity().finish();
            }
            return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If the fetch has not finished, the saved pass is null, and on recreation onCreate falls
        // back to reading the intent again.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFrontViewRequested() {
        // Pops only when the back view is on the stack, so a request made while the front is shown
        // does nothing.
        int backStackEntries = getChildFragmentManager().getBackStackEntryCount();
        if (backStackEntries > 0) {
            getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackViewRequested() {
        // The first two animations play when the back view replaces the front, and the last two
        // play when it is popped. addToBackStack lets Up or a front-view request return to the
        // front.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.notificare_slide_in_left, R.anim.notificare_slide_out_left,
                        R.anim.notificare_slide_in_right, R.anim.notificare_slide_out_right)
                .addToBackStack(null)
                .replace(R.id.frame_container, PassbookViewerBackFragment.newInstance(pass))
                .commit();
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "Error rendering the pass.", e);

        // Replaces whichever child is showing; the error view is not added to the back stack.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_container, PassbookViewerErrorFragment.newInstance())
                .commit();

        this.errorThrown = true;
        // Invalidating the menu reruns onPrepareOptionsMenu, which now hides both wallet items
        // because errorThrown is set.
        getActivity().supportInvalidateOptionsMenu();
    }

}
