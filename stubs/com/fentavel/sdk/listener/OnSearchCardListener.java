// Stand-in for the card-terminal SDK's listener of a card search.
package com.fentavel.sdk.listener;

public interface OnSearchCardListener {
}
