// Stand-in for the card-terminal SDK's card reader selections (magnetic, IC, RF and their mixes, PSAM slots).
package com.fentavel.sdk.card;

public enum CardReaderTypeEnum {
    MAG_CARD, IC_CARD, RF_CARD, MAG_IC_CARD, MAG_RF_CARD, IC_RF_CARD, MAG_IC_RF_CARD, PSIM1, PSIM2, PSIM3
}
