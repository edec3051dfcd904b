/*
 * Text preference whose summary shows the value saved under its own key in the default shared
 * preferences, or an empty string when nothing is saved there.
 */
package au.com.lanvidex.posterminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

class userNamePreference extends  EditTextPreference{

    public userNamePreference(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    public CharSequence getSummary() {
        SharedPreferences customPrefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        return customPrefs.getString(getKey(), "");
    }
}
