/*
 * Sets up the topic chat card list once the list has a size, or asks for more cards. Mode 0 sizes
 * the cards to the list. It installs the adapter, a swipe-card layout manager with a computed top
 * padding, and an ItemTouchHelper whose swipe callback routes left swipes to a mode-0
 * SwipeVoteCallback and swipes in general to a mode-1 one. It then requests the first cards. The
 * adapter's footer action is a mode-1 instance, which calls requestCards with the opposite flags.
 */
package app.home;

import androidx.recyclerview.widget.ItemTouchHelper;

import club.bradelix.dianjian.customview.SwipeCardLayoutManager;

import app.net.ImageUtils;
import app.ui.CardSwipeCallback;

public final class CardSetupRunnable implements Runnable {
    public final int mode;
    public final TopicChatFragment host;

    public CardSetupRunnable(TopicChatFragment topicChatFragment, int mode) {
        this.mode = mode;
        this.host = topicChatFragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final TopicChatFragment topicChatFragment = host;
                // The measured size is 0 until the list has been laid out, and a size of 0 would
                // give a negative baseHeight, so mode 0 only gives usable sizes after layout.
                int width = topicChatFragment.recyclerView.getWidth();
                int height = topicChatFragment.recyclerView.getHeight();
                int statusBarHeight = ImageUtils.getStatusBarHeight(topicChatFragment.activity.getWindow());
                // 卡片按0.618的宽高比放入可用区域
                int baseHeight = (int) (height - (98.5d * topicChatFragment.density) - statusBarHeight);
                int baseWidth = (int) (width * 0.83);
                int fitHeight = (int) (baseWidth / 0.618f);
                int padding = (int) (statusBarHeight + (topicChatFragment.density * 60.0f));
                // Example with density 2, status bar 50 and a 1000×2000 list: baseHeight = 2000 −
                // 197 − 50 = 1753, baseWidth = 830 and fitHeight = 1343. That fits, so padding =
                // 50 + 120 + (1753 − 1343)/2 = 375 and the card is 830×1343. A card that is too
                // tall is capped at baseHeight, its width is derived from that height, and no
                // centering padding is added.
                if (fitHeight > baseHeight) {
                    height = baseHeight;
                    width = (int) (baseHeight * 0.618f);
                } else {
                    padding += (baseHeight - fitHeight) / 2;
                    height = fitHeight;
                    width = baseWidth;
                }
                topicChatFragment.recyclerView.setAdapter(topicChatFragment.adapter = topicChatFragment.new ChatAdapter(topicChatFragment.activity, topicChatFragment.recyclerView, width, height));
                topicChatFragment.adapter.footerAction = new CardSetupRunnable(topicChatFragment, 1);
                topicChatFragment.recyclerView.setLayoutManager(new SwipeCardLayoutManager(padding));
                // The swipe callback is given the adapter's own item list, so it and the adapter
                // share one list.
                CardSwipeCallback cardSwipeCallback = new CardSwipeCallback<>(topicChatFragment.recyclerView, topicChatFragment.adapter.items);
                cardSwipeCallback.leftSwipeListener = new SwipeVoteCallback(topicChatFragment, 0);
                cardSwipeCallback.swipeListener = new SwipeVoteCallback(topicChatFragment, 1);
                ItemTouchHelper cardTouchHelper = new ItemTouchHelper(cardSwipeCallback);
                // Attaching to the list it is already on does nothing, so listeners are never
                // added twice.
                cardTouchHelper.attachToRecyclerView(topicChatFragment.recyclerView);
                topicChatFragment.requestCards(true, false);
                break;
            default:
                host.requestCards(false, true);
                break;
        }
    }
}
