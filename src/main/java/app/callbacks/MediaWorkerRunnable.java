/*
 * Runs one of five background or UI jobs, chosen by kind, on a loosely typed target and data. Kind
 * 0 maintains a header section in the search adapter's list, and 1 refreshes a post's like count
 * and icon in a comment panel. Kind 2 prepends a page to a paged list, 3 feeds recorded PCM into
 * an encoder input buffer, and any other kind feeds extracted samples to a shared decoder or tears
 * it down. Each branch casts target and data to the types it needs, so a mismatched pairing throws
 * ClassCastException.
 */
package app.callbacks;

import android.media.MediaCodec;
import com.bumptech.glide.Glide;
import android.util.Pair;

import club.bradelix.dianjian.activity.SearchActivity;

import app.api.AudioEncoderCallback;
import app.model.Post;
import app.net.AudioCodecCallback;
import app.ui.CommentPanel;
import app.ui.PagedDataList;

import java.util.ArrayList;

public final class MediaWorkerRunnable implements Runnable {
    public final Object target;
    public final Object data;
    public final int arg;
    public final int kind;

    /**
     * Generic form: kind picks the branch and arg is an index whose meaning depends on it (list
     * position, page argument or codec input buffer index).
     */
    public MediaWorkerRunnable(int arg, int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.arg = arg;
    }

    /**
     * Always builds a kind 0 job for the search adapter with data as the list of entries.
     */
    public MediaWorkerRunnable(SearchActivity.SearchAdapter target, int arg, ArrayList data) {
        this.kind = 0;
        this.target = target;
        this.arg = arg;
        this.data = data;
    }

