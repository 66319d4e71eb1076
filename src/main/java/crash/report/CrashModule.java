/*
 * Base for crash-reporting modules, each declaring dependency names, initializing with a Context,
 * optionally reacting to strategy changes.
 */
package crash.report;

import android.content.Context;

import com.tencent.bugly.crashreport.common.strategy.StrategyBean;

public abstract class CrashModule {
    public int moduleId;

    public abstract String[] getDependencies();

    public abstract void init(Context context);

    public void onStrategyChanged(StrategyBean strategyBean) {}
}
