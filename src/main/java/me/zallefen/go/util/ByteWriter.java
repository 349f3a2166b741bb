/*
 * Big-endian (network order) writes and reads of 16- and 32-bit values at an offset in a byte
 * array. Int operations are built from two short ones, high half first.
 */
package me.zallefen.go.util;

/**
 * Big-endian reads and writes of packet fields.
 */
public class ByteWriter {
    public static void putShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        // The cast keeps the low 8 bits, so 0x1234 writes 0x12 and then 0x34.
        data[offset + 1] = (byte) value;
    }

    public static void putInt(byte[] data, int offset, int value) {
        putShort(data, offset, (short) (value >> 16));
        putShort(data, offset + 2, (short) value);
    }

    /**
     * Unsigned, 0 to 65535.
     */
    public static int readShort(byte[] data, int offset) {
        // Masking with 0xFF stops sign extension, so bytes FF FE read as 65534, not -2.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static int readInt(byte[] data, int offset) {
        // Values above 0x7FFFFFFF come back negative, because the result is a signed int.
        return (readShort(data, offset) << 16) | readShort(data, offset + 2);
    }
}
