package com.solrator.identityGuard.mobile.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Static byte, int and hex helpers. Multi-byte values are always read and written big-endian, most
 * significant byte first.
 */
public final class GeneralUtils {

    /**
     * Tests whether all of the bytes in the given source array have value
     * matching b. If bytes are null, returns false.
     * 
     * @param bytes
     *            A source array of bytes.
     * @param b
     *            A byte to test for.
     * @return Returns true if all bytes are equal to b, otherwise false.
     */
    public static boolean bytesEqual(byte[] bytes, byte b) {
        // A null array is never "all b", so it returns false. An empty array returns true because
        // no byte differs.
        if (bytes == null) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if the two arrays of bytes are of the same length, and each
     * byte equals the corresponding byte in the other array.
     * 
     * @param bytes1 First byte array.
     * @param bytes2 Second byte array.
     * @return Returns true if non-null, the arrays have the same length, and
     * the elements of bytes1 equal the elements of bytes2, otherwise
     * false. If both arrays are null, this method also returns
     * true.
     */
    public static boolean bytesEqual(byte[] bytes1, byte[] bytes2) {
        // Two nulls compare equal and one null never does. The length check must come before the
        // loop so indexing stays in bounds.
        if ((bytes1 == null) && (bytes2 == null)) {
            return true;
        } else if (bytes1 == null) {
            return false;
        } else if (bytes2 == null) {
            return false;
        } else if (bytes1.length != bytes2.length) {
            return false;
        }
        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Given a byte array and an offset, this method reads four bytes
     * configuring them in big-Endian order into a single integer.
     * <p>
     * Example:
     * 
     * <pre>
     * compressBytesToInt({ 0x00, 0x00, 0x00, 0xff }, 0)
     * </pre>
     * 
     * Yields:
     * 
     * <pre>
     * 255
     * </pre>
     * 
     * @param bytes The source array of bytes.
     * @param offset The index of the first byte.
     * @return Returns an integer comprised of the four bytes.
     */
    public static int compressBytesToInt(byte[] bytes, int offset) {
        // Bytes are signed, so each lower byte is masked with 0xff to stop sign extension setting
        // higher bits. The top byte needs no mask because the shift by 24 pushes the extended bits
        // out. Example: {0x01, 0x02, 0x03, 0x04} gives 0x01020304 = 16909060. Indexes offset
        // through offset + 3 must all be in range.
        return (bytes[offset] << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8)
                | ((bytes[offset + 3] & 0xff) << 0);
    }

    /**
     * Converts a segment of a byte array into an array of integers in
     * big-Endian order.
     * 
     * @param bytes The array of bytes to convert.
     * @param offset The offset into bytes where the conversion should begin.
     * @param ints The array into which for the converted result should be
     * stored.
     * @param i The index of ints into which the first converted value should
     * be stored.
     * @param n Number of values to convert.
     */
    public static void compressBytesToInts(byte[] bytes,
                                           int offset,
                                           int[] ints,
                                           int i,
                                           int n) {
        // The end index is offset plus 4 bytes per value. Example: n = 2 and offset = 1 read bytes
        // 1 through 8 into ints[i] and ints[i + 1].
        for (int e = (n << 2) + offset; offset < e;) {
            ints[i++] = (bytes[offset] << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8)
                    | ((bytes[offset + 3] & 0xff) << 0);
            offset += 4;
        }
    }

    /**
     * Convert a hexadecimal string to an array of bytes. This function does not
     * require specific case being used.
     * 
     * @param hexString A source hexadecimal string.
     * @return Returns the hexString converted to an array of bytes.
     */
    public static byte[] convertHexStringToByteArray(String hexString) {
        int len = hexString.length();
        // Each byte needs two digits, so an odd length is rejected before allocating.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string must contain an even number of characters");
        }
        int byteLen = len / 2;
        byte[] bytes = new byte[byteLen];
        // Upper-casing lets lower-case a-f take the 'A'-'F' branch below.
        hexString = hexString.toUpperCase(Locale.getDefault());
        for (int i = 0; i < byteLen; i++) {
            int c = hexString.charAt(i * 2);
            // 48 is '0' and 65 is 'A', and subtracting 55 maps 'A'..'F' to 10..15. Example: "3F"
            // gives (3 << 4) + 15 = 63.
            if (c >= 48 && c <= 57) {
                c -= 48;
            } else if (c >= 65 && c <= 70) {
                c -= 55;
            }
            int x = hexString.charAt((i * 2) + 1);
            if (x >= 48 && x <= 57) {
                x -= 48;
            } else if (x >= 65 && x <= 70) {
                x -= 55;
            }
            bytes[i] = (byte) ((c << 4) + x);
        }
        return bytes;
    }

    public static String getHexString(byte b) {
        // Masking with 0x0f after the shift picks one nibble even for negative bytes. Example:
        // (byte) 0xA5 gives "A5". Output is always two upper-case characters.
        return new StringBuffer(2).append(HEX_DIGITS[(b >> 4) & 0x0f])
                .append(HEX_DIGITS[(b >> 0) & 0x0f])
                .toString();
    }

    public static String getHexString(byte[] bytes) {
        // Null in gives null out, and an empty array gives an empty string.
        if (bytes == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            buf.append(getHexString(bytes[i]));
        }
        return buf.toString();
    }

    /**
     * A null string throws NullPointerException from getBytes.
     */
    public static byte[] getUtf8Bytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should not happen since UTF-8 encoding always supported.
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    }

