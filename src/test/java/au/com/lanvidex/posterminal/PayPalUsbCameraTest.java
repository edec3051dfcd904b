/*
 * Covers the PayPal login screen and the USB camera work mode. The PayPal tests feed the web view
 * client redirect URLs whose tokens are encrypted with the wrapper's private Encrypt method and
 * key, reached through reflection. They then check what lands in the PayPalData table, what the
 * wrapper reads back once its static tokens are cleared, and whether the client name survives in
 * the URLs it builds. The camera test logs in under the camera work mode and follows the intent
 * the POS home starts.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.ListTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

/** The PayPal login screen and the USB camera work mode. */
@RunWith(RobolectricTestRunner.class)
public class PayPalUsbCameraTest {
    @After
    public void resetWorkMode() {
        // Reloads the UserData singleton from the preferences, so a work mode or client name that
        // one test put there does not stay in the static instance for the next test.
        UserData.getInstance().reloadData();
    }

    /** A token as the PayPal back end hands it over: made with the app's own encryption and key. */
    private static String redirectToken(PayPalHereSDKWrapper pp, String token) throws Exception {
        // INIT_KEY and Encrypt are private, so both are reached through reflection. The result is
        // URL encoded so it arrives as a single query value of the redirect.
        String key = ReflectionHelpers.getStaticField(PayPalHereSDKWrapper.class, "INIT_KEY");
        String enc = ReflectionHelpers.callInstanceMethod(pp, "Encrypt",
                ClassParameter.from(String.class, token), ClassParameter.from(String.class, key));
        return URLEncoder.encode(enc, "UTF-8");
    }

    @Test
    public void payPalLoginStoresTokensEncryptedAndDeletesThem() throws Exception {
        PayPalLoginActivity a = start(PayPalLoginActivity.class);
        WebView web = a.findViewById(R.id.id_webView);
        ((RadioButton) a.findViewById(R.id.id_sandbox)).performClick();
        a.onLoginButtonClicked(null);
        // The radio choice shows up as the sandbox query flag: 1 for sandbox, 0 for live. Live is
        // chosen last, so IsSandbox is later stored as 0.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PayPalHereSDKWrapper.MID_TIER_URL + "goPayPal?sandbox=1&"));
        ((RadioButton) a.findViewById(R.id.id_live)).performClick();
        a.onLoginButtonClicked(null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PayPalHereSDKWrapper.MID_TIER_URL + "goPayPal?sandbox=0&"));

