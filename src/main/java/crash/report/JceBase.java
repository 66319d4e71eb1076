/*
 * Stand-in for a Bugly-internal class (the JCE/TARS attribute map) that the served crashreport
 * 4.1.9.3 offers under no public name: the named entries of a packet, each under its type name
 * (packetMap), and the charset of its strings.
 */
package crash.report;

import java.util.HashMap;

public class JceBase {
    public String encodingVersion = "GBK";
    public HashMap<String, HashMap<String, byte[]>> packetMap = new HashMap<>();
    /** Decoded entries by name; an entry stored anew is dropped from here. */
    public HashMap<String, Object> simpleMap = new HashMap<>();
}
