package au.com.lanvidex.posterminal;

enum TCommResult {  //TODO All messages should be translated...
    OK, //ok was received from server
    FailedReadCustomerData, //sync problem, failed to read customer data
    notEnoughBalance, //balance is insufficient to proceed
    Negativebalance, //balance has gone <0.
    WriteFailure, //failed to write payment.
    ReadFailure, //Sync error: failed reading data.
    FailedToConnect, //error establishing comms with controller
    CRCFailed,
    WrongTag
}
