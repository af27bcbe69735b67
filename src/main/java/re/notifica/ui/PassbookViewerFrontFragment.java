/*
 * Builds the front view of one pass. newInstance stores the pass in a field; onCreateView restores
 * it from saved state if one is there, inflates the layout, wires the back button to the parent's
 * callback, and adds one label and value row per front field. The pass travels through
 * onSaveInstanceState rather than fragment arguments, so a recreated fragment gets it back only
 * from the saved bundle. A missing pass, and any failure while building rows, go to the parent's
 * onError instead of being thrown.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.passbook.PassbookField;
import re.notifica.passbook.PassbookUtils;

/**
 * Shows a pass's front fields, label over value, and a button to its back view. The parent
 * fragment must implement PassbookCallback, which receives any error.
 */
public class PassbookViewerFrontFragment extends Fragment {

    /**
     * Set only by newInstance or from saved state; a fragment rebuilt by the system with neither
     * stays null and reports an error.
     */
    private Passbook pass;

    public static PassbookViewerFrontFragment newInstance(Passbook pass) {
        PassbookViewerFrontFragment fragment = new PassbookViewerFrontFragment();
        fragment.pass = pass;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A saved copy replaces the field, while a null saved value leaves the field as it was.
        if (savedInstanceState != null) {
            Passbook savedPass = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (savedPass != null) {
                this.pass = savedPass;
            }
        }

        View rootView = inflater.inflate(R.layout.notificare_passbook_viewer_front_fragment, container, false);

        LinearLayout fieldsLayout = rootView.findViewById(R.id.fieldsLayout);
        Button backButton = rootView.findViewById(R.id.backButton);

        final PassbookCallback passbookCallback;

        try {
            // The parent fragment, not the activity, must implement the callback; a parent of
            // another type fails here with a message naming it.
            passbookCallback = (PassbookCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement PassbookCallback");
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passbookCallback.onBackViewRequested();
            }
        });

        // Without a pass the empty layout is still returned, so the back button stays wired while
        // the parent handles the error.
        if (pass == null) {
            passbookCallback.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
        } else {
            try {
                if (pass.getBackgroundColor() != null) {
                    rootView.setBackgroundColor(PassbookUtils.getPassbookColor(pass.getBackgroundColor()));
                }

                // Rows appear in header, primary, secondary and auxiliary order, and each group
                // keeps its own order.
                List<PassbookField> fields = new ArrayList<>(pass.getHeaderFields());
                fields.addAll(pass.getPrimaryFields());
                fields.addAll(pass.getSecondaryFields());
                fields.addAll(pass.getAuxiliaryFields());

                for (PassbookField field : fields) {
                    View fieldView = inflater.inflate(R.layout.notificare_passbook_field_back, fieldsLayout, false);
                    TextView labelView = fieldView.findViewById(R.id.labelView);
                    TextView valueView = fieldView.findViewById(R.id.valueView);

                    labelView.setText(field.getLabel());
                    valueView.setText(field.getFormattedValue());

                    // Colours are applied only when the pass sets them; otherwise the layout's own
                    // text colours stay.
                    if (pass.getLabelColor() != null) {
                        labelView.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
                    }
                    if (pass.getForegroundColor() != null) {
                        valueView.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                    }

                    fieldsLayout.addView(fieldView);
                }
            } catch (Exception e) {
                passbookCallback.onError(e);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreateView, or the pass is lost when the fragment
        // is recreated.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }
}
