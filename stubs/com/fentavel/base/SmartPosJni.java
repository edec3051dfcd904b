// Stand-in for the card-terminal SDK's native bridge: the ID-card reads succeed and leave the buffers as given.
package com.fentavel.base;

public class SmartPosJni {
    public int sdkGetThailandIDInfo(byte enFlag, byte[] name, byte[] idNumber, byte[] date, byte[] sex) {
        return 0;
    }

    public int sdkGetThailandIDInfoWithPhoto(byte nation, byte[] nameZh, byte[] nameEn, byte[] docID, byte[] birth, byte[] sex) {
        return 0;
    }
}
