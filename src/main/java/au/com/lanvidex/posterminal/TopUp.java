/*
 * Holds one local top-up record, its customer and its sync state.
 */
package au.com.lanvidex.posterminal;

class TopUp {
    int id;
    String TAGID;
    String TimeStamp;
    double Amount;
    boolean Synced;
    tPaymentType PaymentType;
    tCustomer customer;
    double balance;
    String employee_id;
}
