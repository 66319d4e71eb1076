/*
 * Runs one of three UI updates chosen by mode, with the boolean flag steering each one. The
 * updates are closing the topic-chat post screen, updating the verification-code resend label, and
 * animating the web screen's voice panel. Modes 0 and 1 have their own cases, and every other mode
 * treats the target as a WebViewActivity. The task touches views, so it must run on the UI thread.
 */
package app.callbacks;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.activity.VerifyCodeLoginActivity;
import club.bradelix.dianjian.activity.WebViewActivity;

import app.net.ImageUtils;

public final class ViewUpdateTask implements Runnable {

    public final int mode;
    public final Object target;
    public final boolean flag;

    public ViewUpdateTask(int flag, Object handler, boolean finishAll) {
        mode = flag;
        target = handler;
        this.flag = finishAll;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                PostTopicChatActivity.ViewClickListener handler = (PostTopicChatActivity.ViewClickListener) target;

                // When flag is true the screen just closes. When it is false,
                // TopicChatListActivity is opened first and then the screen closes.
                if (flag) {
                    handler.activity.finishAfterTransition();
                } else {
                    Intent intent = new Intent(handler.activity, TopicChatListActivity.class);
                    handler.activity.startActivity(intent);
                    handler.activity.finishAfterTransition();
                }
                break;
            case 1:
                VerifyCodeLoginActivity activity = (VerifyCodeLoginActivity) target;
                // When flag is true the idle label returns in black. When it is false the label
                // shows the current countdown value in the muted color.
                if (flag) {
                    activity.resendView.setText("点击发送");
                    activity.resendView.setTextColor(Color.BLACK);
                } else {
                    activity.resendView.setText("重新获取(" + activity.countdown + ")");
                    activity.resendView.setTextColor(activity.getResources().getColor(R.color.mask_5a));
                }
                break;
            default:
                WebViewActivity key = (WebViewActivity) target;
                boolean method = flag;
                // waitingForLocation is set on every run, whatever the flag.
                key.waitingForLocation = true;
                if (key.voiceTouchLayout.getVisibility() == View.GONE) {
                    key.voiceTouchLayout.setVisibility(View.VISIBLE);
                }
                // With flag true the value animates from initialBottomMargin down to 0. With flag
                // false it animates from 0 up to initialBottomMargin, after the voice recorder is
                // reset and the file chooser callback is cleared.
                int paramName = method ? key.initialBottomMargin : 0;
                int paramValue;
                if (!method) {
                    key.voiceRecorder.reset(true);
                    paramValue = key.initialBottomMargin;
                    key.clearFileChooserCallback();
                } else {
                    paramValue = 0;
                }
                // Each intermediate value goes to AnimatorUpdateDispatcher mode 11 on the
                // activity, and WebViewFadeListener is given the target value.
                ImageUtils.animateValue(300, new int[] {paramName, paramValue}, new AnimatorUpdateDispatcher(11, key), new WebViewFadeListener(key, paramValue));
        }
    }
}
