/*
 * Profile page UI actions picked by kind. Kind 0 stops the voice rotation, resets the icon and
 * posts kind 3, which swaps the arrow image. Kind 1 builds a shape with rounded top corners and a
 * translucent mask for bigAvatar. Kind 2 animates from 0 to the header height with duration 350
 * through MineAnimUpdater kind 4. Other kinds resume or start the rotation.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import app.net.ImageUtils;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

/** Profile page UI updates, chosen by kind -------------------------------- */
public final class ThirdPersonMineUiTask implements Runnable {

    public final int kind;
    public final ThirdPersonMineActivity activity;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.voiceInitialized = false;
                activity.rotateAnimator.end();
                activity.voiceIcon.setRotation(0.0f);
                activity.runOnUiThread(new ThirdPersonMineUiTask(activity, 3));
                break;
            case 1:
                // The radius is 10 scaled by density; at density 3 it is 30 px. The corner array
                // holds x,y pairs, so each top corner gets x = 60 and y = 30.
                int radius = (int) (activity.density * 10.0f);
                float f = radius * 2;
                // Only the two top corners are rounded.
                ShapeDrawable corner = new ShapeDrawable(new RoundRectShape(new float[]{f, radius, f, radius, 0.0f, 0.0f, 0.0f, 0.0f}, null, null));
                int height = activity.bodyLayout.getHeight();
                int hash = 70;
                Drawable translucent = new ColorDrawable(Color.argb(hash, 0, 0, 0));
                // The mask is black at alpha 70, sized to the overlay's width and the body's
                // height.
                Bitmap mask = ImageUtils.drawableToBitmap(translucent, activity.headerOverlay.getWidth(), height);
                activity.bigAvatar.setShapeBitmap(corner, mask, null, null);
                break;
            case 2:
                ImageUtils.animateValue(350, new int[]{0, activity.stickyNavLayout.getHeaderHeight()}, new MineAnimUpdater(activity, 4), null);
                break;
            case 3:
                activity.arrowImage.setImageDrawable(activity.getDrawable(2131165351));
                break;
            default:
                // A paused animator resumes from its current angle, while start begins again from
                // the start.
                if (activity.rotateAnimator.isPaused()) {
                    activity.rotateAnimator.resume();
                } else {
                    activity.rotateAnimator.start();
                }
                break;
        }
    }

    public ThirdPersonMineUiTask(ThirdPersonMineActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

}
