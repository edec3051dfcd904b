// Stand-in for the card-terminal SDK's printer fonts.
package com.fentavel.sdk.print;

public enum PrnTextFont {
    DEFAULT
}
