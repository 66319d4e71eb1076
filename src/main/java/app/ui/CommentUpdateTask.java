/*
 * Runnable that performs one CommentPanel UI update selected by mode i: showing the input and
 * loading the first page, refreshing, setting the title count from the main or sub list's
 * nextCursor, handing off back handling, or scrolling to the initially requested comment. Callers
 * post it to the UI thread or pass it to the panel's layer animations.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.model.Post;
import app.net.AppUtils;

import java.util.List;

/**
 * 用于评论的UI更新
 */
public final class CommentUpdateTask implements Runnable {
    public final int i;
    public final CommentPanel c;

    public CommentUpdateTask(CommentPanel commentPanel, int i) {
        this.i = i;
        this.c = commentPanel;
    }

    @Override
    public void run() {
        String nextPageCount;
        switch (i) {
            case 0: {
                c.inputLayer.setVisibility(View.VISIBLE);
                // Loading is chained through ActionConsumer mode 0, which receives the first
                // page's outcome.
                c.mainList.loadFirstPage(new ActionConsumer(c, 0));
                break;
            }
            case 1:
                c.refresh();
                break;
            case 2: {
                c.refresh();
                // The title count comes from the list's nextCursor, formatted with a unit by
                // AppUtils.
                nextPageCount = AppUtils.formatCountWithUnit(c.mainList.nextCursor);
                c.titleView.setText("评论(" + nextPageCount + ")");
                break;
            }
            case 3:
                c.handleBack();
                break;
            case 4: {
                nextPageCount = AppUtils.formatCountWithUnit(c.mainList.nextCursor);
                c.titleView.setText("评论(" + nextPageCount + ")");
                break;
            }
            case 5: {
                List<Post> listData = c.mainList.dataList;
                // Scans for the first post whose seq equals initialCommentId and pins it to the
                // top with offset 0; null entries are skipped, and with no match nothing scrolls.
                for (int j = 0; j < listData.size(); j++) {
                    Post post = listData.get(j);
                    if (post != null) {
                        if (post.seq.equals(c.initialCommentId)) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) c.commentRecycler.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(j, 0);
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                nextPageCount = AppUtils.formatCountWithUnit(c.subList.nextCursor);
                c.titleView.setText("回复(" + nextPageCount + ")");
                break;
            }
        }
    }
}
