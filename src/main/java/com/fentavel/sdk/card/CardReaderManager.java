/*
 * Lazily created singleton that keeps one SmartPosJni handle for card access. Card getters and the
 * Thailand ID calls pass that handle straight through, while both search methods queue a task on
 * the executor from DriverManager and return at once. applyCardReaderType maps a
 * CardReaderTypeEnum onto calls on the mag, IC and RF reader fields, and closeCard calls their
 * close or power-down methods.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.concurrent.ExecutorService;

public class CardReaderManager {

    /**
     * Both search methods submit their tasks here, so a caller never waits for a search to finish.
     */
    private final ExecutorService executor = DriverManager.getInstance().getSingleThreadExecutor();

    private static CardReaderManager instance;
    /**
     * Static and set only when the singleton is first built; the argument of any later getInstance
     * call is ignored.
     */
    private static SmartPosJni posJni;
    MagCard magCard;
    ICCard icCard;
    RfCard rfCard;
    boolean searchEnabled = true;

    private CardReaderManager() {
    }

    /**
     * b, c and d on icCard are each called with false first, so afterwards at most one of them has
     * been called with true, by the matching PSIM case. The PSIM cases and default pass false to
     * all three a calls; for example, MAG_RF_CARD gives magCard.a(true), icCard.a(false) and
     * rfCard.a(true).
     */
    final void applyCardReaderType(CardReaderTypeEnum cardReaderType) {
        boolean isUseMag = false;
        boolean isUseIC = false;
        boolean isUseRF = false;
        icCard.b(false);
        icCard.c(false);
        icCard.d(false);
        switch (cardReaderType) {
            case PSIM1:
                icCard.b(true);
                break;
            case PSIM2:
                icCard.c(true);
                break;
            case PSIM3:
                icCard.d(true);
                break;
            case MAG_CARD:
                isUseMag = true;
                break;
            case RF_CARD:
                isUseRF = true;
                break;
            case IC_CARD:
                isUseIC = true;
                break;
            case MAG_IC_CARD:
                isUseMag = true;
                isUseIC = true;
                break;
            case MAG_RF_CARD:
                isUseMag = true;
                isUseRF = true;
                break;
            case IC_RF_CARD:
                isUseIC = true;
                isUseRF = true;
                break;
            case MAG_IC_RF_CARD:
                isUseMag = true;
                isUseIC = true;
                isUseRF = true;
                break;
            default:
                break;
        }
        magCard.a(isUseMag);
        icCard.a(isUseIC);
        rfCard.a(isUseRF);
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building one.
     */
    public static CardReaderManager getInstance(SmartPosJni posJni) {
        if (instance == null) {
            synchronized (CardReaderManager.class) {
                if (instance == null) {
                    CardReaderManager.posJni = posJni;
                    instance = new CardReaderManager();
                }
            }
        }
        return instance;
    }


    /**
     * 取消寻卡
     */
    public void cancelSearchCard() {
        searchEnabled = false;
    }

    /**
     * SAM slots 1 to 3 are handled only on an SPI connection, while the magnetic, RF and user-card
     * IC steps run on any connection, each skipped when its field is null.
     */
    public void closeCard() {
        if (Sys.getConnectType() == ConnectTypeEnum.SPI) {
            if (icCard != null) {
                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM1);
                LogUtils.debug("关闭sam1卡");
                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM2);
                LogUtils.debug("关闭sam2卡");
                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM3);
                LogUtils.debug("关闭sam3卡");
            }
        }
        if (magCard != null) {
            magCard.magCardClose();
            LogUtils.debug("关闭磁卡");
        }
        if (rfCard != null) {
            rfCard.rfCardPowerDown();
            LogUtils.debug("关闭非接卡");
        }

        if (icCard != null) {
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_USERCARD);
            LogUtils.debug("关闭ic卡");
        }

    }


    /**
     * Each getter hands the shared posJni to the card class's static a and returns the result,
     * without touching the magCard, icCard or rfCard fields.
     */
    public ICCard getICCard() {
        return ICCard.a(posJni);
    }

    public IDCard getIDCard() {
        return IDCard.a(posJni);
    }

    public MagCard getMAGCard() {
        return MagCard.a(posJni);
    }

    public RfCard getRFCard() {
        return RfCard.a(posJni);
    }

    public SLE4428Card getSLE4428Card() {
        return SLE4428Card.a(posJni);
    }

    public SLE4442Card getSLE4442Card() {
        return SLE4442Card.a(posJni);
    }

    public int getThailandIDInfo(byte enFlag, byte[] name, byte[] idNumber, byte[] date, byte[] sex) {
        return posJni.sdkGetThailandIDInfo(enFlag, name, idNumber, date, sex);
    }

    public int getThailandIDInfoWithPhoto(byte nation, byte[] nameZh, byte[] nameEn, byte[] docID, byte[] birth, byte[] sex) {
        return posJni.sdkGetThailandIDInfoWithPhoto(nation, nameZh, nameEn, docID, birth, sex);
    }

    /**
     * Passes (byte) 11 as user, as the short searchCardAndRecv overload also does.
     */
    public void searchCard(CardReaderTypeEnum cardReaderType, int timeout, OnSearchCardListener onSearchCardListener) {
        searchCard(cardReaderType, timeout, (byte) 11, onSearchCardListener);
    }

    /**
     * The task receives this manager together with the type, timeout, listener and user, and runs
     * later on the executor.
     */
    public void searchCard(final CardReaderTypeEnum cardReaderType, final int timeout, final byte user, final OnSearchCardListener onSearchCardListener) {
        executor.execute(new a(this, cardReaderType, timeout, onSearchCardListener, user));
    }

    public void searchCardAndRecv(CardReaderTypeEnum cardReaderType, int timeout, OnSearchAndRecvListener onSearchAndRecvListener) {
        searchCardAndRecv(cardReaderType, timeout, (byte) 11, onSearchAndRecvListener);
    }

    public void searchCardAndRecv(final CardReaderTypeEnum cardReaderType, final int timeout, final byte user, final OnSearchAndRecvListener onSearchAndRecvListener) {
        executor.execute(new b(this, cardReaderType, timeout, onSearchAndRecvListener, user));
    }

}
