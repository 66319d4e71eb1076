/*
 * Refresh component contract: set a bottom view, bind a GIF with its refresh action, and set a
 * refresh callback.
 */
package app.ui;

import android.view.View;

import pl.droidsonroids.gif.GifImageView;

/**
 * 用于刷新组件效果的展示
 */
public interface RefreshView {
    void setBottomView(View view);

    void bindGifView(GifImageView gif, Runnable refresh);

    void setSimpleOnRefreshListener(Runnable callback);
}
