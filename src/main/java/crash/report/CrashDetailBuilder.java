/*
 * Assembles a CrashDetailBean for one crash from the caller's exception data, the shared AppInfo,
 * files left in the native crash dump directory, logs read through RecordManager, and SystemInfo
 * memory and storage figures. When the dump directory and moduleVersion are both known, the
 * register and shared-library record files are used only if their first line starts with
 * moduleVersion, and their lines are formatted into one text block. An ANR flag held by
 * CrashManager marks the report as ANR-caused, both in the log and in the bean. Between calls the
 * builder keeps only the context and AppInfo it was given.
 */
package crash.report;

import android.content.Context;

import com.tencent.bugly.crashreport.crash.CrashDetailBean;
import com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class CrashDetailBuilder {
    public final Context context;
    public final AppInfo appInfo;

    public CrashDetailBuilder(Context context, AppInfo appInfo) {
        this.context = context;
        this.appInfo = appInfo;
    }

    public final CrashDetailBean buildCrashDetail(String exceptionName, String exceptionMessage, long crashTime, String threadName, String processName, String stackTrace, String version, String paramsInfo, String moduleVersion, String crashLog, String dataParms, String errorInfo, byte[] extraData, HashMap<String, String> keyValues) {
        // The ANR flag is read once, so the log line and the o field below always agree even if
        // the flag changes during the build.
        boolean fromAnr = CrashManager.getInstance().anrHandler.anrFlag.get();
        if (fromAnr) {
            UrlUtils.log(3, "This Crash Caused By ANR , PLS To Fix ANR , This Trace May Be Not Useful!");
        }
        CrashDetailBean crashDetailBean = new CrashDetailBean();
        crashDetailBean.b = 1;
        crashDetailBean.e = this.appInfo.getAppVersion();
        crashDetailBean.f = this.appInfo.channel;
        crashDetailBean.g = this.appInfo.getUserId();
        this.appInfo.refresh();
        crashDetailBean.m = "unknown";
        crashDetailBean.n = threadName;
        crashDetailBean.o = fromAnr ? " This Crash Caused By ANR , PLS To Fix ANR , This Trace May Be Not Useful![Bugly]" : "";
        crashDetailBean.p = processName;
        // A null stack trace becomes "" so q is never null and the digest below can call getBytes,
        // which uses the platform default charset.
        if (stackTrace == null) {
            stackTrace = "";
        }
        crashDetailBean.q = stackTrace;
        crashDetailBean.r = crashTime;
        crashDetailBean.u = CrashUtils.digest(crashDetailBean.q.getBytes());
        crashDetailBean.A = exceptionName;
        crashDetailBean.B = exceptionMessage;
        crashDetailBean.L = this.appInfo.getBuildTag();
        synchronized (this.appInfo) {
        }
        crashDetailBean.h = null;
        synchronized (this.appInfo) {
        }
        crashDetailBean.i = null;
        crashDetailBean.v = moduleVersion;
        String nativeDir;
        // The dump path is fetched under the NativeCrashHandler class lock only when a handler
        // instance exists; otherwise nativeDir is null and every dump-file step below is skipped.
        if (NativeCrashHandler.getInstance() != null) {
            synchronized (NativeCrashHandler.class) {
                nativeDir = NativeCrashHandler.getDumpFilePath();
            }
        } else {
            nativeDir = null;
        }
        ArrayList records = RecordManager.records;
        String recordInfo;
        // Records are read only when both a directory and moduleVersion exist; otherwise
        // recordInfo is null and Z is left unset.
        if (nativeDir != null && moduleVersion != null) {
            StringBuilder stringBuilder = new StringBuilder();
            String registerInfo = null;
            // When openRecordReader returns null, registerInfo stays null and no register section
            // is written.
            BufferedReader regReader = CrashUtils.openRecordReader(nativeDir, "reg_record.txt");
            if (regReader != null) {
                try {
                    StringBuilder regBuilder = new StringBuilder();
                    String header = regReader.readLine();
                    // The first line must start with moduleVersion; an empty file or a different
                    // header leaves registerInfo null and the rest unread.
                    if (header != null && header.startsWith(moduleVersion)) {
                        // Register values are laid out four to a line in padded columns.
                        int columnWidth = 18;
                        int count = 0;
                        int lastLength = 0;
                        while (true) {
                            String line = regReader.readLine();
                            if (line == null) {
                                break;
                            }
                            // Values 0, 4, 8 and so on start a new row indented by two spaces; the
                            // others are padded by columnWidth minus the previous value's length,
                            // so a 10-character value followed by another gets 8 spaces at width
                            // 18.
                            if (count % 4 == 0) {
                                if (count > 0) {
                                    regBuilder.append("\n");
                                }
                                regBuilder.append("  ");
                            } else {
                                // Once any value after the first in its row is longer than 16
                                // characters, the width becomes 28 for all later values; a
                                // previous value at least as long as the width gets no padding.
                                if (line.length() > 16) {
                                    columnWidth = 28;
                                }
                                for (int pad = lastLength; pad < columnWidth; pad++) {
                                    regBuilder.append(' ');
                                }
                            }
                            lastLength = line.length();
                            regBuilder.append(line);
                            count++;
                        }
                        // The trailing newline ends the last row; with no lines after the header,
                        // registerInfo is "\n", which is not empty and still produces the
                        // "Register infos" heading.
                        registerInfo = regBuilder.append("\n").toString();
                    }
                } catch (Throwable e) {
                    // A read error is logged and leaves registerInfo null, so any partly built
                    // text is dropped.
                    UrlUtils.logException(2, e);
                } finally {
                    try {
                        regReader.close();
                    } catch (Exception e) {
                        UrlUtils.logException(2, e);
                    }
                }
            }
            if (registerInfo != null && !registerInfo.isEmpty()) {
                stringBuilder.append("Register infos:\n");
                stringBuilder.append(registerInfo);
            }
            String soInfo = null;
            BufferedReader mapReader = CrashUtils.openRecordReader(nativeDir, "map_record.txt");
            if (mapReader != null) {
                try {
                    StringBuilder mapBuilder = new StringBuilder();
                    String header = mapReader.readLine();
                    // Same header rule as the register file; each later line is indented two
                    // spaces and ends with a newline, so a file with only a header yields "" and
                    // no section.
                    if (header != null && header.startsWith(moduleVersion)) {
                        while (true) {
                            String line = mapReader.readLine();
                            if (line == null) {
                                break;
                            }
                            mapBuilder.append("  ");
                            mapBuilder.append(line);
                            mapBuilder.append("\n");
                        }
                        soInfo = mapBuilder.toString();
                    }
                } catch (Throwable e) {
                    UrlUtils.logException(2, e);
                } finally {
                    try {
                        mapReader.close();
                    } catch (Exception e) {
                        UrlUtils.logException(2, e);
                    }
                }
            }
            if (soInfo != null && !soInfo.isEmpty()) {
                // A blank line separates the SO section from the register section only when the
                // register section was written.
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append("System SO infos:\n");
                stringBuilder.append(soInfo);
            }
            // recordInfo is "" when neither file gave usable text.
            recordInfo = stringBuilder.toString();
        } else {
            recordInfo = null;
        }
        // Z stays unset when recordInfo is null or blank.
        if (!CrashUtils.isBlank(recordInfo)) {
            crashDetailBean.Z = recordInfo;
        }
        File backupFile;
        String backupPath;
        // aa holds the absolute path of backup_record.txt only when that file exists in the dump
        // directory; the file itself is not read here.
        if (nativeDir != null && (backupFile = new File(nativeDir, "backup_record.txt")).exists()) {
            backupPath = backupFile.getAbsolutePath();
        } else {
            backupPath = null;
        }
        crashDetailBean.aa = backupPath;
        crashDetailBean.w = RecordManager.readLog(false, crashLog);
        crashDetailBean.x = RecordManager.readLog(true, dataParms);
        crashDetailBean.N = paramsInfo;
        crashDetailBean.O = version;
        crashDetailBean.P = errorInfo;
        crashDetailBean.F = SystemInfo.getTotalRam();
        crashDetailBean.G = SystemInfo.getTotalRom();
        crashDetailBean.H = SystemInfo.getTotalSd();
        crashDetailBean.I = SystemInfo.getProcessPss(this.context);
        crashDetailBean.J = SystemInfo.getVmSize();
        crashDetailBean.K = SystemInfo.getHeapUsed();
        crashDetailBean.C = -1;
        crashDetailBean.D = -1;
        crashDetailBean.E = -1;
        // The placeholder replaces only a null crash log from readLog; an empty string is kept as
        // it is.
        if (crashDetailBean.w == null) {
            crashDetailBean.w = "This crash occurred at last process! Log is miss, when get an terrible ABRT Native Exception etc.";
        }
        crashDetailBean.Q = -1;
        crashDetailBean.U = -1;
        crashDetailBean.V = -1;
        crashDetailBean.W = keyValues;
        crashDetailBean.X = this.appInfo.getUserData();
        crashDetailBean.z = null;
        // A is overwritten only when no exception name was given, so the report shows
        // "unknown(record)" instead of null.
        if (exceptionName == null) {
            crashDetailBean.A = "unknown(record)";
        }
        // y keeps CrashDetailBean's default when extraData is null.
        if (extraData != null) {
            crashDetailBean.y = extraData;
        }
        return crashDetailBean;
    }
}
