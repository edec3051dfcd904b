/*
 * Builds outgoing frames and unpacks incoming ones. A frame is STX, two header bytes, ASCII text,
 * ETX, then a two-byte CRC16 check stored low byte first. process_packet returns the text of a
 * received frame whose check matches.
 */
package au.com.lanvidex.Ingenico;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IngenicoProt {
    public static byte STX = 2;
    public static byte ETX = 3;
    public static byte ACK = 6;
    public static byte NACK = 21;

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();


    /**
     * Builds a 194-byte request whose fields are padded with spaces (0x20) or ASCII '0' (0x30),
     * with the amount at indices 51 to 59 and ETX at 191.
     */
    public static byte[] DoTransaction(double amount)
    {
        byte[] response = new byte[194];
        response[0] = STX;
        response[1] = 0x01;
        response[2] = (byte)0x88;
        response[3] = 0x4D;
        response[4] = 0x30; response[5] = 0x32; response[6] = 0x30;  response[7] = 0x30;
        response[8] = 0x50; response[9] = 0x30;


        for (int i = 10; i < 51; i++)
            response[i] = 0x20;

        response[51] = 0x30; response[52] = 0x30; response[53] = 0x30; response[54] = 0x30;
        response[55] = 0x30; response[56] = 0x30; response[57] = 0x30;
        response[58] = 0x30; response[59] = 0x30;


        // amount in cents as ASCII digits, right-aligned to end at index 59
        String s = String.valueOf(Math.round(amount*100));
        // For 12.5 the digits "1250" land at indices 56 to 59, and indices 51 to 55 keep their
        // preset bytes. The amount is rounded to the cent. Ten or more digits would reach index
        // 50 and below.
        byte[] amount_bytes = s.getBytes();

        for(int i = 0; i < amount_bytes.length; i++){
            response[59 - i] = amount_bytes[amount_bytes.length - i - 1];
        }

        for (int i = 60; i < 85; i++)
            response[i] = 0x30;
        response[84] = 0x31;


        for (int i = 85; i < 100; i++)
            response[i] = 0x20;

        response[100] = 0x30; response[101] = 0x30; response[102] = 0x30; response[103] = 0x30;
        response[104] = 0x31; response[105] = 0x30; response[106] = 0x30; response[107] = 0x30;
        response[108] = 0x30; response[109] = 0x30; response[110] = 0x30; response[111] = 0x30;

        response[112] = 0x30;

        response[113] = 0x4D; response[114] = 0x43; response[115] = 0x31;

        for (int i = 116; i < 191; i++)
            response[i] = 0x20;

        response[191] = ETX;

        // The check covers indices 0 to 191, ETX included, and is stored in the low-then-high
        // order that check_crc expects.
        byte[] crc = CRC16.ComputeChecksum(response,0, response.length - 2);
        response[response.length - 2] = crc[1]; response[response.length - 1] = crc[0];
        return response;
    }

    public List<String> process_packet(byte[] data, int length)
    {
        List<String> response = new ArrayList<String>();

        for (int i = 0; i < length; i++)
        {
            //first - search for start of pack;
            if (data[i] != STX || data[length - 3] != ETX)
                continue;
            if (!CRC16.check_crc(data, i, length))
            {
                // Adding length ends the loop, so each call examines at most one frame, whether or
                // not its check matches.
                i += length;
                continue;
            }

            // The text skips STX and the two header bytes and stops before ETX, so a 20-byte
            // buffer with STX at 0 gives indices 3 to 16.
            String s = new String(Arrays.copyOfRange(data, i + 3, length - 3), StandardCharsets.UTF_8);
            response.add(s);
            i += length;
        }
        return response;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        // Puts a space after every two hex digits, trailing space included, so {0x0A, 0xFF} gives
        // "0A FF ".
        String result = "";
        int space_count = 1;
        for (char a: hexChars) {
            result += a;
            if (space_count == 2) {
                result += " ";
                space_count = 0;
            }
            space_count += 1;

        }
        return result;
    }
}
