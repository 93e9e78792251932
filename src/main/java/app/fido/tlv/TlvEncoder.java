package app.fido.tlv;

import java.io.ByteArrayOutputStream;

/**
 * UAF TLV encoding: tags and lengths are UINT16 little-endian.
 */
public class TlvEncoder {

    public static byte[] encode(int value) {
        return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
    }

    /** Tag, length and value. */
    public static byte[] encode(TlvTag tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encode(tag.value), 0, 2);
        out.write(encode(value.length), 0, 2);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
