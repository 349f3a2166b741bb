/*
 * Parses a 12-byte header from a ByteBuffer into fields and remembers where the header sits in the
 * backing array, so that its id and counts can later be patched in place. read() advances the
 * buffer position by 12 bytes. Setters write only to data and leave the parsed fields alone, so
 * after an update the fields and the bytes can differ.
 */
package me.zallefen.go.packet;

import java.nio.ByteBuffer;

import me.zallefen.go.util.ByteWriter;

/**
 * Fixed 12-byte record view over a shared array: id at 0, flags at 2, questionCount at 4,
 * answerCount at 6, authorityCount at 8, additionalCount at 10.
 */
public class TableRecord {
    public short id;              // read from buffer
    public RecordType flags;      // read from buffer
    public short questionCount;   // read from buffer
    public short answerCount;
    public short authorityCount;
    public short additionalCount;
    public int offset;
    public byte[] data;

    public static TableRecord read(ByteBuffer buffer) {
        // arrayOffset plus position gives the header's absolute index in the backing array. It
        // must be taken before the getShort calls advance position, and buffer.array() requires an
        // array-backed buffer.
        TableRecord rec = new TableRecord(buffer.array(), buffer.arrayOffset() + buffer.position());
        rec.id = buffer.getShort();
        rec.flags = RecordType.fromValue(buffer.getShort());
        rec.questionCount = buffer.getShort();
        rec.answerCount = buffer.getShort();
        rec.authorityCount = buffer.getShort();
        rec.additionalCount = buffer.getShort();

        return rec;
    }

    public TableRecord(byte[] data, int offset) {
        this.offset = offset;
        this.data = data;
    }
    
    public void setId(short id) {
        ByteWriter.putShort(this.data, this.offset + 0, id);
    }
    
    public void setAnswerCount(short answerCount) {
        ByteWriter.putShort(this.data, this.offset + 6, answerCount);
    }
    
    public void setAuthorityCount(short authorityCount) {
        ByteWriter.putShort(this.data, this.offset + 8, authorityCount);
    }
    
    public void setAdditionalCount(short additionalCount) {
        ByteWriter.putShort(this.data, this.offset + 10, additionalCount);
    }
}
