/*
 * Shows the splash layout, then after a delay opens HomeActivity when the stored auth token has
 * type 1, or CheckTelActivity otherwise, and closes itself with a fade. The delay is 1500 ms when
 * the last launch was at least four hours ago or never recorded, and 500 ms otherwise. The current
 * time is saved as the new launch time before the message is scheduled.
 */
package club.bradelix.dianjian.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.api.GlobalConfig;
import app.model.AuthToken;
import app.net.AppUtils;
import app.net.ImageUtils;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

public class SplashActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ImageUtils.makeStatusBarTransparent(this);
        Message message = Message.obtain();
        LaunchHandler handler = new LaunchHandler();
        AuthToken authToken = DYApplication.authToken;
        // A missing token or any type other than 1 routes to CheckTelActivity.
        int what = authToken != null && authToken.type == 1 ? 1 : 2;
        message.what = what;
        String time = DYApplication.appContext.getSharedPreferences("global_config", Context.MODE_PRIVATE)
                .getString("last_launch_time", "");
        long lastLaunchTime = AppUtils.isEmpty(time) ? 0 : Long.parseLong(time);
        long currentTime = System.currentTimeMillis();
        // Four hours is 14,400,000 ms; with no stored time, lastLaunchTime is 0, so the long 1500
        // ms delay applies.
        long delay = (lastLaunchTime + 4 * 3600 * 1000) <= currentTime ? 1500 : 500;
        // Stored as a string and read back with Long.parseLong on the next launch.
        GlobalConfig.saveGlobalConfig("last_launch_time", String.valueOf(currentTime));
        handler.sendMessageDelayed(message, delay);
    }

    public final class LaunchHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
            } else if (msg.what == 2) {
                Intent intent = new Intent(SplashActivity.this, CheckTelActivity.class);
                startActivity(intent);
            }
            // Runs for every message, so the splash always closes, even for an unmatched what.
            finish();
        }
    }

    @Override
    public final void finish() {
        finishWithoutAnimation();
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
