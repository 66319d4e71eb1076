/*
 * Stand-in for Bugly-internal helpers that the served crashreport 4.1.9.3 offers under no public
 * name: the device and process figures a crash record carries, in bytes (-1 when unknown).
 */
package crash.report;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device and process sizes in bytes. Methods that read a file or the file system return -1 when
 * the figure cannot be read.
 */
public final class SystemInfo {
    public static long getTotalRam() {
        return procValue("/proc/meminfo", "MemTotal");
    }

    public static long getTotalRom() {
        // Total size of the data partition.
        return totalBytes(Environment.getDataDirectory().getPath());
    }

    public static long getTotalSd() {
        // Returns -1 when external storage is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? totalBytes(Environment.getExternalStorageDirectory().getPath()) : -1;
    }

    /** The memory this process holds (its PSS). */
    public static long getProcessPss(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] info = manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        // Total PSS is given in kB, so it is scaled to bytes. Debug.getPss is used when no entry
        // comes back.
        return info.length > 0 ? info[0].getTotalPss() * 1024L : Debug.getPss() * 1024L;
    }

    public static long getVmSize() {
        return procValue("/proc/self/status", "VmSize");
    }

    public static long getHeapUsed() {
        // Java heap in use: what is allocated minus what is free within it.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static long totalBytes(String path) {
        try {
            StatFs stat = new StatFs(path);
            // Total size is the block count times the block size; a failing StatFs yields -1.
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A "Name:   123 kB" line of a /proc file, in bytes. */
    private static long procValue(String file, String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(name)) {
                    // Strips every non-digit and turns kB into bytes, so "MemTotal:  3805412 kB"
                    // gives 3805412 × 1024. Only the first line starting with the name counts.
                    return Long.parseLong(line.replaceAll("[^\\d]", "")) * 1024L;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A missing file or an unparsable number is logged at level 2, and the method returns
            // -1.
            UrlUtils.logException(2, e);
        }
        return -1;
    }
}
