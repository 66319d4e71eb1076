/*
 * Builds and parses a length-prefixed request packet. encode stores a value under "detail", either
 * as flat bytes in encodedData when that map exists, or in packetMap keyed by a type string such
 * as "list<string>". toByteArray serialises the chosen map into head.payload, writes the head and
 * prefixes a 4-byte length. decode reverses this and fills encodedData for head version 3 and
 * packetMap otherwise, so version, encode path and toByteArray stay paired.
 */
package crash.report;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UniPacket extends JceDecodeHolder {
  /**
   * Template maps with one empty entry, created lazily on the first decode and shared by every
   * packet, passed to JceReader.read as the expected map shape.
   */
  public static HashMap<String, byte[]> defaultBytes;
  public static HashMap<String, HashMap<String, byte[]>> defaultMaps;
  public RequestHeader head;

  public UniPacket() {
    this.head = new RequestHeader();
    // Version 2 selects the packetMap path in toByteArray and makes servant and function names
    // mandatory.
    this.head.version = 2;
  }

  public final void encode(Object data) {
    // With no flat map, the value is stored in the typed map under a type-name key built from the
    // walk below.
    if (this.encodedData == null) {
      if (data instanceof Set) {
        throw new IllegalArgumentException("can not support Set");
      } else {
        JceWriter jceWriter = new JceWriter();
        jceWriter.encodingVersion = this.encodingVersion;
        jceWriter.write(0, data);
        byte[] encode = ByteEncoder.encode(jceWriter.bytes);
        HashMap hashMap = new HashMap(1);
        ArrayList arrayList = new ArrayList(1);
        Object obj = data;
        // Walk down the first element of nested containers to collect the type chain
        while (true) {
          if (!obj.getClass().isArray()) {
            // For a List<Map<String,Integer>> the walk collects java.util.List, java.util.Map,
            // java.lang.String, java.lang.Integer; an empty list or map adds "?" placeholders
            // instead.
            if (obj instanceof Array) {
              throw new IllegalArgumentException("can not support Array, please use List");
            } else if (obj instanceof List) {
              arrayList.add("java.util.List");
              List list = (List) obj;
              if (list.size() > 0) {
                obj = list.get(0);
                continue;
              }
              arrayList.add("?");
            } else if (obj instanceof Map) {
              arrayList.add("java.util.Map");
              Map map = (Map) obj;
              if (map.size() > 0) {
                Object next = map.keySet().iterator().next();
                arrayList.add(next.getClass().getName());
                obj = map.get(next);
                continue;
              }
              arrayList.add("?");
              arrayList.add("?");
            } else {
              arrayList.add(obj.getClass().getName());
            }
          } else if (!obj.getClass().getComponentType().toString().equals("byte")) {
            throw new IllegalArgumentException("only byte[] is supported");
          } else if (Array.getLength(obj) > 0) {
            arrayList.add("java.util.List");
            obj = Array.get(obj, 0);
            continue;
          } else {
            arrayList.add("Array");
            arrayList.add("?");
          }
          break;
        }
        // Java names become short type names (int32, bool, char, int64, string, list, map); other
        // class names pass through unchanged.
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < arrayList.size(); i++) {
          String str = (String) arrayList.get(i);
          if (str.equals("java.lang.Integer") || str.equals("int")) {
            str = "int32";
          } else if (str.equals("java.lang.Boolean") || str.equals("boolean")) {
            str = "bool";
          } else if (str.equals("java.lang.Byte") || str.equals("byte")) {
            str = "char";
          } else if (str.equals("java.lang.Double") || str.equals("double")) {
            str = "double";
          } else if (str.equals("java.lang.Float") || str.equals("float")) {
            str = "float";
          } else if (str.equals("java.lang.Long") || str.equals("long")) {
            str = "int64";
          } else if (str.equals("java.lang.Short") || str.equals("short")) {
            str = "short";
          } else if (str.equals("java.lang.Character")) {
            throw new IllegalArgumentException("can not support java.lang.Character");
          } else if (str.equals("java.lang.String")) {
            str = "string";
          } else if (str.equals("java.util.List")) {
            str = "list";
          } else if (str.equals("java.util.Map")) {
            str = "map";
          }
          arrayList.set(i, str);
        }
        // The chain always ends with a leaf or "?", so after reversing, a container name is never
        // at index 0 and i2 - 1 is valid. Trace: [list, map, string, int32] reverses to [int32,
        // string, map, list]; "map" gives [int32>, <string,, map, list]; "list" gives [int32>>,
        // <string,, <map, list]; reversing and joining gives "list<map<string,int32>>".
        Collections.reverse(arrayList);
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
          String str2 = (String) arrayList.get(i2);
          if (str2.equals("list")) {
            arrayList.set(i2 - 1, "<" + ((String) arrayList.get(i2 - 1)));
            arrayList.set(0, ((String) arrayList.get(0)) + ">");
          } else if (str2.equals("map")) {
            arrayList.set(i2 - 1, "<" + ((String) arrayList.get(i2 - 1)) + ",");
            arrayList.set(0, ((String) arrayList.get(0)) + ">");
          } else if (str2.equals("Array")) {
            arrayList.set(i2 - 1, "<" + ((String) arrayList.get(i2 - 1)));
            arrayList.set(0, ((String) arrayList.get(0)) + ">");
          }
        }
        Collections.reverse(arrayList);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
          stringBuffer.append((String) it.next());
        }
        hashMap.put(stringBuffer.toString(), encode);
        // Removes any "detail" entry from simpleMap, so the value is held only in packetMap.
        this.simpleMap.remove("detail");
        this.packetMap.put("detail", hashMap);
      }
    } else if (data instanceof Set) {
      throw new IllegalArgumentException("can not support Set");
    } else {
      JceWriter jceWriter2 = new JceWriter();
      jceWriter2.encodingVersion = this.encodingVersion;
      jceWriter2.write(0, data);
      byte[] encode2 = ByteEncoder.encode(jceWriter2.bytes);
      this.encodedData.put("detail", encode2);
    }
  }

  public final void decode(byte[] bArr) {
    // The first 4 bytes are the length prefix that toByteArray writes, so reading starts at offset
    // 4.
    if (bArr.length < 4) {
      throw new IllegalArgumentException("decode package must include size head");
    }
    try {
      JceReader jceReader = new JceReader(bArr, 4);
      jceReader.encodingVersion = this.encodingVersion;
      this.head.readFrom(jceReader);
      // Version 3 payloads are read as a flat name-to-bytes map; any other version is read as a
      // nested map keyed by type string.
      if (this.head.version == 3) {
        JceReader jceReader2 = new JceReader(this.head.payload);
        jceReader2.encodingVersion = this.encodingVersion;
        if (defaultBytes == null) {
          defaultBytes = new HashMap();
          defaultBytes.put("", new byte[0]);
        }
        this.encodedData = jceReader2.read(defaultBytes, 0, false);
        return;
      }
      JceReader jceReader3 = new JceReader(this.head.payload);
      jceReader3.encodingVersion = this.encodingVersion;
      if (defaultMaps == null) {
        defaultMaps = new HashMap();
        HashMap hashMap = new HashMap();
        hashMap.put("", new byte[0]);
        defaultMaps.put("", hashMap);
      }
      this.packetMap = jceReader3.read(defaultMaps, 0, false);
      new HashMap<>();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public final byte[] toByteArray() {
    // Version 2 rejects empty servant or function names; other versions just replace null names
    // with "".
    if (this.head.version == 2) {
      if (this.head.servantName.equals("")) {
        throw new IllegalArgumentException("servantName can not is null");
      } else if (this.head.funcName.equals("")) {
        throw new IllegalArgumentException("funcName can not is null");
      }
    } else {
      if (this.head.servantName == null) {
        this.head.servantName = "";
      }
      if (this.head.funcName == null) {
        this.head.funcName = "";
      }
    }
    JceWriter jceWriter = new JceWriter(0);
    jceWriter.encodingVersion = this.encodingVersion;
    if (this.head.version == 2) {
      jceWriter.writeMap(0, this.packetMap);
    } else {
      jceWriter.writeMap(0, this.encodedData);
    }
    this.head.payload = ByteEncoder.encode(jceWriter.bytes);
    jceWriter = new JceWriter(0);
    jceWriter.encodingVersion = this.encodingVersion;
    this.head.writeTo(jceWriter);
    byte[] encode = ByteEncoder.encode(jceWriter.bytes);
    // The prefix counts its own 4 bytes: a 100-byte encoded head gives a prefix of 104 and a
    // 104-byte buffer, written big-endian as ByteBuffer does by default.
    int length = encode.length + 4;
    ByteBuffer allocate = ByteBuffer.allocate(length);
    allocate.putInt(length).put(encode);
    ((Buffer) allocate).flip();
    return allocate.array();
  }
}
