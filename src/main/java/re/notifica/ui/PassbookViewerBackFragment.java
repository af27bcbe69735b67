/*
 * Shows the back side of a pass: its back fields in a list, a last-updated line, and the pass
 * background colour. The pass is passed in through newInstance and survives recreation through the
 * saved-instance bundle, under the same extra key the parent uses. Failures are reported to the
 * parent fragment through PassbookCallback. The inner adapter draws each field with its alignment
 * and the pass's label and foreground colours.
 */
package re.notifica.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.passbook.PassbookField;
import re.notifica.passbook.PassbookUtils;

public class PassbookViewerBackFragment extends Fragment {

    private Passbook pass;
    private boolean isInWallet = false;

    /**
     * The pass is stored on a plain field, not in the fragment arguments, so after the system
     * recreates the fragment it is available only from the saved state.
     */
    public static PassbookViewerBackFragment newInstance(Passbook pass) {
        PassbookViewerBackFragment fragment = new PassbookViewerBackFragment();
        fragment.pass = pass;
        fragment.isInWallet = Notificare.shared().getPassbookManager().isInWallet(pass);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A recreated fragment is built with the default constructor and loses the field set in
        // newInstance, so the pass is read back from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            Passbook savedPass = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (savedPass != null) {
                this.pass = savedPass;
            }
        }

        View rootView = inflater.inflate(R.layout.notificare_passbook_viewer_back_fragment, container, false);

        ListView listView = rootView.findViewById(R.id.listView);
        TextView updatedTextView = rootView.findViewById(R.id.updatedTextView);

        PassbookCallback passbookCallback;

        try {
            // The parent fragment serves as the callback; a parent that does not implement
            // PassbookCallback fails here with a message naming it.
            passbookCallback = (PassbookCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement PassbookCallback");
        }

        BackFieldsAdapter adapter = new BackFieldsAdapter(getActivity());
        listView.setAdapter(adapter);

        if (pass == null) {
            // With no pass, the error is reported and the list stays empty.
            passbookCallback.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
        } else {
            // Any exception while filling the view, for example from colour parsing, is routed to
            // the parent's onError instead of crashing the view creation.
            try {
                if (pass.getBackgroundColor() != null) {
                    rootView.setBackgroundColor(PassbookUtils.getPassbookColor(pass.getBackgroundColor()));
                }

                // Show a last updated message.
                if (pass.getLastUpdated() != null) {
                    // SHORT style gives a compact date and time in the default locale.
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    updatedTextView.setText(getResources().getString(R.string.notificare_passbook_last_updated, dateFormat.format(pass.getLastUpdated())));
                } else {
                    updatedTextView.setText(R.string.notificare_passbook_never_updated);
                }

                if (pass.getBackFields() != null && !pass.getBackFields().isEmpty()) {
                    // Turning off notify-on-change avoids one list refresh per add; the single
                    // notifyDataSetChanged afterwards refreshes once and also turns automatic
                    // notification back on.
                    adapter.setNotifyOnChange(false);
                    for (PassbookField field : pass.getBackFields()) {
                        adapter.add(field);
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                passbookCallback.onError(e);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so onCreateView can restore the pass after recreation.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps its own reference to the list handed to ArrayAdapter, so add() on the adapter also
     * appends to items, which getView reads by position.
     */
    class BackFieldsAdapter extends ArrayAdapter<PassbookField> {

        private List<PassbookField> items;
        private LayoutInflater inflater;

        BackFieldsAdapter(Context context) {
            this(context, new ArrayList<PassbookField>());
        }

        BackFieldsAdapter(Context context, List<PassbookField> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
            items = objects;
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty, so a ListView empty view is never shown, even when the
            // pass has no back fields.
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            PassbookField field = items.get(position);

            // A new row is inflated on every call and convertView is not reused, so each row
            // starts from the layout's default gravity, colours and text.
            convertView = inflater.inflate(R.layout.notificare_passbook_field_back, parent, false);
            convertView.setClickable(false);

            // The alignment chain below changes gravity only for left, center and right; any other
            // alignment keeps the layout's own gravity.
            TextView labelView = convertView.findViewById(R.id.labelView);
            TextView valueView = convertView.findViewById(R.id.valueView);

            // Set the text alignment.
            if (field.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentLeft) {
                labelView.setGravity(Gravity.START);
                valueView.setGravity(Gravity.START);
            } else if (field.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentCenter) {
                labelView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (field.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentRight) {
                labelView.setGravity(Gravity.END);
                valueView.setGravity(Gravity.END);
            }

            // Render the text at position.
            labelView.setText(field.getLabel());

            // Keeps the label's current font family and only adds bold.
            Typeface currentTypeface = labelView.getTypeface();
            labelView.setTypeface(currentTypeface, Typeface.BOLD);

            // Colours are applied only when the pass defines them; otherwise the layout colours
            // remain.
            if (pass.getLabelColor() != null) {
                labelView.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
            }

            // Set the field value; attributed values are not rendered.
            if (field.getAttributedValue() == null) {
                // When an attributed value exists, the value view keeps the layout's default text,
                // because the row was freshly inflated.
                valueView.setText(field.getFormattedValue());
            }

            // Set the styles.
            if (pass.getForegroundColor() != null) {
                valueView.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
            }

            return convertView;
        }

    }
}
