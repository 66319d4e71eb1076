/*
 * Stand-in for a Bugly-internal class (the JCE/TARS input stream) that the served crashreport
 * 4.1.9.3 offers under no public name: the members this package calls, reading what JceWriter
 * writes. Maps, lists and structs are read after a sample of the wanted value: a map's or list's
 * first entry gives the types of its entries.
 */
package crash.report;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads fields from a byte buffer by tag, in the layout JceWriter produces. Each lookup only moves
 * forward through the buffer, so fields must be requested in rising tag order. A field that was
 * skipped to reach a higher tag cannot be read later.
 */
public final class JceReader {
    /**
     * The buffer's position is the read cursor that every read method shares and advances.
     */
    public ByteBuffer buffer;
    public String encodingVersion = "GBK";
    /**
     * The head most recently read by readHead; skipField and the typed reads decode the value that
     * follows according to these two fields.
     */
    private int type, tag;

    public JceReader() {
    }

    public JceReader(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    /**
     * Starts reading at the given offset, so any bytes before it are never looked at.
     */
    public JceReader(byte[] data, int position) {
        this(data);
        buffer.position(position);
    }

    /**
     * The low four bits give the type and the high four give the tag. For example, 0x56 is tag 5
     * with type 6 (STRING1). A high nibble of 15 means the real tag is in the next byte, so 0xF6
     * followed by 0x14 is tag 20, type 6.
     */
    private void readHead() {
        int b = buffer.get() & 0xFF;
        type = b & 0x0F;
        tag = b >> 4;
        if (tag == 15) {
            tag = buffer.get() & 0xFF;
        }
    }

    /** Moves to the field with this tag; false (position kept) when the struct has no such field. */
    private boolean skipToTag(int wanted) {
        while (buffer.hasRemaining()) {
            int position = buffer.position();
            readHead();
            // Stops without consuming the head when it reaches a struct end or a tag beyond the
            // wanted one. For example, asking for tag 3 while positioned on tag 5 rewinds and
            // returns false, so the next request or skipToStructEnd reads that head again.
            if (type == JceWriter.STRUCT_END || wanted < tag) {
                buffer.position(position);
                return false;
            }
            if (wanted == tag) {
                return true;
            }
            // A lower tag is one the caller did not ask for, so its value is stepped over and the
            // search continues.
            skipField();
        }
        return false;
    }

    /**
     * Steps over the value of the head just read, using the stored type.
     */
    private void skipField() {
        switch (type) {
            case JceWriter.BYTE: buffer.get(); break;
            case JceWriter.SHORT: buffer.getShort(); break;
            case JceWriter.INT: case JceWriter.FLOAT: buffer.getInt(); break;
            case JceWriter.LONG: case JceWriter.DOUBLE: buffer.getLong(); break;
            case JceWriter.STRING1: skip(buffer.get() & 0xFF); break;
            case JceWriter.STRING4: skip(buffer.getInt()); break;
            case JceWriter.MAP: case JceWriter.LIST: {
                // The entry count is itself a field under tag 0. A map holds a key and a value per
                // entry, so a 3-entry map means 6 fields to skip.
                int entries = (int) readLong(0, 0, true) * (type == JceWriter.MAP ? 2 : 1);
                for (int i = 0; i < entries; i++) {
                    readHead();
                    skipField();
                }
                break;
            }
            // Matches JceWriter's byte[] layout: an element head, a length field, then that many
            // raw bytes.
            case JceWriter.SIMPLE_LIST: readHead(); skip((int) readLong(0, 0, true)); break;
            case JceWriter.STRUCT_BEGIN: skipToStructEnd(); break;
            // ZERO, STRUCT_BEGIN's end marker and unknown types have no value bytes here.
            default: break;
        }
    }

    private void skip(int length) {
        buffer.position(buffer.position() + length);
    }

    /**
     * Consumes fields up to and including the STRUCT_END head, so the cursor lands just past the
     * struct.
     */
    private void skipToStructEnd() {
        do {
            readHead();
            skipField();
        } while (type != JceWriter.STRUCT_END);
    }

    /**
     * A required field that is absent throws JceDecodeException; an optional one returns false.
     */
    private boolean find(int wanted, boolean required) {
        if (skipToTag(wanted)) {
            return true;
        }
        if (required) {
            throw new JceDecodeException(new IllegalStateException("require field not exist, tag " + wanted));
        }
        return false;
    }

    /**
     * Any integer width is accepted, and BYTE, SHORT and INT are sign-extended. ZERO is how the
     * writer stores 0. Any other type, such as FLOAT, throws.
     */
    public long readLong(int wanted, long defaultValue, boolean required) {
        if (!find(wanted, required)) {
            return defaultValue;
        }
        switch (type) {
            case JceWriter.ZERO: return 0;
            case JceWriter.BYTE: return buffer.get();
            case JceWriter.SHORT: return buffer.getShort();
            case JceWriter.INT: return buffer.getInt();
            case JceWriter.LONG: return buffer.getLong();
            default: throw new JceDecodeException(new IllegalStateException("type mismatch, tag " + wanted));
        }
    }

    /**
     * Narrows with a plain cast, so a stored 300 comes back as 44.
     */
    public byte readByte(byte defaultValue, int wanted, boolean required) {
        return (byte) readLong(wanted, defaultValue, required);
    }

    public boolean readBoolean(int wanted, boolean required) {
        return readLong(wanted, 0, required) != 0;
    }

    /**
     * STRING4 carries a four-byte length and STRING1 an unsigned one-byte length. The bytes are
     * decoded with encodingVersion, which must match the writer's charset.
     */
    public String readString(int wanted, boolean required) {
        if (!find(wanted, required)) {
            return null;
        }
        byte[] data = new byte[type == JceWriter.STRING4 ? buffer.getInt() : buffer.get() & 0xFF];
        buffer.get(data);
        return new String(data, Charset.forName(encodingVersion));
    }

    /**
     * Same as the overload below, with the first two arguments swapped.
     */
    public <T> T read(int wanted, T sample, boolean required) {
        return read(sample, wanted, required);
    }

    /** A value of sample's kind; null (or sample for a number) when an optional field is absent. */
    @SuppressWarnings("unchecked")
    public <T> T read(T sample, int wanted, boolean required) {
        if (sample instanceof String) {
            return (T) readString(wanted, required);
        }
        if (sample instanceof Boolean) {
            return (T) Boolean.valueOf(readBoolean(wanted, required));
        }
        // Integer samples go through readLong with the sample as the default. The result is
        // narrowed back to the sample's boxed type so the cast to T holds.
        if (sample instanceof Number && !(sample instanceof Float || sample instanceof Double)) {
            long value = readLong(wanted, ((Number) sample).longValue(), required);
            return (T) (sample instanceof Byte ? (Object) (byte) value : sample instanceof Short ? (Object) (short) value
                    : sample instanceof Integer ? (Object) (int) value : (Object) value);
        }
        // The remaining kinds have no default value, so an absent optional field yields null.
        if (!find(wanted, required)) {
            return null;
        }
        // Reads the raw four bytes without checking the head's type.
        if (sample instanceof Float) {
            return (T) Float.valueOf(buffer.getFloat());
        } else if (sample instanceof Double) {
            return (T) Double.valueOf(buffer.getDouble());
        } else if (sample instanceof byte[]) {
            // Consumes the element head that JceWriter puts before the length.
            readHead();
            byte[] data = new byte[(int) readLong(0, 0, true)];
            buffer.get(data);
            return (T) data;
        } else if (sample instanceof Map) {
            // The sample must hold at least one entry, since next() throws on an empty map. Keys
            // are read under tag 0 and values under tag 1, as writeMap writes them.
            Map.Entry<?, ?> entry = ((Map<?, ?>) sample).entrySet().iterator().next();
            int size = (int) readLong(0, 0, true);
            HashMap<Object, Object> map = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                Object key = read(entry.getKey(), 0, true);
                map.put(key, read(entry.getValue(), 1, true));
            }
            return (T) map;
        } else if (sample instanceof List) {
            // An empty sample list throws here, because its first element supplies the element
            // kind.
            Object element = ((List<?>) sample).get(0);
            int size = (int) readLong(0, 0, true);
            ArrayList<Object> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(read(element, 0, true));
            }
            return (T) list;
        } else if (sample instanceof JceStruct) {
            try {
                // Builds a fresh struct with the no-argument constructor and lets it read its own
                // fields. skipToStructEnd then drops any fields it did not read, along with the
                // end marker.
                JceStruct struct = (JceStruct) sample.getClass().getDeclaredConstructor().newInstance();
                struct.readFrom(this);
                skipToStructEnd();
                return (T) struct;
            } catch (ReflectiveOperationException e) {
                throw new JceDecodeException(e);
            }
        }
        // Any sample outside the kinds above, for example a Character, is rejected.
        throw new JceDecodeException(new IllegalArgumentException("read object error: unsupport type " + sample.getClass()));
    }
}
