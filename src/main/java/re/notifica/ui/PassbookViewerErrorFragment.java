/*
 * Shows a fixed error layout in place of a pass; it takes no arguments and keeps no state, so
 * newInstance only wraps the constructor.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import re.notifica.R;

/**
 * Says that the pass could not be shown.
 */
public class PassbookViewerErrorFragment extends Fragment {

    public static PassbookViewerErrorFragment newInstance() {
        return new PassbookViewerErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.notificare_passbook_viewer_error_fragment, container, false);
    }
}