    @Override
    public void run() {
        switch (kind) {
            // Whichever sub-branch runs, a SearchTaskRunnable with 4 is posted to the result list
            // afterwards, even when nothing was changed.
            case 0:
                // With no list yet and arg > 0, a four-slot list is built: default title, the data
                // list, a second title of type 2, and a null slot; with arg <= 0 the list stays
                // null.
                if (((SearchActivity.SearchAdapter) target).items == null) {
                    if (this.arg > 0) {
                        ((SearchActivity.SearchAdapter) target).items = ((SearchActivity.SearchAdapter) target).new ItemList(4);
                        ((SearchActivity.SearchAdapter) target).items.add(new SearchActivity.SearchAdapter.ListItem(1, new SearchActivity.SearchAdapter.TitleItem()));
                        ((SearchActivity.SearchAdapter) target).items.add(new SearchActivity.SearchAdapter.ListItem(2, ((ArrayList) data)));
                        ((SearchActivity.SearchAdapter) target).items.add(new SearchActivity.SearchAdapter.ListItem(1, new SearchActivity.SearchAdapter.TitleItem(2, "缤纷话题", "关注的话题")));
                        ((SearchActivity.SearchAdapter) target).items.add(null);
                        ((SearchActivity.SearchAdapter) target).notifyDataSetChanged();
                    }
                } else if (((SearchActivity.SearchAdapter.TitleItem) ((SearchActivity.SearchAdapter.ListItem) ((SearchActivity.SearchAdapter) target).items.get(0)).data).type == 1) {
                    // The first entry is a type 1 title, so the section exists: arg > 0 swaps the
                    // data of entry 1 in place and flags needsReload, otherwise the title and list
                    // at positions 0 and 1 are removed.
                    if (this.arg > 0) {
                        ((SearchActivity.SearchAdapter.ListItem) ((SearchActivity.SearchAdapter) target).items.get(1)).data = data;
                        ((SearchActivity.SearchAdapter) target).needsReload = true;
                        ((SearchActivity.SearchAdapter) target).notifyItemChanged(1);
                    } else {
                        ((SearchActivity.SearchAdapter) target).items.remove(0);
                        ((SearchActivity.SearchAdapter) target).items.remove(0);
                        ((SearchActivity.SearchAdapter) target).notifyItemRangeRemoved(0, 2);
                    }
                } else {
                    // The list exists but does not start with that section, so with arg > 0 the
                    // title and data list are inserted at positions 0 and 1.
                    if (this.arg > 0) {
                        ((SearchActivity.SearchAdapter) target).items.add(0, new SearchActivity.SearchAdapter.ListItem(1, new SearchActivity.SearchAdapter.TitleItem()));
                        ((SearchActivity.SearchAdapter) target).items.add(1, new SearchActivity.SearchAdapter.ListItem(2, ((ArrayList) data)));
                        ((SearchActivity.SearchAdapter) target).notifyItemRangeInserted(0, 2);
                    }
                }

                ((SearchActivity.SearchAdapter) target).activity.resultList.post(new SearchTaskRunnable(((SearchActivity.SearchAdapter) target), 4));
                break;
            // data must be a Post; after the count and icon change, the list row at position arg
            // is notified.
            case 1:
                ((CommentPanel.ClickListener) target).panel.likeCountView.setText(String.valueOf(((Post) data).likeCount));

                // The icon resource depends only on shareCount being exactly 1; every other value
                // gets the alternative drawable.
                if (((Post) data).shareCount == 1) {
                    Glide.with(((CommentPanel.ClickListener) target).panel.activity).load(2131165441).into(((CommentPanel.ClickListener) target).panel.likeIcon);
                } else {
                    Glide.with(((CommentPanel.ClickListener) target).panel.activity).load(2131165440).into(((CommentPanel.ClickListener) target).panel.likeIcon);
                }
                ((CommentPanel.ClickListener) target).panel.mainList.notifyItemChanged(this.arg);
                break;
            case 2:
                PagedDataList.prependPage(((PagedDataList) target), ((ArrayList) data), this.arg);
                break;
            case 3:
                Pair<byte[], Integer> samples;
                try {
                    // Blocks this worker until the recorder queues a sample pair; interruption is
                    // rethrown unchecked.
                    samples = ((AudioEncoderCallback) target).recorder.pcmQueue.take();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // A zero-length array marks end of input and queues an empty buffer flagged
                // END_OF_STREAM; otherwise only samples.second bytes are copied into input buffer
                // arg and queued with timestamp 0.
                if ((samples.first).length == 0) {
                    ((MediaCodec) data).queueInputBuffer(arg, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    ((MediaCodec) data).getInputBuffer(arg).put((samples.first), 0, samples.second);
                    ((MediaCodec) data).queueInputBuffer(arg, 0, samples.second, 0, 0);
                }
                break;
            default:
                // In state 3 the worker waits on the decoder's latch before checking the state
                // again.
                if (((AudioCodecCallback) target).decoder.state == 3) {
                    try {
                        ((AudioCodecCallback) target).decoder.latch.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                // Release order is codec, track (nulled), extractor, then both executors via
                // shutdownNow, which interrupts their running tasks; workers whose decrement
                // leaves a non-zero count release nothing.
                if (((AudioCodecCallback) target).decoder.state == 0) {
                    // The last pending worker releases the shared decoder resources
                    if (((AudioCodecCallback) target).decoder.pendingCount.decrementAndGet() == 0) {
                        ((AudioCodecCallback) target).decoder.codec.release();
                        ((AudioCodecCallback) target).decoder.track.release();
                        ((AudioCodecCallback) target).decoder.track = null;
                        ((AudioCodecCallback) target).decoder.extractor.release();
                        ((AudioCodecCallback) target).decoder.inputExecutor.shutdownNow();
                        ((AudioCodecCallback) target).decoder.outputExecutor.shutdownNow();
                    }
                } else {
                    // Sample bytes are read straight into input buffer arg of the codec passed as
                    // data.
                    int size = ((AudioCodecCallback) target).decoder.extractor.readSampleData(((MediaCodec) data).getInputBuffer(this.arg), 0);

                    // A positive size is queued with the extractor's time and flags before
                    // advancing; readSampleData returns a negative value when samples run out,
                    // which queues END_OF_STREAM instead.
                    if (size > 0) {
                        ((AudioCodecCallback) target).decoder.codec.queueInputBuffer(arg, 0, size, ((AudioCodecCallback) target).decoder.extractor.getSampleTime(), ((AudioCodecCallback) target).decoder.extractor.getSampleFlags());
                        ((AudioCodecCallback) target).decoder.extractor.advance();
                    } else {
                        ((AudioCodecCallback) target).decoder.codec.queueInputBuffer(arg, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
                break;
        }
    }
}
