/*
 * Updates the age filter from a two-thumb seek bar and shows the range as "min - max".
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatFilterActivity;
import club.bradelix.dianjian.customview.DuplexSeekBar;

public final class TopicChatRangeListener implements DuplexSeekBar.OnRangeChangeListener {
    public final TopicChatFilterActivity activity;
    public final int minValue;
    public final int maxValue;

    public TopicChatRangeListener(TopicChatFilterActivity activity, int minValue, int maxValue) {
        this.activity = activity;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public void onRangeChanged(int which, int newVal) {
        int o;
        int s;

        // Thumb 1 sets the minimum and any other thumb sets the maximum; the side not moved comes
        // from the activity.
        if (which == 1) {
            activity.ageMin = newVal;
            // When no maximum has been stored yet, minValue fills its place in the label.
            o = activity.ageMax != null ? activity.ageMax : minValue;
            s = newVal;
        } else {
            activity.ageMax = newVal;
            o = newVal;
            // When no minimum has been stored yet, maxValue fills its place in the label.
            s = activity.ageMin != null ? activity.ageMin : maxValue;
        }

        activity.ageText.setText(s + " - " + o);
    }
}
