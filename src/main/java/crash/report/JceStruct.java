/*
 * Stand-in for a Bugly-internal class (the JCE/TARS struct) that the served crashreport 4.1.9.3
 * offers under no public name: a value written field by field under its tags.
 */
package crash.report;

public abstract class JceStruct implements JceInputStreamHint {
    public abstract void writeTo(JceWriter writer);

    public abstract void readFrom(JceReader reader);

    /** A readable dump of the fields; the structs here have none to show. */
    public void appendTo(StringBuilder builder, int level) {
    }
}
