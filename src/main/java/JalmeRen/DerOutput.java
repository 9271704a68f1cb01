package JalmeRen;

import java.io.ByteArrayOutputStream;

/**
 * A buffer of DER bytes. wrapWithTag turns everything written so far into the contents of one
 * tag-length-value, with the length in its short form below 128 and its long form otherwise.
 */
public class DerOutput {
    /**
     * wrapWithTag swaps in a new stream, so each call nests everything written so far inside one
     * more TLV.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void write(byte[] bytes) {
        buffer.writeBytes(bytes);
    }

    public void wrapWithTag(int tag) {
        byte[] contents = buffer.toByteArray();
        buffer = new ByteArrayOutputStream();
        buffer.write(tag);
        int length = contents.length;
        if (length < 128) {
            buffer.write(length);
        } else {
            // Bytes needed for the length. For 300 that is (32 - 23 + 7) / 8 = 2, so it writes
            // 0x82 0x01 0x2C.
            int octets = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            buffer.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) {
                // write(int) keeps only the low 8 bits, so no mask is needed.
                buffer.write(length >>> (8 * i));
            }
        }
        buffer.writeBytes(contents);
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
