// Stand-in for the USB smart-card reader library's reader: one slot holding at most one MIFARE Ultralight C tag, placed and taken away by whoever holds the reader; answers the PN532 pass-through commands and keeps the LCD lines.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Reader {
    private static final String TAG = "Reader";
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SPECIFIC = 6;
    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;
    private static final int CARD_ABSENT = 1;
    private static final int ACS_VENDOR_ID = 0x072F;
    private static final int PAGES = 48, KEY_PAGE = 0x2C, AUTH0_PAGE = 0x2A, AUTH1_PAGE = 0x2B;
    /** PN532 status for a tag that answered NAK (or gave no valid answer). */
    private static final byte NAK = 0x02;
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final String FIRMWARE = "STAND-IN READER V1.00";

    private final UsbManager manager;
    private UsbDevice device;
    private OnStateChangeListener listener;
    /** Every tag ever placed, by UID (hex): a tag that comes back keeps its pages. */
    private final Map<String, byte[][]> tags = new HashMap<>();
    private byte[] uid;
    private byte[][] pages;
    /** Tag session: access settings taken at activation, authentication, a NAK halts the tag. */
    private boolean authenticated, halted, readProtected;
    private int auth0 = PAGES;
    private byte[] rndB, sessionKey;
    private final String[] lcd = {"", ""};

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == ACS_VENDOR_ID;
    }

    public synchronized void open(UsbDevice device) {
        if (!isSupported(device) || manager.openDevice(device) == null)
            throw new IllegalArgumentException("Cannot open " + device.getDeviceName());
        Log.i(TAG, "open " + device.getDeviceName());
        this.device = device;
    }

    public synchronized boolean isOpened() {
        return device != null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public int getNumSlots() {
        return 1;
    }

    public String getReaderName() {
        return device.getDeviceName();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Puts the tag with this 7-byte UID on the reader; a new UID is a blank tag. */
    public void placeTag(byte[] uid) {
        synchronized (this) {
            this.uid = uid.clone();
            pages = tags.computeIfAbsent(HexFormat.of().formatHex(uid), k -> blankTag(uid));
            authenticated = halted = false;
        }
        Log.i(TAG, "tag placed " + HexFormat.of().formatHex(uid));
        if (device != null && listener != null) listener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
    }

    public void removeTag() {
        synchronized (this) {
            uid = null;
            pages = null;
        }
        if (device != null && listener != null) listener.onStateChange(0, CARD_PRESENT, CARD_ABSENT);
    }

    /** The two LCD lines as last written. */
    public synchronized String[] getLcdLines() {
        return lcd.clone();
    }

    /** A factory-fresh tag: UID with its check bytes, no access protection, the chip's default key. */
    private static byte[][] blankTag(byte[] uid) {
        byte[][] p = new byte[PAGES][4];
        p[0] = new byte[]{uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2])};
        p[1] = Arrays.copyOfRange(uid, 3, 7);
        p[2][0] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        p[2][1] = 0x48;
        p[AUTH0_PAGE][0] = 0x30;
        byte[] key = "BREAKMEIFYOUCAN!".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) p[KEY_PAGE + i] = Arrays.copyOfRange(key, 4 * i, 4 * i + 4);
        return p;
    }

    /** Escape command to the reader itself: LCD lines are kept, the firmware query answered, the rest logged. */
    public synchronized int control(int slotNum, int controlCode, byte[] command, int commandLength, byte[] response, int responseLength) throws ReaderException {
        if (device == null) throw new ReaderException("Reader not opened");
        Log.i(TAG, "control " + HexFormat.of().formatHex(command, 0, commandLength));
        byte[] answer = OK;
        if (command[0] == (byte) 0xff && command[1] == 0x00 && command[2] == 0x60) {
            lcd[0] = lcd[1] = "";
        } else if (command[0] == (byte) 0xff && command[1] == 0x01 && command[2] == 0x68) {
            lcd[command[3] == 0x40 ? 1 : 0] = new String(command, 5, command[4] & 0xff, StandardCharsets.US_ASCII);
            Log.i(TAG, "LCD [" + lcd[0] + "] [" + lcd[1] + "]");
        } else if (command[0] == (byte) 0xe0 && command[3] == 0x18) {
            byte[] fw = FIRMWARE.getBytes(StandardCharsets.US_ASCII);
            answer = new byte[5 + fw.length];
            answer[0] = (byte) 0xe1;
            answer[4] = (byte) fw.length;
            System.arraycopy(fw, 0, answer, 5, fw.length);
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }

    /** Power down answers nothing; a reset activates the tag and answers its contactless ATR. */
    public synchronized byte[] power(int slotNum, int action) throws ReaderException {
        authenticated = halted = false;
        rndB = null;
        if (action == CARD_POWER_DOWN) return null;
        if (uid == null) throw new ReaderException("No card");
        activate();
        // PC/SC contactless ATR: T=0 and T=1 in TD1/TD2, historical bytes RID A000000306, standard 03, card 0003
        byte[] atr = HexFormat.of().parseHex("3b8f8001804f0ca0000003060300030000000000");
        for (int i = 1; i < atr.length - 1; i++) atr[atr.length - 1] ^= atr[i];
        return atr;
    }

    public synchronized int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        if (uid == null) throw new ReaderException("No card");
        return (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : PROTOCOL_T0;
    }

    /** Access settings (AUTH0, AUTH1) written to the tag take effect when it is next activated. */
    private void activate() {
        auth0 = pages[AUTH0_PAGE][0] & 0xff;
        readProtected = (pages[AUTH1_PAGE][0] & 1) == 0;
    }

    /** Pseudo-APDU FF 00 00 00 Lc with a PN532 command: InListPassiveTarget, InDataExchange, InCommunicateThru, InRelease. */
    public synchronized int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseLength) throws ReaderException {
        if (device == null) throw new ReaderException("Reader not opened");
        byte[] answer;
        if (commandLength > 6 && command[0] == (byte) 0xff && command[4] + 5 <= commandLength && command[5] == (byte) 0xd4) {
            byte[] pn = Arrays.copyOfRange(command, 6, 5 + command[4]);
            switch (pn[0]) {
                case 0x4a:
                    if (uid == null) {
                        answer = new byte[]{0x00};
                    } else {
                        power(slotNum, CARD_WARM_RESET);
                        answer = concat(new byte[]{0x01, 0x01, 0x00, 0x44, 0x00, (byte) uid.length}, uid);
                    }
                    break;
                case 0x40:
                    answer = tagCommand(Arrays.copyOfRange(pn, 2, pn.length));
                    break;
                case 0x42:
                    answer = tagCommand(Arrays.copyOfRange(pn, 1, pn.length));
                    break;
                case 0x44:
                    authenticated = false;
                    answer = new byte[]{0x00};
                    break;
                default:
                    answer = new byte[]{0x27}; // not acceptable in this context
            }
            answer = concat(concat(new byte[]{(byte) 0xd5, (byte) (pn[0] + 1)}, answer), OK);
        } else {
            answer = new byte[]{0x6a, (byte) 0x81};
        }
        Log.i(TAG, "transmit " + HexFormat.of().formatHex(command, 0, commandLength) + " -> " + HexFormat.of().formatHex(answer));
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }

    /** One command to the Ultralight C; answers the PN532 status followed by the tag's reply. */
    private byte[] tagCommand(byte[] cmd) {
        if (uid == null || halted) return new byte[]{0x01}; // no answer: timeout
        try {
            switch (cmd[0]) {
                case 0x30: { // READ: 4 pages, rolling over after the last readable page
                    int adr = cmd[1] & 0xff;
                    if (adr >= KEY_PAGE || (adr >= auth0 && readProtected && !authenticated)) break;
                    byte[] out = {0x00};
                    for (int i = 0; i < 4; i++) out = concat(out, pages[(adr + i) % KEY_PAGE]);
                    return out;
                }
                case (byte) 0xa2: { // WRITE one page
                    int adr = cmd[1] & 0xff;
                    if (adr < 2 || adr >= PAGES || (adr >= auth0 && !authenticated)) break;
                    for (int i = 0; i < 4; i++)
                        pages[adr][i] = adr < 4 ? (byte) (pages[adr][i] | cmd[2 + i]) : cmd[2 + i];
                    return new byte[]{0x00};
                }
                case 0x1a: // AUTHENTICATE part 1: ek(RndB)
                    sessionKey = tagKey();
                    rndB = new byte[8];
                    new SecureRandom().nextBytes(rndB);
                    return concat(new byte[]{0x00, (byte) 0xaf}, des(Cipher.ENCRYPT_MODE, rndB, new byte[8]));
                case (byte) 0xaf: { // AUTHENTICATE part 2: ek(RndA || RndB') -> ek(RndA')
                    if (rndB == null || cmd.length != 17) break;
                    byte[] enc = Arrays.copyOfRange(cmd, 1, 17);
                    byte[] plain = des(Cipher.DECRYPT_MODE, enc, des(Cipher.ENCRYPT_MODE, rndB, new byte[8]));
                    if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(rndB))) break;
                    rndB = null;
                    authenticated = true;
                    byte[] rndA = Arrays.copyOf(plain, 8);
                    return concat(new byte[]{0x00, 0x00}, des(Cipher.ENCRYPT_MODE, rotate(rndA), Arrays.copyOfRange(enc, 8, 16)));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "tag command failed", e);
        }
        rndB = null;
        authenticated = false;
        halted = true;
        return new byte[]{NAK};
    }

    /** The 16-byte 3DES key as pages 0x2C-0x2F hold it: each half's two words, each word's bytes reversed. */
    private byte[] tagKey() {
        byte[] key = new byte[16];
        int[] order = {1, 0, 3, 2};
        for (int w = 0; w < 4; w++)
            for (int i = 0; i < 4; i++) key[4 * w + i] = pages[KEY_PAGE + order[w]][3 - i];
        return key;
    }

    /** Two-key 3DES in CBC mode with the session's key. */
    private byte[] des(int mode, byte[] data, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(sessionKey, Arrays.copyOf(sessionKey, 8)), "DESede"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] rotate(byte[] b) {
        byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
        r[b.length - 1] = b[0];
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
