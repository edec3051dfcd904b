/*
 * Opens a screen that only runs the base creation step; it sets no layout, title or data.
 */
package au.com.lanvidex.posterminal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EventsLogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
