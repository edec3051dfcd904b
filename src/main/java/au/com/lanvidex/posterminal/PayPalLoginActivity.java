package au.com.lanvidex.posterminal;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public class PayPalLoginActivity extends MyActivity {
    private static final String LOG_TAG = PayPalLoginActivity.class.getSimpleName();

    private ProgressDialog mProgressDialog = null;
    private boolean mSoftwareUpdateRequired = false;

    private TextView status_lbl;


    private WebView webView;
    private Button connect_to_reader_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("PayPal login");


        setContentView(R.layout.activity_pay_pal_login);

        webView = (WebView) findViewById(R.id.id_webView);

        status_lbl=(TextView)findViewById(R.id.status_lbl);
        connect_to_reader_btn=(Button)findViewById(R.id.connect_reader_btn);




    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, "onConfigurationChanged");
    }


    /**
     * The mode is set before getInstance and getAccess_token, because the stored row and the URL
     * depend on it. With a token present and expired, this handler takes no action.
     */
    public void onLoginButtonClicked(View v) {
        RadioButton rb = (RadioButton) findViewById(R.id.id_sandbox);
        PayPalHereSDKWrapper.sandBox = rb.isChecked();

        PayPalHereSDKWrapper pp = PayPalHereSDKWrapper.getInstance();
        if (pp.getAccess_token() == null) {
            startWebView(pp.goPayPalUrl());
        } else {
            if (!PayPalHereSDKWrapper.getInstance().isTokensExpired()) {
                tMisc.CenteredToast("PAYPAL Tokens are valid please remove registration to change the account", tMisc.TOAST_LENGTH.LENGTH_LONG);
            }
        }
    }


    private void startWebView(String url) {
        webView.setVisibility(View.VISIBLE);
        // The WebView then loads the login flow that goPayPalUrl points to.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(LOG_TAG, "shouldOverrideURLLoading: url: " + url);
                String returnStringCheckParam = "ilpaypal://oauth";


                // Tokens and expiry are set before SaveToDB, which needs the expiry. Returning
                // true keeps the WebView from loading the custom-scheme URL; any other URL returns
                // false and loads normally.
                if (url != null && url.startsWith(returnStringCheckParam)) {
                    Uri uri = Uri.parse(url);
                    PayPalHereSDKWrapper.getInstance().set_access_token_init(uri.getQueryParameter("access_token"));
                    PayPalHereSDKWrapper.getInstance().set_refresh_token_init(uri.getQueryParameter("refresh_token"));
                    PayPalHereSDKWrapper.getInstance().set_exp_date(uri.getQueryParameter("expires"));
                    PayPalHereSDKWrapper.getInstance().SaveToDB();

                    // Logs only whether a token is present, never its value.
                    Log.d(LOG_TAG, "shouldOverrideURLLoading access_token present: " + (PayPalHereSDKWrapper.getInstance().getAccess_token() != null));

                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Does nothing until PayPalSDKInitialized is set; the toast shows only when ConnectReader
     * returns true.
     */
    public void ConnectReaderClick(View v) {
        if (PayPalHereSDKWrapper.PayPalSDKInitialized) {
            if (PayPalHereSDKWrapper.getInstance().ConnectReader(PayPalHereSDKWrapper.e_connect_method.SEARCH_AND_CONNECT))
                tMisc.CenteredToast("Connecting...", tMisc.TOAST_LENGTH.LENGTH_LONG);
        }
    }

    /**
     * Clears tokens for both sandbox and live modes.
     */
    public void delete_paypal_tokens(View v) {
        PayPalHereSDKWrapper.getInstance().RemoveReg();

        tMisc.CenteredToast("TOKENS DELETED", tMisc.TOAST_LENGTH.LENGTH_LONG);
    }
    
    public void DisconnectReaderClick(View v){
        PayPalHereSDKWrapper.getInstance().DisconnectReader();

    }
}