    /**
     * Divides byte array at startIndex simulating a C like pointer
     * split(byte[],int,byte[][]).
     * 
     * @param bytes A source array of bytes. Must not be null.
     * @param startIndex Index of where bytes is to be split. Must be in the
     * range 0 to bytes.length inclusive.
     * @param result An array, length 2, for the resulting 2 arrays, which is not
     * replaced by this method.
     * @throws IllegalArgumentException If either bytes or result is null,
     * startIndex is out of range, or result does not have length 2.
     */
    public static void split(final byte[] bytes,
                             int startIndex,
                             byte[][] result) {
        if ((bytes == null) || (startIndex < 0) || (startIndex > bytes.length) || (result == null)
                || (result.length != 2)) {
            throw new IllegalArgumentException();
        }
        // Both parts are new copies, so later changes to bytes don't reach result. Example: 5
        // bytes split at 2 give lengths 2 and 3. A startIndex of 0 or bytes.length leaves one part
        // empty.
        byte[] one = new byte[startIndex];
        byte[] other = new byte[bytes.length - startIndex];
        System.arraycopy(bytes, 0, one, 0, startIndex);
        System.arraycopy(bytes, startIndex, other, 0, bytes.length - startIndex);
        result[0] = one;
        result[1] = other;
    }

    /**
     * Given an integer, this method extracts the four bytes of int in big-endian
     * order storing each into an array starting at index <i>offset</i>.
     * <p>
     * Example:
     * 
     * <pre>
     * GeneralUtils.spreadIntToBytes(0xcafebabe, arr, 1)
     * </pre>
     * 
     * Would be equivalent to setting:
     * 
     * <pre>
     * arr[1] = 0xca, arr[2] = 0xfe, arr[3] = 0xba, arr[4] = 0xbe
     * </pre>
     * 
     * @param val An integer to position as big-endian.
     * @param buf The destination array.
     * @param offset The offset position within buf to place integer aligned based
     * on the highest position byte.
     */
    public static void spreadIntToBytes(int val, byte[] buf, int offset) {
        // The unsigned shift and byte cast keep only the wanted 8 bits per slot. buf needs indexes
        // offset through offset + 3.
        buf[offset + 0] = (byte) (val >>> 24);
        buf[offset + 1] = (byte) (val >>> 16);
        buf[offset + 2] = (byte) (val >>> 8);
        buf[offset + 3] = (byte) val;
    }

    /**
     * Converts an array of integers to bytes in big-Endian order placing each
     * integer in the destination array at offset.
     * 
     * @param ints The integer array to place.
     * @param buf The destination byte array.
     * @param offset The offset within buf in which to place the array of integers.
     */
    public static void spreadIntsToBytes(int[] ints, byte[] buf, int offset) {
        for (int i = 0; i < ints.length; i++) {
            int val = ints[i];
            // Writes 4 * ints.length bytes from offset, each value laid out as in
            // spreadIntToBytes.
            buf[offset + 0] = (byte) (val >>> 24);
            buf[offset + 1] = (byte) (val >>> 16);
            buf[offset + 2] = (byte) (val >>> 8);
            buf[offset + 3] = (byte) val;
            offset += 4;
        }
    }

    /**
     * Sets each element the specified byte array to zero.
     * 
     * @param bytes A source array of bytes. If null, the method will return without
     * error.
     */
    public static void wipe(byte[] bytes) {
        // Zeroes in place, so every holder of this array reference sees the zeros.
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = 0;
            }
        }
    }

    /**
     * Fills the byte array bs with zeroes in the range specified.
     * 
     * @param bs A source array of bytes to fill.
     * @param offset The first index of the range to be filled.
     * @param len The number of bytes in the range to be filled; for the
     * to-the-end-of-array use a negative value.
     */
    public static void zeroFill(byte[] bs, int offset, int len) {
        // A negative len means "to the end". Example: length 10, offset 4 and len -1 clear 6
        // elements, indexes 4..9.
        if (len < 0) {
            len = bs.length - offset;
        }
        for (int i = 0; i < len; i++) {
            bs[offset + i] = 0;
        }
    }

    /**
     * Fills the int array ints with zeroes in the range specified.
     * 
     * @param ints A source array of integers to fill.
     * @param offset The first index of the range to be filled.
     * @param len The number of ints in the range to be filled; for the
     * to-the-end-of-array use a negative value.
     */
    public static void zeroFill(int[] ints, int offset, int len) {
        // Same range rule as the byte version.
        if (len < 0) {
            len = ints.length - offset;
        }
        for (int i = 0; i < len; i++) {
            ints[offset + i] = 0;
        }
    }

    /**
     * Indexed by a nibble value 0..15.
     */
    private static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D",
            "E", "F" };
}
