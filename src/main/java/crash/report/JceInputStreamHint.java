/*
 * Stand-in for a Bugly-internal type that the served crashreport 4.1.9.3 offers under no public
 * name: the sample (a struct) a packet's "detail" entry is decoded after.
 */
package crash.report;

import java.io.Serializable;

public interface JceInputStreamHint extends Serializable {
}
