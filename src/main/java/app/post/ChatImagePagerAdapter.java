package app.post;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import app.listener.BaseClickListener;
import app.model.Message2;
import club.bradelix.dianjian.activity.ChatImageCarouselActivity;
import club.bradelix.dianjian.activity.DrawableTarget;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ZoomImageView;

/**
 * Pages of a chat's images, each shown zoomable from its file in the conversation's chat
 * directory (the message text names the file). The page opened first grows out of the on-screen
 * bounds its bubble had in the chat, when the chat recorded them under the message id as
 * {x, y, width, height}. A tap on a page closes the carousel. Pages are rebuilt on every data
 * change, since a finished download points a message at a new file.
 */
public final class ChatImagePagerAdapter extends PagerAdapter {
    public final ChatImageCarouselActivity activity;
    public final ViewPager viewPager;
    public final long conversationId;
    public final ArrayList<Message2> messages;
    public final int initialIndex;
    public final Map bounds;
    public boolean entered = false;

    public ChatImagePagerAdapter(ChatImageCarouselActivity activity, ViewPager viewPager, long conversationId,
                                 ArrayList<Message2> messages, int initialIndex, Map bounds) {
        this.activity = activity;
        this.viewPager = viewPager;
        this.conversationId = conversationId;
        this.messages = messages;
        this.initialIndex = initialIndex;
        this.bounds = bounds;
    }

    @Override
    public final int getCount() {
        return messages.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        ZoomImageView image = new ZoomImageView(container.getContext(), null);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setRefreshDrawable(true);
        container.addView(image);
        Message2 message = messages.get(position);
        File file = new File(DYApplication.getChatFileDir(conversationId), message.text);
        Glide.with(activity).load(file).into(new DrawableTarget(image));
        image.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                activity.finish();
            }
        });
        if (!entered && position == initialIndex) {
            entered = true;
            int[] from = bounds == null ? null : (int[]) bounds.get(message.msgId);
            if (from != null) {
                growFrom(image, from);
            }
        }
        return image;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Starts the page at the bubble's place and size and lets it grow to fill the pager in 250 ms.
     */
    public final void growFrom(final View page, final int[] from) {
        int width = viewPager.getWidth();
        int height = viewPager.getHeight();
        if (width == 0 || height == 0) {
            viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    growFrom(page, from);
                }
            });
            return;
        }
        int[] pagerLocation = new int[2];
        viewPager.getLocationOnScreen(pagerLocation);
        page.setPivotX(0);
        page.setPivotY(0);
        page.setScaleX(from[2] / (float) width);
        page.setScaleY(from[3] / (float) height);
        page.setTranslationX(from[0] - pagerLocation[0]);
        page.setTranslationY(from[1] - pagerLocation[1]);
        page.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(250L).start();
    }
}
