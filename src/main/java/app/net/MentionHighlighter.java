/*
 * Highlights @name mentions and renders emoji tags in an EditText as the user types. The
 * constructor attaches a MentionWatcher: beforeTextChanged decides whether an edit calls for a new
 * mention scan, onTextChanged records the cursor, and afterTextChanged rebuilds spans into
 * highlightedText and writes them back through UiActionTask with the watcher detached. atMap keys
 * are the names to look for, and mentionRanges holds the inclusive span of each match from the
 * last scan, which beforeTextChanged uses to judge later deletions.
 */
package app.net;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.widget.EditText;

import app.api.EmojiParser;
import app.api.UiActionTask;
import app.util.PairCountComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class MentionHighlighter {
    public final MentionWatcher watcher;
    public final EditText editText;
    /**
     * Keys are mention names without the '@'; a name that no longer occurs is removed during the
     * next scan.
     */
    public final HashMap atMap = new HashMap<>(5);
    /**
     * Inclusive (start, end) of each highlighted mention, sorted after every scan.
     */
    public final LinkedList<Pair<Integer, Integer>> mentionRanges = new LinkedList<Pair<Integer, Integer>>();
    /**
     * Font height from ImageUtils.getFontHeight, used to size the emoji drawables.
     */
    public final int lineHeight;
    public int cursorPosition;
    /**
     * Set in beforeTextChanged, then consumed and reset in afterTextChanged.
     */
    public boolean needsRehighlight;
    /**
     * Last spanned text, or null when the last scan found no mentions and no emoji was applied
     * since.
     */
    public SpannableStringBuilder highlightedText;
    public boolean isDeleting;

    public MentionHighlighter(EditText editTextA) {
        editText = editTextA;
        watcher = new MentionWatcher();
        editTextA.addTextChangedListener(watcher);
        lineHeight = ImageUtils.getFontHeight(editTextA);
    }

    public final class MentionWatcher implements TextWatcher {
        @Override
        public final void afterTextChanged(Editable editable) {
            String textString = editable.toString();
            boolean reFetch = needsRehighlight;

            boolean mentionsHighlighted = false;
            boolean mentionsCleared = false;
            if (reFetch) {
                mentionRanges.clear();
                SpannableStringBuilder tempBuilder = new SpannableStringBuilder(textString);
                boolean foundMentions = false;
                Iterator ilt = atMap.entrySet().iterator();
                while (ilt.hasNext()) {
                    Map.Entry entry = (Map.Entry) ilt.next();
                    String searchString = "@" + (String) entry.getKey();
                    int startIndex = 0;
                    while (true) {
                        int k = textString.indexOf(searchString, startIndex);
                        if (k == -1) {
                            // a name that no longer occurs in the text is forgotten
                            if (startIndex == 0) {
                                ilt.remove();
                            }
                            break;
                        }
                        // Searching resumes after each match, so "@Ann hi @Ann" with name Ann
                        // yields ranges (0,3) and (8,11).
                        startIndex = k + searchString.length();
                        tempBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#636363")), k, k + searchString.length(), 18);
                        mentionRanges.add(new Pair(k, k + searchString.length() - 1));
                        foundMentions = true;
                    }
                }
                if (foundMentions) {
                    Collections.sort(mentionRanges, new PairCountComparator(3));
                } else {
                    // Finding no mentions leaves null, which marks mentionsCleared when highlights
                    // existed before.
                    tempBuilder = null;
                }
                if (tempBuilder != null) {
                    mentionsHighlighted = true;
                }
                if (highlightedText != null && tempBuilder == null) {
                    mentionsCleared = true;
                }

                highlightedText = tempBuilder;
            }
            boolean fillEdgeEmoji = false;
            ArrayList emojiTags;
            // Skipped for deletions that changed no mention highlight; otherwise every emoji tag
            // gets a drawable span covering its name plus two more characters, e.g. a tag at 4
            // named smile spans 4 to 11.
            if (!(isDeleting && !mentionsHighlighted && !mentionsCleared) && (emojiTags = EmojiParser.findEmojiTags(textString)).size() > 0) {
                if (highlightedText == null) {
                    highlightedText = new SpannableStringBuilder(textString);
                }
                for (Pair<Integer, String> tag : (ArrayList<Pair<Integer, String>>) emojiTags) {
                    highlightedText.setSpan(EmojiParser.createEmojiDrawable(lineHeight, tag.second), (int) tag.first, ((int) tag.first) + tag.second.length() + 2, 17);
                }
                fillEdgeEmoji = true;
            }
            boolean restorePlainText;
            if (mentionsHighlighted || fillEdgeEmoji) {
                SpannableStringBuilder content = highlightedText;
                final MentionHighlighter highlighter = MentionHighlighter.this;
                UiActionTask uiActionTask = new UiActionTask(highlighter, content, 2);
                // apply the new text without triggering this watcher again
                editText.removeTextChangedListener(watcher);
                uiActionTask.run();
                editText.addTextChangedListener(watcher);
                // Plain text is written back only when the mentions vanished and no emoji spans
                // were applied.
                restorePlainText = mentionsCleared && !fillEdgeEmoji;
            } else {
                restorePlainText = mentionsCleared;
            }
            if (restorePlainText) {
                final MentionHighlighter highlighter = MentionHighlighter.this;
                UiActionTask uiActionTask = new UiActionTask(highlighter, textString, 2);
                editText.removeTextChangedListener(watcher);
                uiActionTask.run();
                editText.addTextChangedListener(watcher);
            }
            // Both flags are reset so the next edit starts fresh.
            needsRehighlight = false;
            isDeleting = false;
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Last removed index, inclusive: deleting one char at 5 gives 5..5, which (3, 6)
            // contains.
            int end = start + count - 1;
            // Replacing with fewer characters than were removed counts as deleting, so turning 3
            // characters into 1 does too.
            boolean deleting = after < count;
            isDeleting = deleting;
            if (isDeleting) {
                if (mentionRanges.size() > 0) {
                    // only a deletion at or before the end of a highlighted mention needs a new pass
                    for (Pair<Integer, Integer> range : mentionRanges) {
                        // Mentions ending before the edit start are untouched: with (3,6),
                        // deleting at 8 is skipped while deleting at 5 triggers a scan.
                        if ((int) range.second < start) {
                            continue;
                        }
                        needsRehighlight = true;
                        break;
                    }
                }
            } else {
                // Any insertion or same-length replacement rescans, since the new text may
                // complete a name.
                needsRehighlight = true;
            }
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Index just after the inserted text, e.g. typing one character at 10 gives 11.
            cursorPosition = start + count;
        }
    }
}
