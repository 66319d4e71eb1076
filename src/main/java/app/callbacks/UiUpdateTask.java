package app.callbacks;

import android.graphics.Bitmap;
import android.widget.ImageView;

import club.bradelix.dianjian.activity.TopicChatDraftActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;

import app.home.TopicChatFragment;
import app.model.TopicChat;
import app.net.ImageUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * UI-thread steps of the topic chat cards. Kinds 0, 1 and 4 run once a card's cover has been
 * drawn and put a blurred copy of the part behind the text (the whole card when full, else its
 * bottom third) into the card's backdrop view: 0 a draft card, 1 a list card, 4 a home card.
 * Kind 3 puts a fetched batch of cards into the home card stack.
 */
public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final boolean flag;
    public final Object data;

    public UiUpdateTask(Object owner, boolean flag, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TopicChatDraftActivity.DraftAdapter.DraftViewHolder holder = (TopicChatDraftActivity.DraftAdapter.DraftViewHolder) data;
                blurBehindText(holder.coverImage, holder.blurBackground, flag);
                break;
            }
            case 1: {
                TopicChatListActivity.ChatListAdapter.ChatViewHolder holder = (TopicChatListActivity.ChatListAdapter.ChatViewHolder) data;
                blurBehindText(holder.avatarImage, holder.coverImage, flag);
                break;
            }
            case 3: {
                TopicChatFragment fragment = (TopicChatFragment) owner;
                LinkedList chats = (LinkedList) data;
                TopicChatFragment.ChatAdapter adapter = fragment.adapter;
                ArrayList<TopicChat> items = adapter.items;
                int start;
                // visitedIds holds the cards the stack shows or a swipe still waits on, so a batch
                // never brings one of them in twice. A renewal drops the shown cards first.
                synchronized (fragment.visitedIds) {
                    if (flag) {
                        for (int i = 0; i < items.size() - 1; i++) {
                            fragment.visitedIds.remove(items.get(i).id);
                        }
                        items.subList(0, items.size() - 1).clear();
                    }
                    start = items.size() - 1;
                    for (Object o : chats) {
                        TopicChat chat = (TopicChat) o;
                        if (fragment.visitedIds.add(chat.id)) {
                            // The footer placeholder stays last.
                            items.add(items.size() - 1, chat);
                        }
                    }
                }
                if (flag) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(start, items.size() - 1 - start);
                }
                break;
            }
            default: {
                TopicChatFragment.ChatAdapter.CardViewHolder holder = (TopicChatFragment.ChatAdapter.CardViewHolder) data;
                blurBehindText(holder.backgroundImage, holder.coverImage, flag);
                break;
            }
        }
    }

    public static void blurBehindText(ImageViewWithCallbacks image, ImageView backdrop, boolean full) {
        int width = image.getWidth();
        int height = image.getHeight();
        int band = full ? height : height / 3;
        Bitmap drawn = ImageUtils.captureView(image, width, height);
        Bitmap strip = Bitmap.createBitmap(drawn, 0, height - band, width, band);
        Glide.with(image.getContext()).load(strip)
                .apply(new RequestOptions().transform(new BlurTransformation(25, 3)))
                .into(backdrop);
    }
}
