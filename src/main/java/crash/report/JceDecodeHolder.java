/*
 * Decodes the value stored under the key "detail" on demand and caches it per holder. decodeValue
 * takes the raw bytes from encodedData or, when that is null, from the first entry of the
 * inherited packetMap's "detail" map. It points the one shared reader at those bytes with the
 * holder's encodingVersion and reads tag 0, guided by the caller's hint. Any exception thrown
 * while decoding is rethrown wrapped in JceDecodeException.
 */
package crash.report;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JceDecodeHolder extends JceBase {

    /**
     * Maps a key to its raw encoded bytes; a null map sends decodeValue to packetMap instead.
     */
    public HashMap<String, byte[]> encodedData = null;
    /**
     * Checked before any decoding, so once "detail" is stored here later calls return it without
     * reading the bytes again, even if the bytes change.
     */
    public HashMap<String, Object> decodedCache = new HashMap<>();
    /**
     * Reused for every call, so each decode replaces its buffer.
     */
    public JceReader reader = new JceReader();

    /**
     * Returns null when the chosen source has no "detail"; a non-null encodedData without that key
     * never falls back to packetMap.
     */
    public final Object decodeValue(JceInputStreamHint JceInputStreamHint) {
        Iterator localIterator;
        byte[] valueBytes;
        HashMap typedValues;

        // When encodedData is set, it wins. packetMap is used only when encodedData is null.
        if (this.encodedData != null) {
            if (this.encodedData.containsKey("detail")) {
                if (this.decodedCache.containsKey("detail"))
                    return this.decodedCache.get("detail");
                byte[] arrayOfByte = this.encodedData.get("detail");
                try {
                    ByteBuffer buffer = this.reader.buffer;
                    if (buffer != null) {
                        ((Buffer) buffer).clear();
                    }
                    this.reader.buffer = ByteBuffer.wrap(arrayOfByte);
                    // Copied on every call so the reader decodes with the holder's current
                    // encoding version.
                    this.reader.encodingVersion = this.encodingVersion;
                    // Reads tag 0 as required, with the hint as the prototype that tells the
                    // reader which type to build.
                    Serializable localJceInputStream = this.reader.read(0, JceInputStreamHint, true);
                    // A null result is not cached, so the next call decodes again. The packetMap
                    // branch caches null too.
                    if (localJceInputStream != null) {
                        this.decodedCache.put("detail", localJceInputStream);
                    }
                    return localJceInputStream;
                } catch (Exception localException2) {
                    throw new JceDecodeException(localException2);
                }
            }
        } else if (this.packetMap.containsKey("detail")) {
            if (this.decodedCache.containsKey("detail"))
                return this.decodedCache.get("detail");
            typedValues = this.packetMap.get("detail");
            // If the inner map is empty, the reader is handed this zero-length array.
            valueBytes = new byte[0];
            localIterator = typedValues.entrySet().iterator();
            // Only the first entry's bytes are decoded
            if (localIterator.hasNext()) {
                Map.Entry localEntry2 = (Map.Entry) localIterator.next();
                localEntry2.getKey();
                valueBytes = (byte[]) localEntry2.getValue();
            }
            try {
                ByteBuffer buffer = this.reader.buffer;
                if (buffer != null) {
                    ((Buffer) buffer).clear();
                }
                this.reader.buffer = ByteBuffer.wrap(valueBytes);
                this.reader.encodingVersion = this.encodingVersion;
                Serializable localJceInputStream = this.reader.read(0, JceInputStreamHint, true);
                // Stored even when null, so a null result here is returned from the cache on later
                // calls.
                this.decodedCache.put("detail", localJceInputStream);
                return localJceInputStream;
            } catch (Exception localException1) {
                throw new JceDecodeException(localException1);
            }
        }
        return null;
    }
}
