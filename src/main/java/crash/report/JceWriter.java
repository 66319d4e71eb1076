/*
 * Stand-in for a Bugly-internal class (the JCE/TARS output stream) that the served crashreport
 * 4.1.9.3 offers under no public name: the members this package calls. Each field is a head byte
 * (tag << 4 | type; tags from 15 up take a second byte) and its value, with integers in the
 * fewest bytes that hold them.
 */
package crash.report;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Appends fields to a growable buffer. The buffer's position is the number of bytes written, so
 * the encoded data is the backing array up to that position.
 */
public final class JceWriter {
    /**
     * Type codes for the head's low nibble; they must stay in step with JceReader's switches.
     */
    static final int BYTE = 0, SHORT = 1, INT = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, STRING1 = 6, STRING4 = 7, MAP = 8,
            LIST = 9, STRUCT_BEGIN = 10, STRUCT_END = 11, ZERO = 12, SIMPLE_LIST = 13;

    public ByteBuffer bytes;
    public String encodingVersion = "GBK";

    public JceWriter() {
        this(128);
    }

    public JceWriter(int capacity) {
        // Capacity never starts below 16 bytes.
        bytes = ByteBuffer.allocate(Math.max(capacity, 16));
    }

    /**
     * Grows to twice the old capacity plus the needed length, copying what was written. For
     * example, capacity 16 at position 15 needing 4 bytes becomes 40 bytes, with the 15 bytes
     * kept.
     */
    private void reserve(int length) {
        if (bytes.remaining() < length) {
            ByteBuffer larger = ByteBuffer.allocate((bytes.capacity() + length) * 2);
            larger.put(bytes.array(), 0, bytes.position());
            bytes = larger;
        }
    }

    private void head(int type, int tag) {
        // Two bytes covers the long form of the head.
        reserve(2);
        // Tags 0 to 14 share one byte with the type. Larger tags are written as 0xF0 | type plus a
        // tag byte, so a tag must fit in 255.
        if (tag < 15) {
            bytes.put((byte) (tag << 4 | type));
        } else {
            bytes.put((byte) (0xF0 | type)).put((byte) tag);
        }
    }

    public void writeByte(byte value, int tag) {
        // Zero is written as a ZERO head with no value byte.
        if (value == 0) {
            head(ZERO, tag);
        } else {
            head(BYTE, tag);
            reserve(1);
            bytes.put(value);
        }
    }

    /**
     * Picks the narrowest width that holds the value. For example, 100 takes two bytes, 200 takes
     * a SHORT (three bytes), and 70000 takes an INT.
     */
    public void writeLong(int tag, long value) {
        if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            writeByte((byte) value, tag);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            head(SHORT, tag);
            reserve(2);
            bytes.putShort((short) value);
        } else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            head(INT, tag);
            reserve(4);
            bytes.putInt((int) value);
        } else {
            head(LONG, tag);
            reserve(8);
            bytes.putLong(value);
        }
    }

    public void writeString(String value, int tag) {
        byte[] data = value.getBytes(Charset.forName(encodingVersion));
        // The threshold counts encoded bytes, not characters. Above 255 bytes the length takes
        // four bytes; otherwise one, which the reader treats as unsigned.
        if (data.length > 255) {
            head(STRING4, tag);
            reserve(4 + data.length);
            bytes.putInt(data.length);
        } else {
            head(STRING1, tag);
            reserve(1 + data.length);
            bytes.put((byte) data.length);
        }
        bytes.put(data);
    }

    public void writeMap(int tag, Map<?, ?> map) {
        head(MAP, tag);
        // A null map is written as an empty one, with count 0.
        writeLong(0, map == null ? 0 : map.size());
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(0, entry.getKey());
                write(1, entry.getValue());
            }
        }
    }

    public void writeList(Collection<?> list, int tag) {
        head(LIST, tag);
        writeLong(0, list == null ? 0 : list.size());
        if (list != null) {
            for (Object element : list) {
                write(0, element);
            }
        }
    }

    /** Any value the format has a type for: numbers, booleans, strings, byte[], maps, lists, structs. */
    public void write(int tag, Object value) {
        if (value instanceof Byte) {
            writeByte((Byte) value, tag);
        } else if (value instanceof Boolean) {
            // Booleans are written as bytes 1 or 0, which readBoolean turns back into non-zero or
            // zero.
            writeByte((byte) ((Boolean) value ? 1 : 0), tag);
        } else if (value instanceof Short || value instanceof Integer || value instanceof Long) {
            writeLong(tag, ((Number) value).longValue());
        } else if (value instanceof Float) {
            head(FLOAT, tag);
            reserve(4);
            bytes.putFloat((Float) value);
        } else if (value instanceof Double) {
            head(DOUBLE, tag);
            reserve(8);
            bytes.putDouble((Double) value);
        } else if (value instanceof String) {
            writeString((String) value, tag);
        } else if (value instanceof byte[]) {
            byte[] data = (byte[]) value;
            // Three bytes under tag 7 come out as 0x7D, 0x00 (element head), 0x00 0x03 (the length
            // as a tag-0 byte) and then the three bytes.
            head(SIMPLE_LIST, tag);
            head(BYTE, 0);
            writeLong(0, data.length);
            reserve(data.length);
            bytes.put(data);
        } else if (value instanceof Map) {
            writeMap(tag, (Map<?, ?>) value);
        } else if (value instanceof List) {
            writeList((List<?>) value, tag);
        } else if (value instanceof JceStruct) {
            // The struct writes its own fields between a begin head and an end head under tag 0.
            head(STRUCT_BEGIN, tag);
            ((JceStruct) value).writeTo(this);
            head(STRUCT_END, 0);
        } else {
            // Null and any type not listed above are rejected.
            throw new IllegalArgumentException("write object error: unsupport type " + (value == null ? null : value.getClass()));
        }
    }
}
