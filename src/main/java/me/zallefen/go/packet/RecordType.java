package me.zallefen.go.packet;

/**
 * The flags short of a DNS header (query or response, opcode, codes).
 */
public class RecordType {
    public final short value;

    private RecordType(short value) {
        this.value = value;
    }

    public static RecordType fromValue(short value) {
        return new RecordType(value);
    }
}
