/*
 * Handles taps on clickable spans in a TextView by hand, using the text given to setText. On a
 * down or up event it maps the touch point to a character offset. A span at that offset is
 * selected on down and clicked on up, and the event is consumed. Touches elsewhere clear the
 * selection and are not consumed, so the view's own click handling still runs.
 */
package app.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 用来处理clickableSpan和点击响应事件冲突
 */
public final class SpanTouchListener implements View.OnTouchListener{
    public SpannableStringBuilder text;

    @Override
    public final boolean onTouch(View widget, MotionEvent event) {
        // Until text is set, every touch passes through.
        if (text == null) {
            return false;
        }
        final int action = event.getAction();
        if (!(widget instanceof TextView)) {
            return false;
        }
        final TextView textView = (TextView)widget;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN){
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Padding is subtracted and scroll added so x and y are in the layout's coordinates.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();
            final Layout layout = textView.getLayout();
            final int line = layout.getLineForVertical(y);
            final int off = layout.getOffsetForHorizontal(line, x);
            // 判断是否有ClickableSpan类型的字符串
            final ClickableSpan[] links = this.text.getSpans(off, off, ClickableSpan.class);
            // Only the first span found at the offset is used.
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // 有点击事件就执行
                    links[0].onClick(textView);
                } else {
                    // The selection covers the whole span while the finger is down.
                    Selection.setSelection(this.text, this.text.getSpanStart(links[0]),
                        this.text.getSpanEnd(links[0]));
                }
                return true;
            }
            // 在非span区域按下或者点击取消所有选中
            Selection.removeSelection(this.text);
        }
        return false;
    }

    public final void setText(SpannableStringBuilder spannableStringBuilder) {
        this.text = spannableStringBuilder;
    }
}
