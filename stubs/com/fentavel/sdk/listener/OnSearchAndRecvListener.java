// Stand-in for the card-terminal SDK's listener of a card search that also reads the card.
package com.fentavel.sdk.listener;

public interface OnSearchAndRecvListener {
}
