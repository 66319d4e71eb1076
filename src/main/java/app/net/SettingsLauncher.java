/*
 * A deferred action to run later as a Runnable. Kind 0 opens the system location settings for a
 * result, launched from the Activity or Fragment held in target. Any other kind releases the
 * AudioPlayer held in target.
 */
package app.net;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.api.AudioPlayer;
import app.api.ResultCallback;

public final class SettingsLauncher implements Runnable {
    public final int kind;
    /**
     * Its type must fit kind. For 0 it is a ResultCallback that is an Activity, or else it is cast
     * to Fragment. For other kinds it is an AudioPlayer, and a mismatch throws when run is called.
     */
    public final Object target;

    public SettingsLauncher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ResultCallback cb = (ResultCallback) this.target;
                // Request code 17 returns to the result handler of the activity or fragment that
                // launched it.
                if (cb instanceof Activity) {
                    ((Activity) cb).startActivityForResult(
                        new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 17);
                } else {
                    ((Fragment) cb).startActivityForResult(
                        new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 17);
                }
                break;
            default:
                AudioPlayer ap = (AudioPlayer) this.target;
                ap.release();
                break;
        }
    }
}
