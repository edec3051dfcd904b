// Stand-in for the USB smart-card reader library's reader error.
package com.acs.smartcard;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
