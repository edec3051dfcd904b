// Stand-in for the card-terminal SDK's printer text styles.
package com.fentavel.sdk.print;

public enum PrnTextStyle {
    NORMAL, BOLD
}
