/*
 * A Jce struct for one record with fields at tags 0 to 7, following the same pattern as
 * RecordBatch. Null strings and a null map are skipped on write, and only tags 0 and 1 are
 * required on read. enabled goes out as a byte at tag 7 and comes back through readBoolean. The
 * map prototype is filled in a static initializer, so it is ready before any read.
 */
package crash.report;

import java.util.HashMap;
import java.util.Map;

public final class RecordEntry extends JceStruct {

    public long timestamp = 0L;
    public byte type = 0;
    public String name = "";
    public String value = "";
    public String source = "";
    public Map<String, String> extras = null;
    public String message = "";
    public boolean enabled = true;

    // Prototype handed to the reader so it knows the map's key and value types
    public static Map<String, String> defaultExtras = new HashMap<>();

    static {
        defaultExtras.put("", "");
    }

    @Override
    public final void writeTo(JceWriter paramJceWriter) {
        // writeLong takes the tag first and the value second, the reverse of writeByte.
        paramJceWriter.writeLong(0, this.timestamp);
        paramJceWriter.writeByte(this.type, 1);
        String str = this.name;
        if (str != null) {
            paramJceWriter.writeString(str, 2);
        }
        str = this.value;
        if (str != null) {
            paramJceWriter.writeString(str, 3);
        }
        str = this.source;
        if (str != null) {
            paramJceWriter.writeString(str, 4);
        }
        Map<String, String> map = this.extras;
        if (map != null) {
            paramJceWriter.writeMap(5, map);
        }
        str = this.message;
        if (str != null) {
            paramJceWriter.writeString(str, 6);
        }
        // true is written as 1 and false as 0.
        paramJceWriter.writeByte((byte)(this.enabled ? 1 : 0), 7);
    }

    @Override
    public final void readFrom(JceReader paramJceStruct) {
        // readLong takes (tag, default, required), while readByte below takes (default, tag,
        // required).
        this.timestamp = paramJceStruct.readLong(0, this.timestamp, true);
        this.type = paramJceStruct.readByte(this.type, 1, true);
        this.name = paramJceStruct.readString(2, false);
        this.value = paramJceStruct.readString(3, false);
        this.source = paramJceStruct.readString(4, false);
        this.extras = (Map<String, String>) paramJceStruct.read(5, defaultExtras, false);
        this.message = paramJceStruct.readString(6, false);
        this.enabled = paramJceStruct.readBoolean(7, false);
    }
}
