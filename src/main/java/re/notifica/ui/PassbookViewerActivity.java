package re.notifica.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The screen that shows a pass, given as an extra or as a pass URL in the intent's data.
 */
public class PassbookViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // As the primary navigation fragment, Back pops its back view before closing the screen.
            PassbookViewerFragment fragment = new PassbookViewerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .setPrimaryNavigationFragment(fragment)
                    .commit();
        }
    }
}
