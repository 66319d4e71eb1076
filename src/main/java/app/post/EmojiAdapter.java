/*
 * Emoji picker grid. It snapshots EmojiParser's emoji names in their set order and sizes the
 * RecyclerView tall enough for all rows. Each emoji's PNG is loaded from assets into a fixed-size
 * ImageView. Tapping a cell records the name as a hot emoji and, when a pick listener is set,
 * sends the bracketed name to the target EmojiToolSpace's emojiSelectListener.
 */
package app.post;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ConfigStore;
import app.api.EmojiParser;
import app.model.Callback;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.customview.EmojiToolSpace;
import inputcontent.CallbackDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import com.bumptech.glide.Glide;

public final class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface EmojiPickListener {
    }

    public final class EmojiViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public EmojiViewHolder(ImageView view) {
            super(view);
            image = view;
            view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        // The position is read at click time; the emoji list does not change after
                        // construction.
                        int idx = getAdapterPosition();
                        String emoji = (String) emojis.get(idx);
                        ConfigStore.addHotEmoji(emoji);
                        EmojiPickListener pickListener = onEmojiClick;
                        if (pickListener != null) {
                            // A name such as smile is sent as [smile].
                            String text = "[" + emoji + "]";
                            // onEmojiClick must be a CallbackDispatcher whose target is an
                            // EmojiToolSpace, since it is cast to both here.
                            Callback<String> callback = ((EmojiToolSpace) ((CallbackDispatcher) pickListener).target).emojiSelectListener;
                            if (callback != null) {
                                callback.accept(text);
                            }
                        }
                    }
                });
        }
    }

    public EmojiAdapter.EmojiPickListener onEmojiClick;
    public final ArrayList emojis;
    public final BaseActivity activity;
    public final int emojiSize;

    public EmojiAdapter(BaseActivity activity, RecyclerView recyclerView, int emojiSize, int spacing, int columnCount) {
        ArrayList array;
        LinkedHashSet<String> names = EmojiParser.emojiNames;
        // Copied into a list so adapter positions can index the set's insertion order.
        array = new ArrayList(names.size());
        array.addAll(names);
        this.emojis = array;
        this.activity = activity;
        this.emojiSize = emojiSize;
        int columns = columnCount;
        // tall enough to show every row without scrolling
        int h = ((emojiSize + spacing) * ((array.size() % columns == 0) ? (array.size() / columns) : (array.size() / columns + 1)));
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = h;
        recyclerView.setLayoutParams(params);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EmojiAdapter.EmojiViewHolder vh = (EmojiAdapter.EmojiViewHolder) holder;
        try {
            // The asset path is emoji/<name>.png. The stream is closed even if decoding throws,
            // and a missing asset surfaces as a RuntimeException.
            InputStream stream = this.activity.getAssets().open("emoji/" + (String) this.emojis.get(position) + ".png");
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
            Glide.with(this.activity).load(bitmap).into(vh.image);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cells are plain ImageViews sized emojiSize square, with no inflated layout.
        ImageView view = new ImageView(this.activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(this.emojiSize, this.emojiSize));
        return new EmojiAdapter.EmojiViewHolder(view);
    }

    @Override
    public final int getItemCount() {
        return this.emojis.size();
    }
}
