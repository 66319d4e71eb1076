/*
 * Span for a user's name that draws in one of two grays with no underline or shadow and, only for
 * span type 0, loads that user through NavigationHelper when tapped.
 */
package app.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import app.api.NavigationHelper;

/**
 * 点击后跳转到用户信息的文本
 */
public final class ClickableUserSpan extends ClickableSpan {
    public final long userId;
    public final int spanType;

    public ClickableUserSpan(long userId, int spanType) {
        this.userId = userId;
        this.spanType = spanType;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Type 0 gets the darker gray; every other type gets a lighter gray (170, 170, 170) and
        // does nothing on click.
        if (spanType == 0) {
            ds.setColor(Color.parseColor("#636363"));
        } else {
            ds.setColor(Color.rgb(170, 170, 170));
        }
        ds.setUnderlineText(false);
        ds.clearShadowLayer();
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (spanType == 0) {
            NavigationHelper.loadUser(userId, null, null, null);
        }
    }
}
