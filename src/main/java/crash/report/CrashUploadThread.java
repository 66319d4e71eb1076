/*
 * Background pass run at start-up, guarded by the "local_crash_lock" file lock. It first loads
 * rows from the t_sla table, deletes those older than seven days and sends the rest. Then, only
 * when a remote strategy is synced and crash reporting is enabled, it prunes stored crash records,
 * reports expired ones as events, deletes records from another app version and uploads at most 20
 * of the remainder through the module's record manager. The lock is released at the end of the
 * run.
 */
package crash.report;

import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.common.strategy.StrategyBean;
import com.tencent.bugly.crashreport.crash.CrashDetailBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class CrashUploadThread extends Thread {
  public final CrashModule2 module;
  
  public CrashUploadThread(CrashModule2 module) {
    this.module = module;
  }
  
  @Override
  public final void run() {
    // If the lock cannot be taken, nothing is loaded, pruned or uploaded.
    if (!CrashUtils.lockFile(this.module.context, "local_crash_lock")) {
      UrlUtils.log(1, "Failed to lock file for uploading local crash.");
      return;
    }
    CrashUploadStore localStore = CrashUploadStore.Holder.instance;
    String[] columns = new String[] { "_id", "_tm", "_dt" };
    // A null cursor is handled like an empty table, and list then stays null.
    Cursor localCursor = DatabaseHelper.getInstance().query("t_sla", columns, null, "_tm", "30");
    ArrayList crashList = null;
    ArrayList<CrashUploadStore.LocalCrashEntry> list;
    if (localCursor != null) {
      if (localCursor.getCount() > 0) {
        list = new ArrayList<>();
        try {
          while (localCursor.moveToNext()) {
            CrashUploadStore.LocalCrashEntry entry = new CrashUploadStore.LocalCrashEntry();
            entry.id = localCursor.getString(localCursor.getColumnIndex("_id"));
            entry.time = localCursor.getLong(localCursor.getColumnIndex("_tm"));
            entry.data = localCursor.getString(localCursor.getColumnIndex("_dt"));
            UrlUtils.log(1, entry.toString());
            list.add(entry);
          }
        } catch (Throwable throwable1) {
          try {
            UrlUtils.logException(3, throwable1);
          } catch (Throwable throwable2) {
            localCursor.close();
            throw throwable2;
          }
        }
        localCursor.close();
      } else {
        localCursor.close();
        list = null;
      }
    } else {
      list = null;
    }
    if ((list != null) && (!list.isEmpty())) {
      UrlUtils.log(1, "sla load local data list size:%s", new Object[] { Integer.valueOf(list.size()) });
      Iterator<CrashUploadStore.LocalCrashEntry> entryIterator = list.iterator();
      ArrayList<CrashUploadStore.LocalCrashEntry> expiredEntries = new ArrayList<>();
      while (entryIterator.hasNext()) {
        CrashUploadStore.LocalCrashEntry localCrashEntry = entryIterator.next();
        // Entries older than seven days are dropped
        boolean bool = localCrashEntry.time < CrashUtils.currentTime() - 604800000L;
        if (bool) {
          UrlUtils.log(1, "sla local data is expired:%s", localCrashEntry.data);
          expiredEntries.add(localCrashEntry);
          entryIterator.remove();
        }
      }
      CrashUploadStore.deleteEntries(expiredEntries);
      // On the main looper the send is handed to the upload dispatcher as a task; on any other
      // thread it runs inline.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        UploadDispatcher.getInstance().dispatch(new UploadTask(list));
      } else {
        CrashUploadStore.sendEntries(list);
      }
    } else {
      UrlUtils.log(1, "sla local data is null");
    }
    int i = CrashRecordManager.count;
    StrategyBean localStrategyBean = CrashStrategyManager.getInstance().getStrategy();
    // In both of the first two branches crashList stays null, so the final block only logs that
    // nothing needs uploading.
    if (localStrategyBean == null) {
      UrlUtils.log(2, "have not synced remote!");
    } else if (!CrashStrategyManager.getInstance().crashReportEnabled) {
      UrlUtils.log(2, "Crashreport remote closed, please check your APP ID correct and Version available, then uninstall and reinstall your app.");
      UrlUtils.log(5, "[init] WARNING! Crashreport closed by server, please check your APP ID correct and Version available, then uninstall and reinstall your app.");
    } else {
      long l1 = System.currentTimeMillis();
      // l1 is the system clock and drives the one-day checks; l2 comes from CrashUtils and drives
      // the seven-day check.
      long l2 = CrashUtils.currentTime();
      ArrayList records = CrashRecordManager.loadRecords();
      UrlUtils.log(1, "Size of crash list loaded from DB: %s", new Object[] { Integer.valueOf(records.size()) });
      if (records.size() > 0) {
        ArrayList toDelete = new ArrayList();
        ArrayList expiredRecords = new ArrayList();
        // Records chosen by findRemovable are deleted whatever their age or upload state.
        toDelete.addAll(CrashRecordManager.findRemovable(records));
        records.removeAll(toDelete);
        Iterator recordIterator = records.iterator();
        // Records older than seven days are deleted and reported as expired. Uploaded records from
        // the last day stay in the database but are not uploaded again. Older uploaded records are
        // deleted unless retained. Unuploaded records with at least 3 attempts that are older than
        // a day are deleted. For example, an uploaded, non-retained record from two days ago is
        // deleted.
        while (recordIterator.hasNext()) {
          CrashRecord record = (CrashRecord) recordIterator.next();
          long time = record.time;
          // 604800000 ms is 7 × 86400000, where 86400000 ms is one day.
          if (time < l2 - 604800000L) {
            expiredRecords.add(record);
            recordIterator.remove();
            toDelete.add(record);
            continue;
          }
          if (record.isUploaded) {
            if (time >= l1 - 86400000L) {
              recordIterator.remove();
              continue;
            }
            if (!record.retained) {
              recordIterator.remove();
              toDelete.add(record);
            }
            continue;
          }
          if (record.uploadCount >= 3L && time < l1 - 86400000L) {
            recordIterator.remove();
            toDelete.add(record);
          }
        }
        // Only expired details whose detail.b has an entry in eventTypes become "expired" events;
        // others are dropped silently.
        ArrayList expiredDetails = CrashRecordManager.loadDetails(expiredRecords);
        if (expiredDetails != null && !expiredDetails.isEmpty()) {
          ArrayList<CrashUploadStore.SlaEvent> events = new ArrayList<>();
          for (CrashDetailBean detail : (ArrayList<CrashDetailBean>) expiredDetails) {
            String eventType = CrashRecordManager.eventTypes.get(detail.b);
            if (!TextUtils.isEmpty(eventType)) {
              UrlUtils.log(1, "find expired data,crashId:%s eventType:%s", detail.c, eventType);
              events.add(new CrashUploadStore.SlaEvent(detail.c, eventType, detail.r, false, 0L, "expired", null));
            }
          }
          CrashUploadStore.Holder.instance.reportEvents(events);
        }
        // Runs after the expired records' details have been loaded above.
        if (toDelete.size() > 0) {
          CrashRecordManager.deleteRecords(toDelete);
        }
        ArrayList mismatched = new ArrayList();
        // Whatever survived the pruning is loaded as details; those whose detail.f is not the
        // current app version are taken off the upload list and deleted from t_cr.
        crashList = CrashRecordManager.loadDetails(records);
        if (crashList != null && crashList.size() > 0) {
          String appVersion = AppInfoSource.getInstance().appVersion;
          Iterator detailIterator = crashList.iterator();
          while (detailIterator.hasNext()) {
            CrashDetailBean detail = (CrashDetailBean) detailIterator.next();
            if (!appVersion.equals(detail.f)) {
              detailIterator.remove();
              mismatched.add(detail);
            }
          }
        }
        if (mismatched.size() > 0) {
          try {
            if (mismatched.size() != 0) {
              StringBuilder builder = new StringBuilder();
              for (CrashDetailBean detail : (ArrayList<CrashDetailBean>) mismatched) {
                // For ids 5 and 9 this builds " or _id = 5 or _id = 9", and substring(4) drops the
                // leading " or ", giving "_id = 5 or _id = 9".
                builder.append(" or _id = ");
                builder.append(detail.a);
              }
              String where = builder.toString();
              String clause = where.length() > 0 ? where.substring(4) : where;
              builder.setLength(0);
              UrlUtils.log(1, "deleted %s data %d", "t_cr", DatabaseHelper.getInstance().delete("t_cr", clause));
            }
          } catch (Throwable throwable) {
            // The stack trace is printed only when logException returns false.
            if (!UrlUtils.logException(2, throwable)) {
              throwable.printStackTrace();
            }
          }
        }
      }
    }
    if (crashList != null && crashList.size() > 0) {
      UrlUtils.log(1, "Size of crash list: %s", new Object[] { Integer.valueOf(crashList.size()) });
      int j = crashList.size();
      ArrayList uploadList;
      // Above 20 entries, the list is sorted by the details' natural order and the last 20 are
      // taken from the end backwards; with 25 entries these are indices 24 down to 5.
      if (j > 20L) {
        uploadList = new ArrayList();
        Collections.sort(crashList);
        for (int k = 0; k < 20L; k++) {
          uploadList.add(crashList.get(j - 1 - k));
        }
      } else {
        uploadList = crashList;
      }
      this.module.database.upload(uploadList, 0L, false, false, false);
    } else {
      UrlUtils.log(1, "no crash need to be uploaded at this start");
    }
    // Reached on every path that got the lock unless an exception escapes earlier.
    CrashUtils.unlockFile(this.module.context, "local_crash_lock");
  }
}
