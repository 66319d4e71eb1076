/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: the report strategy. No strategy is fetched from a server; crash reports are on.
 */
package crash.report;

import com.tencent.bugly.crashreport.common.strategy.StrategyBean;

public final class CrashStrategyManager {
    private static CrashStrategyManager instance;
    private final StrategyBean strategy = new StrategyBean();
    public boolean crashReportEnabled = true;

    public static synchronized CrashStrategyManager getInstance() {
        if (instance == null) {
            instance = new CrashStrategyManager();
        }
        return instance;
    }

    public StrategyBean getStrategy() {
        return strategy;
    }
}
