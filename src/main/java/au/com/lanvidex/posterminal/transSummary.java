/*
 * Holds cash, card and NFC payment totals, each starting at zero.
 */
package au.com.lanvidex.posterminal;

class transSummary {
    public transSummary() {
        TotalByCash =0;
        TotalByCard =0;
        TotalByNFC = 0;
    }
    public double TotalByCash;
    public double TotalByCard;
    public double TotalByNFC;
}
