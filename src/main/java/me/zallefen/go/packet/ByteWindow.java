/*
 * Writes fields at fixed positions into a shared byte array, counted from offset: shorts at 0, 2,
 * 4 and 10 and ints at 6 and 12. Each write goes through ByteWriter, so the window spans 16 bytes.
 */
package me.zallefen.go.packet;

import me.zallefen.go.util.ByteWriter;

public class ByteWindow {
    byte[] data;
    int offset;

    public ByteWindow(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public void putShortAt0(short value) {
        ByteWriter.putShort(this.data, this.offset + 0, value);
    }
    
    public void putShortAt2(short value) {
        ByteWriter.putShort(this.data, this.offset + 2, value);
    }
    
    public void putShortAt4(short value) {
        ByteWriter.putShort(this.data, this.offset + 4, value);
    }
    
    /**
     * The int at 6 covers bytes 6 to 9, which ends right before the short at 10.
     */
    public void putIntAt6(int value) {
        ByteWriter.putInt(this.data, this.offset + 6, value);
    }
    
    public void putShortAt10(short value) {
        ByteWriter.putShort(this.data, this.offset + 10, value);
    }
    
    public void putIntAt12(int value) {
        ByteWriter.putInt(this.data, this.offset + 12, value);
    }
}
