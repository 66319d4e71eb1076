/*
 * Static record list and enabled flag, shared across the whole process.
 */
package crash.report;

import java.util.ArrayList;

public final class ReportState {
    public static ArrayList records = new ArrayList<>();
    public static boolean enabled;
}
