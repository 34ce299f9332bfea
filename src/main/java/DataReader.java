/*
 * Reads a boolean or a little-endian 16-bit value from a data stream, returning false or 0 when
 * the read throws.
 */
import java.io.DataInputStream;

public final class DataReader {
    public static boolean readBool(DataInputStream stream) {
        boolean value;
        try {
            value = stream.readBoolean();
        } catch (Exception e) {
            value = false;
        }

        return value;
    }

    // little-endian: low byte first
    public static short readShort(DataInputStream stream) {
        try {
            byte low = stream.readByte();
            // Masking with 255 drops sign extension: bytes 0x34 then 0x12 give 0x1234.
            return (short)((stream.readByte() & 255) << 8 | low & 255);
        } catch (Exception e) {
            return 0;
        }
    }
}
