/*
 * Static helpers for byte formats read over BLE: little-endian integer decoding by format code,
 * big-endian long decoding, hex conversion both ways, zero padding and single-bit access.
 * getIntValue and getLongValue are the entry points for numbers, and the float and sign helpers
 * are private.
 */
package com.obririo.powerinlock.bleservices;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Convert {

    /**
     * The low nibble of each code is its width in bytes, as read by getTypeLen.
     */
    public final static int FORMAT_FLOAT = 0x34;
    public final static int FORMAT_SFLOAT = 0x32;
    public final static int FORMAT_SINT16 = 0x22;
    public final static int FORMAT_SINT32 = 0x24;
    public final static int FORMAT_SINT8 = 0x21;
    public final static int FORMAT_UINT16 = 0x12;
    public final static int FORMAT_UINT32 = 0x14;
    public final static int FORMAT_UINT64 = 0x18;
    public final static int FORMAT_UINT8 = 0x11;

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Multi-byte formats are little-endian. The low nibble of the format gives the byte count, so
     * 0x12 means 2 bytes. Returns null when the bytes run out, for a UINT64 above
     * Integer.MAX_VALUE, and for formats with no case here, such as FLOAT. {0x34, 0x12} as UINT16
     * gives 0x1234 = 4660.
     */
    public static Integer getIntValue(byte[] bytes, int format, int offset) {
        Integer formatValue = null;
        if ( getTypeLen(format) + offset > bytes.length ) {
            return null;
        }

        switch (format) {
            case FORMAT_UINT8:
                formatValue = unsignedByteToInt(bytes[offset]);
                break;
            case FORMAT_UINT16:
                formatValue = unsignedBytesToInt(bytes[offset], bytes[offset+1]);
                break;
            case FORMAT_UINT32:
                formatValue = unsignedBytesToInt(bytes[offset], bytes[offset+1], bytes[offset+2], bytes[offset+3]);
                break;
            case FORMAT_UINT64:
                long uint64 = ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
                // A top bit that is set gives a negative long, so that also returns null.
                formatValue = uint64 >= 0 && uint64 <= Integer.MAX_VALUE ? (int) uint64 : null;
                break;
            case FORMAT_SINT8:
                // Signed formats decode the bytes as unsigned and then reinterpret the top bit:
                // 0xFF as SINT8 gives -1.
                formatValue = unsignedToSigned(unsignedByteToInt(bytes[offset]), 8);
                break;
            case FORMAT_SINT16:
                formatValue = unsignedToSigned(unsignedBytesToInt(bytes[offset],bytes[offset+1]), 16);
                break;
            case FORMAT_SINT32:
                formatValue = unsignedToSigned(unsignedBytesToInt(bytes[offset], bytes[offset+1], bytes[offset+2], bytes[offset+3]), 32);
                break;

        }

        return formatValue;
    }

    public static Long getLongValue(byte[] bytes) {
        return bytesToLong(bytes);
    }

    /**
     * Decodes the bytes from offset to the end with the platform default charset. An offset equal
     * to the length gives an empty string, and a larger one gives null.
     */
    public static String getStringValue(byte[] bytes, int offset) {
        if (bytes == null || offset > bytes.length) {
            return null;
        }

        byte[] value = new byte[bytes.length-offset];
        for(int i=0;i!=bytes.length-offset;i++) {
            value[i] = bytes[offset+i];
        }
        return new String(value);
    }
    private static int getTypeLen(int format) {
        return format & 0xF;
    }

    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    private static int unsignedBytesToInt(byte b1, byte b2) {
        // Little-endian: b1 is the high byte, so 0x01, 0x02 gives 0x0201 = 513.
        return (unsignedByteToInt(b1) + (unsignedByteToInt(b2) << 8));
    }


    private static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8)
                + (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24));
    }

    /**
     * Holds a 12-bit signed mantissa in b0 and the low nibble of b1, and a 4-bit signed exponent
     * in the high nibble of b1. The result is mantissa * 10^exponent: b0 = 0x72 and b1 = 0xF0 give
     * 114 * 10^-1 = 11.4.
     */
    private static float bytesToFloat(byte b0, byte b1) {
        return (float)(unsignedToSigned(unsignedByteToInt(b0)
                + ((unsignedByteToInt(b1) & 0x0F) << 8), 12)
                * Math.pow(10, unsignedToSigned(unsignedByteToInt(b1) >> 4, 4)));
    }

    /**
     * Builds a 24-bit signed mantissa from b0..b2 and uses b3, as a signed byte, as the power of
     * ten.
     */
    private static float bytesToFloat(byte b0, byte b1, byte b2, byte b3) {
        return (float)(unsignedToSigned(unsignedByteToInt(b0)
                + (unsignedByteToInt(b1) << 8)
                + (unsignedByteToInt(b2) << 16), 24)
                * Math.pow(10, b3));
    }

    /**
     * Big-endian over the first 8 bytes. Later bytes are ignored, and fewer than 8 throw
     * ArrayIndexOutOfBoundsException. {0,0,0,0,0,0,1,0} gives 256.
     */
    private static long bytesToLong(byte[] bytes) {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            result <<= 8;
            result |= (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects an even length, since an odd one reads past the end at i+1 and throws
     * StringIndexOutOfBoundsException. "0AFF" gives {0x0A, 0xFF}.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns the input array itself when it is already long enough. Otherwise the input is
     * right-aligned: {1,2} at length 4 gives {0,0,1,2}.
     */
    public static byte[] zeroPadFront(byte [] input, int desiredLength) {
        byte[] output;
        if (input.length < desiredLength) {
            output = new byte[desiredLength];
            Arrays.fill(output, (byte) 0);
            System.arraycopy(input, 0, output, desiredLength - input.length, input.length);
        }
        else {
            output = input;
        }
        return output;
    }

    /**
     * True for anything Double.parseDouble accepts, such as "NaN", "1e3" or text with surrounding
     * spaces. A null string throws NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Position 0 is the least significant bit. Because the byte is sign-extended, positions 8 to
     * 31 return its sign bit.
     */
    public static int getBit(byte input, int position)
    {
        return (input >> position) & 1;
    }

    public static byte setBit(byte input, int position)
    {
        return (byte) ((input) | (1 << position));
    }

    /**
     * Two's-complement reading of the low size bits: if bit size-1 is set, the result is
     * -(2^(size-1) - lower bits). For 12 bits, 0xFFF gives -(2048 - 2047) = -1.
     */
    private static int unsignedToSigned(int unsigned, int size) {
        if ((unsigned & (1 << size-1)) != 0) {
            unsigned = ((1 << size-1) - (unsigned & ((1 << size-1) - 1)));
            unsigned *= -1;
        }
        return unsigned;
    }

    private static int intToSignedBits(int i, int size) {
        if (i < 0) {
            i = (1 << size-1) + (i & ((1 << size-1) - 1));
        }
        return i;
    }
}
