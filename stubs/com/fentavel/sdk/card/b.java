// Stand-in for the card-terminal SDK's search-and-read task: it readies the readers as the search task does.
package com.fentavel.sdk.card;

import com.fentavel.sdk.listener.OnSearchAndRecvListener;

class b extends a {
    b(CardReaderManager manager, CardReaderTypeEnum cardReaderType, int timeout, OnSearchAndRecvListener listener, byte user) {
        super(manager, cardReaderType, timeout, null, user);
    }
}
