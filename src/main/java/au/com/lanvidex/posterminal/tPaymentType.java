/*
 * Lists payment methods: fromInt maps 0 to 4 onto the constants in declaration order and returns
 * null for any other number, and toStr gives each one's display label.
 */
package au.com.lanvidex.posterminal;

enum tPaymentType {TCASH,
    TNFC,
    TCARD,
    PREPAYED_UBER,
    PREPAYED_KINSELAS;

   public static tPaymentType fromInt(int x) {
        switch(x) {
            case 0:
                return TCASH;
            case 1:    return TNFC;
            case 2:    return TCARD;
            case 3:    return PREPAYED_UBER;
            case 4:    return PREPAYED_KINSELAS;
        }
        return null;
    }

   public String toStr()
   {
       String res = "";
       if (this == TCARD) res = "Card";
       if (this == TNFC) res = "NFC Tag";
       if (this == TCASH) res = "Cash";
       if (this == PREPAYED_UBER) res = "Uber eat";
       if (this == PREPAYED_KINSELAS) res = "Kinselas";
       return res;
   }

}
