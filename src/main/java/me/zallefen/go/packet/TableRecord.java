package me.zallefen.go.packet;

import java.nio.ByteBuffer;

import me.zallefen.go.util.ByteWriter;

/**
 * Fixed 12-byte record view over a shared array: tag at 0, kind at 2, flags at 4, size at 6, start
 * at 8, end at 10.
 */
public class TableRecord {
    public short tag;             // read from buffer
    public RecordType kind;       // read from buffer
    public short flags;           // read from buffer
    public short size;
    public short start;
    public short end;
    public int offset;
    public byte[] data;

    public static TableRecord read(ByteBuffer buffer) {
        // The offset is taken before any read, so the setters later write back over this same
        // record. A buffer without an accessible array makes array() throw.
        TableRecord rec = new TableRecord(buffer.array(), buffer.arrayOffset() + buffer.position());
        rec.tag = buffer.getShort();
        rec.kind = RecordType.fromValue(buffer.getShort());
        rec.flags = buffer.getShort();
        rec.size = buffer.getShort();
        rec.start = buffer.getShort();
        rec.end = buffer.getShort();

        return rec;
    }

    public TableRecord(byte[] data, int offset) {
        this.offset = offset;
        this.data = data;
    }
    
    /**
     * Setters change only the bytes in data; the matching public fields keep their read values.
     */
    public void setTag(short tag) {
        ByteWriter.putShort(this.data, this.offset + 0, tag);
    }
    
    public void setSize(short size) {
        ByteWriter.putShort(this.data, this.offset + 6, size);
    }
    
    public void setStart(short start) {
        ByteWriter.putShort(this.data, this.offset + 8, start);
    }
    
    public void setEnd(short end) {
        ByteWriter.putShort(this.data, this.offset + 10, end);
    }
}
