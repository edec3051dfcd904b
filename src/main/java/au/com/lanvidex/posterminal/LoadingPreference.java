/*
 * Placeholder preference row that shows a loading percentage while a server job runs.
 */
package au.com.lanvidex.posterminal;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

class LoadingPreference extends Preference {
    private TextView label;

    /**
     * Does nothing until onBindView has found the label; 40 shows "Loading.. 40%".
     */
    public void ShowProgress(int prc){
        if (label!=null)
            label.setText("Loading.. "+String.valueOf(prc)+"%");
    }

    LoadingPreference(Context context) {
        super(context);

        setLayoutResource(R.layout.preference_loading_placeholder);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Keeps the label from the latest bound view so later progress calls update what is on
        // screen.
        label=(TextView) view.findViewById(R.id.progressTitle);
    }
}
