// Stand-in for the card-terminal SDK's card search task: it readies the readers for the requested card types.
package com.fentavel.sdk.card;

import com.fentavel.sdk.listener.OnSearchCardListener;

class a implements Runnable {
    private final CardReaderManager manager;
    private final CardReaderTypeEnum cardReaderType;

    a(CardReaderManager manager, CardReaderTypeEnum cardReaderType, int timeout, OnSearchCardListener listener, byte user) {
        this.manager = manager;
        this.cardReaderType = cardReaderType;
    }

    @Override
    public void run() {
        manager.magCard = manager.getMAGCard();
        manager.icCard = manager.getICCard();
        manager.rfCard = manager.getRFCard();
        manager.applyCardReaderType(cardReaderType);
    }
}
