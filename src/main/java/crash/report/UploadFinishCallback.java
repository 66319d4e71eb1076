/*
 * Handles the result of a crash upload. When the upload finishes, it measures the time since
 * startTime and turns each bean whose b has a name in crashTypeNames into a CrashEvent, labelled
 * "realtime" or "cache". It passes these events to the store in one call. It then increments l and
 * sets d to the success flag on every bean, and only after all beans are changed does it write
 * each one back through updateCrashBean. A failed upload also logs a level-5 message.
 */
package crash.report;

import android.text.TextUtils;

import com.tencent.bugly.crashreport.crash.CrashDetailBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 上报回调
 */
public final class UploadFinishCallback implements UploadListener {

    /**
     * Compared with System.currentTimeMillis(), so it must be in epoch milliseconds.
     */
    public final long startTime;
    public final List crashBeans;
    public final boolean realtime;

    public UploadFinishCallback(long startTime, ArrayList crashBeans, boolean realtime) {
        this.startTime = startTime;
        this.crashBeans = crashBeans;
        this.realtime = realtime;
    }

    @Override
    public final void onUploadFinished(boolean success, String detail) {
        // For example, a startTime taken 1500 ms earlier gives elapsed = 1500.
        long elapsed = System.currentTimeMillis() - this.startTime;
        UploadFinishCallback wrapper = this;
        List records = wrapper.crashBeans;
        String source = wrapper.realtime ? "realtime" : "cache";
        // A null or empty list skips event reporting entirely.
        boolean changed = records != null && !records.isEmpty();
        if (changed) {
            ArrayList<CrashUploadStore.CrashEvent> events = new ArrayList<>();
            for (CrashDetailBean record : (List<CrashDetailBean>) records) {
                String crashType = CrashRecordManager.crashTypeNames.get(record.b);
                // Beans whose b has no name in crashTypeNames produce no event; if none match,
                // reportEvents still gets an empty list.
                if (!TextUtils.isEmpty(crashType)) {
                    events.add(new CrashUploadStore.CrashEvent(
                            record.c, crashType, record.r, success, elapsed, source, detail));
                }
            }
            CrashUploadStore.CrashStoreHolder.instance.reportEvents(events);
        }
        List beans = this.crashBeans;
        if (beans != null && beans.size() > 0) {
            UrlUtils.log(1, "up finish update state %b", success);
            Iterator it = beans.iterator();
            while (it.hasNext()) {
                CrashDetailBean bean = (CrashDetailBean) it.next();
                UrlUtils.log(1, "pre uid:%s uc:%d re:%b me:%b", bean.c, bean.l, bean.d, bean.j);
                // Applied whether or not the upload succeeded, so a failed upload still increments
                // l and sets d to false.
                bean.l += 1;
                bean.d = success;
                UrlUtils.log(
                        1, "set uid:%s uc:%d re:%b me:%b", bean.c, bean.l, bean.d, bean.j);
            }
            // A second pass stores the beans only after every bean has been changed in memory.
            Iterator it2 = beans.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                CrashDetailBean bean = (CrashDetailBean) it2.next();
                CrashModule2 crashModule2 = CrashModule2.getInstance();
                CrashRecordManager crm = crashModule2.database;
                CrashRecordManager.updateCrashBean(bean);
            }
            UrlUtils.log(1, "update state size %d", beans.size());
        }
        if (!success) {
            UrlUtils.log(5, "[crash] upload fail.");
        }
    }
}
