/*
 * Stand-in for Bugly-internal helpers that the served crashreport 4.1.9.3 offers under no public
 * name: the ones this package calls.
 */
package crash.report;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import app.net.AppUtils;

public final class CrashUtils {
    private static final HashMap<String, FileLock> locks = new HashMap<>();

    public static Context toApplicationContext(Context context) {
        return context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** A lock on the file name in the app's files, so that one pass at a time (across processes) works on the records. */
    public static synchronized boolean lockFile(Context context, String name) {
        try {
            RandomAccessFile file = new RandomAccessFile(new File(context.getFilesDir(), name), "rw");
            FileLock lock = file.getChannel().tryLock();
            if (lock == null) {
                file.close();
                return false;
            }
            locks.put(name, lock);
            return true;
        } catch (IOException e) {
            UrlUtils.logException(2, e);
            return false;
        }
    }

    public static synchronized void unlockFile(Context context, String name) {
        FileLock lock = locks.remove(name);
        if (lock == null) {
            return;
        }
        try {
            lock.release();
            lock.channel().close();
        } catch (IOException e) {
            UrlUtils.logException(2, e);
        }
    }

    /** The SHA-1 of data, in hex. */
    public static String digest(byte[] data) {
        try {
            return AppUtils.toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** A reader of the file name in dir, or null when there is none. */
    public static BufferedReader openRecordReader(String dir, String name) {
        File file = new File(dir, name);
        try {
            return file.isFile() ? new BufferedReader(new FileReader(file)) : null;
        } catch (IOException e) {
            UrlUtils.logException(2, e);
            return null;
        }
    }

    public static boolean isBlank(String text) {
        return AppUtils.isBlank(text);
    }
}
