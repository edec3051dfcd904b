/*
 * Declares a class with a private bitmap and a tag string, and no methods.
 */
package au.com.lanvidex.posterminal;

import android.graphics.Bitmap;

public class PictureHandler {
    private Bitmap bitmap;
    private String TAGID;


}
