package au.com.lanvidex.UsbCamera;

import au.com.lanvidex.posterminal.MyActivity;

/**
 * Home screen of the USB camera work mode. It has no camera view yet: only the app's action bar
 * and menu.
 */
public class MainActivity extends MyActivity {
}
