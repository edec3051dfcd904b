/*
 * Drives the till's built-in hardware through the com.fentavel.sdk drivers: the customer LCD, the
 * cash drawer, the receipt printer and the QR scanner. The three static entry points create one
 * shared instance on first use, but only when POSApplication.AmIZCSTill is set; otherwise they do
 * nothing. The constructor runs initSdk before asking DriverManager for the scanner and printer
 * drivers.
 */
package au.com.lanvidex.posterminal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.HQrsanner;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextFont;
import com.fentavel.sdk.print.PrnTextStyle;

public class ZCSTill {
    private DriverManager mDriverManager = DriverManager.getInstance();
    private Sys mSys = null;
    private HQrsanner mhqscanner = null;
    Printer mPrinter;

    /**
     * Stays null while POSApplication.AmIZCSTill is false; once created it is kept even if that
     * flag changes later.
     */
    private static ZCSTill till = null;
    public static void display_text(String text){
        if(till == null &&   POSApplication.AmIZCSTill) till = new ZCSTill();
        if(till != null)  till.print_text(text);
    }
    public static void open_cash_box(){
        if(till == null && POSApplication.AmIZCSTill) till = new ZCSTill();
        if(till != null) till.openCashBox();
    }
    public static void printReceipt(final  StringBuilder sb,final String footerText ){
        if(till == null && POSApplication.AmIZCSTill) till = new ZCSTill();
        if(till != null) till.print_receipt(sb,footerText);
    }

    public ZCSTill(){
        mSys = mDriverManager.getBaseSysDevice();
        initSdk();
        mhqscanner = DriverManager.getInstance().getHQrsannerDriver();
        mPrinter = mDriverManager.getPrinter();
    }
    /**
     * If the first sdkInit returns a non-zero status, the device is powered on, given one second,
     * and initialised again; the second status is not checked.
     */
    private void initSdk() {
        int status = mSys.sdkInit();
        if (status != 0) {
            mSys.sysPowerOn();
            try {
                Thread.sleep(1000);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            mSys.sdkInit();
        }
    }
    /**
     * Renders bold, centred, 14 px black text onto a 128x56 white bitmap for the LCD, one row per
     * newline-separated piece.
     */
    private Bitmap textAsBitmap(String text) {

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14f);
        textPaint.setUnderlineText(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                textPaint.setTextScaleX(1);


        Bitmap b =  Bitmap.createBitmap(128,56, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // The translation puts the first baseline at y 25 and the centre at x 65 in bitmap
        // coordinates. Each later line moves down by descent minus ascent; if that is 17,
        // baselines fall at 25 and 42, and a third at 59 lies below the bitmap and is clipped.
        canvas.translate(1, 20);
        canvas.drawColor(Color.WHITE);

        int x = canvas.getWidth() / 2;
        int y = 5;
        String[] strs = text.split("\n");
        for(String s: strs) {
            canvas.drawText(s, x, y, textPaint);
            y += (textPaint.descent() - textPaint.ascent());
        }
        return b;
    }
    public void print_text(String text){
         Bitmap bmp = textAsBitmap(text);
        mSys.showBitmapOnLcd(bmp,true);
    }

    /**
     * Sends control value 1 to the scanner, then power value 0 and, 10 ms later, power value 1.
     */
    public void  start_scanner(){
        mhqscanner.QRScanerCtrl((byte)0x01);
        mhqscanner.QRScanerPowerCtrl((byte)0x00);
        SystemClock.sleep(10);
        mhqscanner.QRScanerPowerCtrl((byte)0x01);
     }
    private void openCashBox() {
        mPrinter.openBox();
    }
    private void print_receipt(final StringBuilder sb,final String footerText) {
            // -1403: printer reports no paper
            if (mPrinter.getPrinterStatus() != -1403) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                            PrnStrFormat format = new PrnStrFormat();
                            format.setTextSize(30);
                            format.setAli(Layout.Alignment.ALIGN_CENTER);
                            format.setStyle(PrnTextStyle.BOLD);
                            format.setFont(PrnTextFont.DEFAULT);
                            // Lines at indices 0 to 2 print at size 30, bold and centred; from the
                            // fourth line on, the shared format switches to size 25, normal and
                            // left aligned. Example: "Shop\nAddress\nDate\nItem 1\nTotal" prints
                            // the first three lines large and the last two small.
                            String strings[] = sb.toString().split("\n");
                            int i = 0;
                            for (String s : strings) {
                                if(i == 3) {
                                    format.setTextSize(25);
                                    format.setStyle(PrnTextStyle.NORMAL);
                                    format.setAli(Layout.Alignment.ALIGN_NORMAL);
                                }
                                mPrinter.setPrintAppendString(s, format);
                                i++;
                            }
                        // The format is reset because the loop left it in the body style. The
                        // footer is two blank lines, the website from UserData with a newline,
                        // footerText, and three blank lines, followed by the back feed and print
                        // start.
                        format.setTextSize(30);
                        format.setAli(Layout.Alignment.ALIGN_CENTER);
                        format.setStyle(PrnTextStyle.BOLD);
                        mPrinter.setPrintAppendString("",format);
                            mPrinter.setPrintAppendString("", format);
                        mPrinter.setPrintAppendString(UserData.getInstance().WebSite+'\n',format);
                        mPrinter.setPrintAppendString(footerText,format);
                            mPrinter.setPrintAppendString("", format);
                            mPrinter.setPrintAppendString("", format);
                            mPrinter.setPrintAppendString("", format);
                            mPrinter.labelPrintBackFeed();
                            mPrinter.setPrintStart();
                        }

                };
                // Runs on the calling thread with no new thread started, so the caller waits while
                // the lines are queued.
                r.run();
            }
    }
}
