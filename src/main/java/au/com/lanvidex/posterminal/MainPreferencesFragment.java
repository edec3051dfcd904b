/*
 * Main settings screen: shows event and device info, shows or hides the exchange login fields, and
 * starts server downloads from three buttons. Each button swaps all three buttons for a loading
 * row, runs its fetches on a new thread, and then posts back to the main thread to restore the
 * buttons. A shared preferences listener refreshes the labels on any setting change until the
 * fragment is destroyed.
 */
package au.com.lanvidex.posterminal;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.ref.WeakReference;

public class MainPreferencesFragment extends PreferenceFragment {
    /**
     * The same default store that the listener is registered with and that refreshUI reads.
     */
    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
    Preference pLoadPictsBtn;
    Preference pUpdateTicketsBtn;
    Preference pGetConfigBtn;
    Preference AddInfo;
    Preference login_1c;
    Preference server_1c_addr;
    Preference pwd_1c;
    LoadingPreference ploading_preference;
    Preference sn;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; any key
     * change redraws the labels.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    refreshUI();
                }
    };

    /**
     * Needs AddInfo, server_1c_addr and login_1c assigned, which onCreate does before its first
     * call. With no preloaded balance and an empty event name, the info row is removed. Otherwise,
     * an event id other than -1 gives a title such as "Event: Fair (#7)", and a balance above zero
     * adds a summary. Anything else shows the warning title.
     */
    private void refreshUI() {
        PreferenceScreen screen=getPreferenceScreen();
        if (UserData.getInstance().PreloadedBalance == 0 && UserData.getInstance().CurrentEventName.equals(""))
            screen.removePreference(AddInfo);
        else if (UserData.getInstance().CurrentEventID != -1) {
            AddInfo.setTitle("Event: "+UserData.getInstance().CurrentEventName+" (#"+String.valueOf(UserData.getInstance().CurrentEventID)+")");
            if (UserData.getInstance().PreloadedBalance>0)
                AddInfo.setSummary("Preloaded balance: "+tMisc.FmtMoney(UserData.getInstance().PreloadedBalance));
        } else
            AddInfo.setTitle("Event: NO EVENT LINKED, PLEASE CHECK SERVER CONFIGURATION");
        // Shows "n/a" for an unset address but an empty summary for an unset login.
        server_1c_addr.setSummary(prefs.getString("server_1c_addr","n/a"));
        login_1c.setSummary(prefs.getString("1c_addr_login",""));
    }

    PreferenceCategory pServerUpdatesCategory;
    /**
     * Called from the worker threads, so the view changes are posted to the main looper. It undoes
     * RemoveButtons and then redraws the labels.
     */
    void ShowButtons(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pServerUpdatesCategory.addPreference(pUpdateTicketsBtn);
                pServerUpdatesCategory.addPreference(pGetConfigBtn);
                pServerUpdatesCategory.addPreference(pLoadPictsBtn);
                pServerUpdatesCategory.removePreference(ploading_preference);
                refreshUI();
            }
        });
    }

    /**
     * Runs on the main thread inside a click handler. Hiding every button means no second job can
     * start until ShowButtons runs.
     */
    void RemoveButtons(){
        pServerUpdatesCategory.addPreference(ploading_preference);
        pServerUpdatesCategory.removePreference(pUpdateTicketsBtn);
        pServerUpdatesCategory.removePreference(pGetConfigBtn);
        pServerUpdatesCategory.removePreference(pLoadPictsBtn);
    }

    /**
     * The three preferences are held in fields so they can be added back after removal.
     */
    private void set_options_1c_visible(Boolean visible){
        PreferenceCategory category_1c=(PreferenceCategory) findPreference("category_1c");
        if (visible) {
            category_1c.addPreference(server_1c_addr);
            category_1c.addPreference(login_1c);
            category_1c.addPreference(pwd_1c);
        } else {
            category_1c.removePreference(server_1c_addr);
            category_1c.removePreference(login_1c);
            category_1c.removePreference(pwd_1c);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        pUpdateTicketsBtn=findPreference("update_tickets_btn");
        pGetConfigBtn=findPreference("get_config_btn");
        pLoadPictsBtn=findPreference("load_product_picts_btn");
        login_1c=findPreference("1c_addr_login");
        server_1c_addr=findPreference("server_1c_addr");
        pwd_1c=findPreference("1c_password");
        prefs.registerOnSharedPreferenceChangeListener(listener);
        Boolean use_1c=PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance()).getBoolean("use_1c",false);
        // Initial visibility follows the stored switch, which defaults to off.
        set_options_1c_visible(use_1c);
        CheckBoxPreference use_1c_pref=(CheckBoxPreference)findPreference("use_1c");
        use_1c_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                MainPreferencesFragment.this.set_options_1c_visible((Boolean) newValue);
                // Returning true lets the new checkbox value be saved, which also fires the shared
                // listener.
                return true;
            }
        });
        pServerUpdatesCategory=(PreferenceCategory) findPreference("server_updates");
        // Created once and attached to the category only while a job runs.
        ploading_preference=new LoadingPreference(getActivity());
        sn=findPreference("SNLabel");
        AddInfo=findPreference("add_info_label");
        refreshUI();
        try {
            // If the version lookup throws, the serial summary is skipped too, because both lines
            // share the try block.
            sn.setTitle("App ver: "+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            sn.setSummary("Device SN: "+ tMisc.DeviceSN());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fetches run in order: config, items, then employees, each on the worker thread after the
        // local tables are cleared.
        pGetConfigBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainPreferencesFragment.this.RemoveButtons();
                Thread t=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The weak reference means this server client does not keep the fragment
                        // alive.
                        TSrvComm srv = TSrvComm.getPrefInstance(new WeakReference<>(MainPreferencesFragment.this));
                        srv.GetConfig();
                        srv.GetItems();
                        srv.GetEmployees();
                        MainPreferencesFragment.this.ShowButtons();
                    }
                });
                // Runs on the calling thread before start(), so the fetches write into cleared tables.
                TDataBase.ClearTables();
                t.start();
                return true;
            }

        });

        // Downloads ticket data only and leaves the local tables as they are.
        pUpdateTicketsBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainPreferencesFragment.this.RemoveButtons();

                Thread t=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TSrvComm srv = TSrvComm.getPrefInstance(new WeakReference<>(MainPreferencesFragment.this));
                        srv.GetTicketsData();
                        MainPreferencesFragment.this.ShowButtons();
                    }
                });
                t.start();
                return true;
            }

        });

        // Downloads item pictures only, with the same hide, run and restore sequence.
        pLoadPictsBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainPreferencesFragment.this.RemoveButtons();

                Thread t=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TSrvComm srv = TSrvComm.getPrefInstance(new WeakReference<>(MainPreferencesFragment.this));
                        srv.getItemPictures();
                        MainPreferencesFragment.this.ShowButtons();
                    }
                });
                t.start();
                return true;
            }

        });
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base teardown so no refresh reaches a destroyed screen.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }
}
