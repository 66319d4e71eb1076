/*
 * Stand-in for a Bugly-internal class (the JCE/TARS request packet) that the served crashreport
 * 4.1.9.3 offers under no public name: the fields UniPacket uses, under the request packet's tags.
 */
package crash.report;

public final class RequestHeader extends JceStruct {
    public int version;
    public String servantName = "";
    public String funcName = "";
    public byte[] payload = new byte[0];

    @Override
    public void writeTo(JceWriter writer) {
        writer.writeLong(1, version);
        writer.writeString(servantName, 5);
        writer.writeString(funcName, 6);
        writer.write(7, payload);
    }

    @Override
    public void readFrom(JceReader reader) {
        version = (int) reader.readLong(1, 0, true);
        servantName = reader.readString(5, true);
        funcName = reader.readString(6, true);
        payload = reader.read(payload, 7, true);
    }
}
