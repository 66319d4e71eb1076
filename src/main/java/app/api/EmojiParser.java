package app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;

import app.ui.CenteredImageSpan;

import club.bradelix.dianjian.base.DYApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Emoji in text are written as "[name]". The picture of each is the asset emoji/name.png.
 */
public final class EmojiParser {

    /**
     * The emoji the app knows, in the order the picker shows them. Each needs its asset
     * emoji/name.png.
     */
    public static final LinkedHashSet<String> emojiNames = new LinkedHashSet<>(Arrays.asList(
            "smile", "laugh", "happy", "wink", "shy", "cool", "think", "surprise",
            "sleep", "dizzy", "wronged", "cry", "angry", "heart", "like", "clap"));

    /**
     * The known emoji tags in text: the index of each "[" and the name inside.
     */
    public static ArrayList<Pair<Integer, String>> findEmojiTags(String text) {
        ArrayList<Pair<Integer, String>> tags = new ArrayList<>();
        int start = text.indexOf('[');
        while (start != -1) {
            int end = text.indexOf(']', start + 1);
            if (end == -1) {
                break;
            }
            String name = text.substring(start + 1, end);
            if (emojiNames.contains(name)) {
                tags.add(new Pair<>(start, name));
                start = text.indexOf('[', end + 1);
            } else {
                start = text.indexOf('[', start + 1);
            }
        }
        return tags;
    }

    /**
     * A span drawing the emoji as a square of the given height, centred on the text line.
     */
    public static CenteredImageSpan createEmojiDrawable(int height, String name) {
        Bitmap bitmap;
        try {
            InputStream stream = DYApplication.appContext.getAssets().open("emoji/" + name + ".png");
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        BitmapDrawable drawable = new BitmapDrawable(DYApplication.appContext.getResources(), bitmap);
        drawable.setBounds(0, 0, height, height);
        return new CenteredImageSpan(drawable, DYApplication.density);
    }
}
