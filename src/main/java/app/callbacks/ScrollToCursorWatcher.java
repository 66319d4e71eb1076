/*
 * Keeps the line being edited visible above the soft keyboard by shifting a content view upward.
 * After each text change, while the keyboard is shown, it detects a changed line count or a moved
 * cursor line. It then measures how far the text's bottom reaches below the space left above the
 * keyboard and lowers the content view's top margin by that amount. It reads the keyboard geometry
 * from BaseActivity, so that state must be current before text changes arrive.
 */
package app.callbacks;

import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ScrollView;

import club.bradelix.dianjian.activity.BaseActivity;

public final class ScrollToCursorWatcher implements TextWatcher {
    public final ScrollView scrollView;
    public final BaseActivity activity;
    public final EditText editText;
    public final Rect lineRect;
    public int lastBoundsBottom;
    public int lastLineCount;
    public int lastLine;

    public ScrollToCursorWatcher(BaseActivity activity, EditText editText, ScrollView scrollView) {
        this.activity = activity;
        this.editText = editText;
        this.scrollView = scrollView;
        lastLineCount = 0;
        lastLine = -1;
        lastBoundsBottom = 0;
        lineRect = new Rect();
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Nothing is tracked while the keyboard is hidden, so counters may be stale when it
        // reappears.
        if (!activity.isKeyboardShown()) {
            return;
        }

        int count = editText.getLineCount();
        int selectionStart = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();
        int line = -1;
        // Without a selection the line stays -1.
        if (selectionStart != -1) {
            line = layout.getLineForOffset(selectionStart);
        }

        int top;
        // A move of the cursor line's bottom counts as a change only when the cursor stays on the
        // same line; switching lines never triggers it and does not refresh lastBoundsBottom.
        if (lastLine == line) {
            int bottom = editText.getLineBounds(line, lineRect);

            top = bottom != lastBoundsBottom ? 1 : 0;
            lastBoundsBottom = bottom;
        } else {
            top = 0;
        }

        lastLine = line;
        if (count != lastLineCount || top != 0) {
            int contentTop = scrollView.getPaddingTop() + editText.getPaddingTop();
            int screenHeight = scrollView.getHeight() - scrollView.getPaddingBottom();
            int currentLineCount = editText.getLineCount();

            // An empty editor is treated as one line tall plus top padding.
            if (currentLineCount == 0) {
                screenHeight = editText.getLineHeight() + contentTop;
            } else {
                Rect lastLineRect = new Rect();
                editText.getLineBounds(currentLineCount - 1, lastLineRect);
                // The spacing multiplier is truncated to an int and added as pixels, e.g. 1.0 adds
                // 1.
                int lastLineBottom = lastLineRect.bottom + ((int) editText.getLineSpacingMultiplier());

                // The measured bottom is capped at the scroll view's visible bottom.
                if (lastLineBottom < screenHeight) {
                    screenHeight = lastLineBottom;
                }
            }

            // Amount by which the text bottom reaches below the visible area above the keyboard
            int y;
            // keyboardState 0 uses keyboardHeight, a negative state shrinks the room further by
            // its size, and a positive state is itself used as the keyboard height. Example for
            // state 0: 800 + 200 - (1800 - 900) = 100, so the margin becomes baseTopMargin - 100.
            if (activity.keyboardState == 0) {
                y = screenHeight + activity.viewTopOnScreen - (activity.bottomLimit - activity.keyboardHeight);
            } else if (activity.keyboardState < 0) {
                y = screenHeight + activity.viewTopOnScreen - (activity.bottomLimit - activity.keyboardHeight) - activity.keyboardState;
            } else {
                y = screenHeight + activity.viewTopOnScreen - (activity.bottomLimit - activity.keyboardState);
            }

            final int shift = y;
            // Non-positive overflow restores the base margin, undoing any earlier shift.
            if (y > 0) {
                activity.contentLayoutParams.topMargin = activity.baseTopMargin - shift;
                activity.contentShiftView.setLayoutParams(activity.contentLayoutParams);
            } else {
                activity.contentLayoutParams.topMargin = activity.baseTopMargin;
                activity.contentShiftView.setLayoutParams(activity.contentLayoutParams);
            }

            // The count is saved only when a shift was computed.
            lastLineCount = count;
        }
    }
}
