/*
 * Empties the activity's cache directory and then reports the size that is left. Kind 0 only hands
 * a kind 1 copy of itself to HttpRequest.runAsync. Kind 1 deletes the cache contents, measures the
 * directory and posts CacheSizeRunnable kind 1 with that size to the UI thread.
 */
package app.callbacks;

import app.net.AppUtils;
import app.net.HttpRequest;
import club.bradelix.dianjian.activity.SettingsActivity;

import java.io.File;

/** Manual cache directory clearing ---------------------------------------- */
public final class CacheClearTask implements Runnable {

    public final int kind;
    public final SettingsActivity.SettingsClickListener owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HttpRequest.runAsync(new CacheClearTask(owner, 1));
                break;
            default:
                // listFiles returns null when the directory cannot be listed; that case skips
                // deletion but still measures and reports the size.
                File[] files = owner.activity.getCacheDir().listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        } else {
                            // Top-level folders are kept and only their contents are removed:
                            // files are deleted directly and nested directories go through
                            // AppUtils.deleteDir.
                            File[] children = file.listFiles();
                            if (children != null) {
                                for (File child : children) {
                                    if (child.isFile()) {
                                        child.delete();
                                    } else {
                                        AppUtils.deleteDir(child);
                                    }
                                }
                            }
                        }
                    }
                }
                // The size is measured after deletion, and delete results are not checked, so
                // files that failed to delete are counted in the reported size.
                long size = AppUtils.getDirectorySize(owner.activity.getCacheDir());
                // Hands the remaining cache size back to the UI thread.
                owner.activity.runOnUiThread(new CacheSizeRunnable(1, owner, size));
                break;
        }
    }

    public CacheClearTask(SettingsActivity.SettingsClickListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

}
