package au.com.lanvidex.posterminal;

import android.os.Bundle;

/**
 * Settings screen, opened after the PIN. It shows MainPreferencesFragment as its whole content.
 */
public class preferences_activity extends MyActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Settings");
        // Only on first creation: after a restart the fragment manager restores the fragment.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainPreferencesFragment()).commit();
    }
}
