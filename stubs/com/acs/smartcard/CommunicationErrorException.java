// Stand-in for the USB smart-card reader library's error for a broken link to the reader.
package com.acs.smartcard;

public class CommunicationErrorException extends ReaderException {
    public CommunicationErrorException(String message) {
        super(message);
    }
}
