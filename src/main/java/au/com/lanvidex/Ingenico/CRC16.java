/*
 * Computes the reflected CRC-16 with polynomial 0x8408, start value 0xFFFF and a final complement,
 * checks it against the trailing bytes of a range, and turns spaced hex text into bytes.
 */
package au.com.lanvidex.Ingenico;

public class CRC16 {
    // CRC Information
    static char polynomial = 0x8408;                // X.25 uses 0x8408, MODBUS uses 0xA001
    static char[]  table = new char[256];         /* CRC lookup table */

    public static byte[] ComputeChecksum(byte[] bytes, int offset, int qty)
    {
        char crc = 0xFFFF;
        char integ;

        for (int j = offset; j < offset + qty; j++)
        {
            integ = (char)(bytes[j] & 0x00ff);
            crc ^= integ;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x0001) == 0x0001 ? (char) ((crc >> 1) ^ polynomial) : (crc >>= 1);
        }
        crc = (char)~crc;
        // Swaps the two bytes of the complemented CRC, so the returned array holds the high byte
        // first and the low byte second.
        integ = (char)((crc << 8) ^ (((crc) >> 8) & 0xFF));
        return new byte[]{ (byte)integ, (byte)(integ >> 8)};
    }

    public static boolean check_crc(byte[] data, int offset, int qty)
    {
        byte[] crc = CRC16.ComputeChecksum(data, offset, qty - 2);
        // The last two bytes of the range are the check, low byte first and high byte last.
        if (data[qty + offset - 1] == crc[0] && data[qty + offset - 2] == crc[1])
            return true;
        else
            return false;
    }

    public static byte[] StringToByteArray(String hex) {
        // After spaces are removed, each pair of hex digits becomes one byte, so an even count of
        // digits is expected.
        String str = hex.replace(" ", "");
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }
}
