/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: a packet that does not decode.
 */
package crash.report;

public final class JceDecodeException extends RuntimeException {
    public JceDecodeException(Exception cause) {
        super(cause);
    }
}