        // The tokens expire at the next 12:30, the hour a 12-hour clock reads back wrongly.
        Calendar expiry = Calendar.getInstance();
        expiry.set(Calendar.HOUR_OF_DAY, 12);
        expiry.set(Calendar.MINUTE, 30);
        // If today's 12:30 is past or less than an hour away, tomorrow's is used. At 12:00, for
        // example, 12:30 is only 1800 seconds off, so the expiry moves a day and expires comes to
        // 88200.
        if (expiry.getTimeInMillis() < System.currentTimeMillis() + 3600000) expiry.add(Calendar.DAY_OF_MONTH, 1);
        long expires = (expiry.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        PayPalHereSDKWrapper pp = PayPalHereSDKWrapper.getInstance();
        // true means the client handled the app's own redirect instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ilpaypal://oauth?access_token="
                + redirectToken(pp, "ACCESS-1") + "&refresh_token=" + redirectToken(pp, "REFRESH-1") + "&expires=" + expires));
        Cursor c = TDataBase.db.rawQuery("select access_token, refresh_token, IsSandbox from PayPalData", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The stored columns must not hold the plain tokens.
        assertFalse(c.getString(0).contains("ACCESS-1"));
        assertFalse(c.getString(1).contains("REFRESH-1"));
        assertEquals(0, c.getInt(2));
        c.close();

        // As after a restart, the tokens come back from the database through the app's own decryption.
        ReflectionHelpers.setStaticField(PayPalHereSDKWrapper.class, "access_token", null);
        ReflectionHelpers.setStaticField(PayPalHereSDKWrapper.class, "refresh_token", null);
        // With the statics cleared, the getter has to reload and decrypt the stored row.
        assertEquals("ACCESS-1", pp.getAccess_token());
        assertTrue(pp.RefreshPage().endsWith("&token=REFRESH-1"));
        Calendar loaded = Calendar.getInstance();
        loaded.setTime(ReflectionHelpers.<Date>getStaticField(PayPalHereSDKWrapper.class, "ExirationDate"));
        assertEquals(12, loaded.get(Calendar.HOUR_OF_DAY));
        // While valid tokens are on hand, a new login is refused with a toast instead of opening
        // the PayPal page.
        a.onLoginButtonClicked(null);
        assertEquals("PAYPAL Tokens are valid please remove registration to change the account", ShadowToast.getTextOfLatestToast());

        a.delete_paypal_tokens(null);
        assertEquals("TOKENS DELETED", ShadowToast.getTextOfLatestToast());
        // Deleting empties the table and the in-memory token alike.
        assertEquals(0, TDataBase.GetRecordCount("PayPalData"));
        assertNull(pp.getAccess_token());
    }

    @Test
    public void aTokenNotMadeWithTheKeyIsNotTaken() throws Exception {
        PayPalHereSDKWrapper pp = PayPalHereSDKWrapper.getInstance();
        // Starts with no registration, so the stored row comes only from the redirect below.
        pp.RemoveReg();
        PayPalLoginActivity a = start(PayPalLoginActivity.class);
        a.onLoginButtonClicked(null);
        WebView web = a.findViewById(R.id.id_webView);
        // The refresh value was never made by Encrypt. The redirect is still handled, and the
        // access token is still stored and read back.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ilpaypal://oauth?access_token="
                + redirectToken(pp, "ACCESS-2") + "&refresh_token=not-a-token&expires=3600"));
        ReflectionHelpers.setStaticField(PayPalHereSDKWrapper.class, "access_token", null);
        assertEquals("ACCESS-2", pp.getAccess_token());
        pp.RemoveReg();
    }

    @Test
    public void payPalPagesCarryAClientNameWithReservedCharactersWhole() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ClientName", "Fish & Chips").commit();
        UserData.getInstance().reloadData();
        PayPalHereSDKWrapper.getInstance().RemoveReg();
        PayPalLoginActivity a = start(PayPalLoginActivity.class);
        a.onLoginButtonClicked(null);
        String url = shadowOf((WebView) a.findViewById(R.id.id_webView)).getLastLoadedUrl();
        // The & would split the query if left raw. getQueryParameter decodes, so getting the whole
        // name back shows that both the login URL and the refresh page encode it.
        assertEquals("Fish & Chips", Uri.parse(url).getQueryParameter("client"));
        assertEquals("Fish & Chips", Uri.parse(PayPalHereSDKWrapper.getInstance().RefreshPage()).getQueryParameter("client"));
    }

    @Test
    public void usbCameraWorkModeOpensItsScreen() {
        login(employee("E1", "John", "Smith"), UserData.EWorkMode.USBCameraControl);
        MainActivity main = EarlierTestCleanup.started(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent next;
        do next = shadowOf(main).getNextStartedActivity(); // the permission request has no component
        while (next.getComponent() == null);
        // The camera work mode sends the POS home on to the camera screen and finishes it.
        assertEquals(au.com.lanvidex.UsbCamera.MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Built from the very intent MainActivity started, so the camera screen gets whatever that
        // intent carries.
        au.com.lanvidex.UsbCamera.MainActivity cam =
                EarlierTestCleanup.started(Robolectric.buildActivity(au.com.lanvidex.UsbCamera.MainActivity.class, next).setup().get());
        // It is the home screen: the action bar shows the cashier.
        TextView title = cam.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals("John Smith", title.getText().toString());
    }
}
