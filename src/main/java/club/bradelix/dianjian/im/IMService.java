/*
 * An Android service that offers no binding, since onBind returns null. Each start request
 * launches a new thread running a BackgroundTask built with 11 and then returns the default start
 * result. IM_SVR_VERSION is a constant set to 0.
 */
package club.bradelix.dianjian.im;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.callbacks.BackgroundTask;
import app.net.AppUtils;

public class IMService extends Service {
    public static final int IM_SVR_VERSION;

    static {
        IM_SVR_VERSION = 0;
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flag, final int startId) {
        // A fresh thread is made per start request, so repeated starts each run their own task at
        // the same time.
        new Thread(new BackgroundTask(11)).start();

        synchronized (AppUtils.class) {

        }
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
