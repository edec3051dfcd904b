/*
 * Splits a barcode on commas into key:value pairs and keeps id, secr and eid. For example,
 * "id:12,secr:abc,eid:3" gives 12, abc and 3. Any other key is ignored, and an absent key leaves
 * its field at the default.
 */
package au.com.lanvidex.posterminal;

import java.util.Objects;

class TPaperTicket {
    int Ticket_id;
    String Secret;
    int EventID;

    public TPaperTicket(String barcode) {
        String[] ss = barcode.split(",");
        String[] keyValue;
        for (String s : ss) {
            keyValue = s.split(":");
            if (Objects.equals(keyValue[0], "id"))
                Ticket_id = Integer.parseInt(keyValue[1]);
            if (Objects.equals(keyValue[0], "secr"))
                Secret = keyValue[1];
            if (Objects.equals(keyValue[0], "eid"))
                EventID = Integer.parseInt(keyValue[1]);
        }
    }
}
