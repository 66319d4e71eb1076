/*
 * A Jce struct for a batch: a type byte, name, content, a list of RecordEntry and a string map at
 * tags 0 to 4. writeTo skips null fields, so they are absent from the stream. readFrom requires
 * only tag 0 and reads the rest as optional, passing static prototypes that tell the reader the
 * element types. appendTo produces no text.
 */
package crash.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RecordBatch extends JceStruct implements Cloneable {

    public byte type = 0;
    public String name = "";
    public String content = "";
    public ArrayList<RecordEntry> records = null;
    public Map<String, String> extras = null;

    // Prototypes handed to the reader, created lazily on first read
    public static ArrayList<RecordEntry> defaultRecords;
    public static Map<String, String> defaultBatchExtras;

    public RecordBatch() {

    }

    @Override
    public final void writeTo(JceWriter paramJceWriter) {
        paramJceWriter.writeByte(this.type, 0);
        String str = this.name;
        if (str != null) {
            paramJceWriter.writeString(str, 1);
        }
        str = this.content;
        if (str != null) {
            paramJceWriter.writeString(str, 2);
        }
        ArrayList<RecordEntry> localArrayList = this.records;
        if (localArrayList != null) {
            paramJceWriter.writeList(localArrayList, 3);
        }
        Map<String, String> localmap = this.extras;
        if (localmap != null) {
            // Unlike writeString(value, tag), writeMap takes the tag first.
            paramJceWriter.writeMap(4, localmap);
        }
    }

    @Override
    public final void readFrom(JceReader paramJceStruct) {
        // The current type is passed as the default value for the required tag 0.
        this.type = paramJceStruct.readByte(this.type, 0, true);
        this.name = paramJceStruct.readString(1, false);
        this.content = paramJceStruct.readString(2, false);

        if (defaultRecords == null) {
            defaultRecords = new ArrayList<>();
            // A one-element list gives the reader a sample element, so list items are built as
            // RecordEntry.
            RecordEntry localRecord = new RecordEntry();
            defaultRecords.add(localRecord);
        }
        this.records = (ArrayList<RecordEntry>) paramJceStruct.read(3, defaultRecords, false);

        if (defaultBatchExtras == null) {
            HashMap<String, String> map = new HashMap<>();
            defaultBatchExtras = map;
            // A single empty-string pair marks both keys and values as String.
            map.put("", "");
        }
        this.extras = (Map<String, String>) paramJceStruct.read(4, defaultBatchExtras, false);
    }

    /**
     * Left empty, so a string dump of a batch adds nothing.
     */
    @Override
    public final void appendTo(StringBuilder paramStringBuilder, int paramInt) {

    }


}
