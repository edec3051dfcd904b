// Stand-in for the card-terminal SDK's link type between the app processor and the card readers.
package com.fentavel.sdk;

public enum ConnectTypeEnum {
    SPI
}
