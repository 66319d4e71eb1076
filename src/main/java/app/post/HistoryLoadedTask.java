package app.post;

import java.util.ArrayList;

import app.model.Message3;

/**
 * Applies a page from ChatAdapter.loadHistory on the UI thread, oldest message first. An initial
 * page replaces the list and ends with the footer slot; a page at the head goes in front of the
 * oldest message, any other page after the newest. Time separators go in front of the first
 * message and wherever two messages are five minutes (300000 ms) or more apart. The list keeps at
 * most 50 slots: a head page drops the newest entries, which freezes the adapter, and a tail page
 * drops the oldest. A short tail page means the newest message is reached, which unfreezes it.
 */
public final class HistoryLoadedTask implements Runnable {
    public final ChatAdapter adapter;
    public final boolean initial;
    public final ArrayList list;
    public final boolean atHead;
    public final Long anchorId;

    public HistoryLoadedTask(ChatAdapter adapter, boolean initial, ArrayList list, boolean atHead, Long anchorId) {
        this.adapter = adapter;
        this.initial = initial;
        this.list = list;
        this.atHead = atHead;
        this.anchorId = anchorId;
    }

    @Override
    public final void run() {
        ChatAdapter adapter = this.adapter;
        synchronized (adapter) {
            ChatAdapter.MessageList<Message3> messages = adapter.messages;
            if (initial) {
                messages.clear();
                messages.addAll(withSeparators(list, null));
                // The footer slot stays last.
                messages.add(null);
                adapter.frozen = false;
                adapter.notifyDataSetChanged();
                adapter.recyclerView.scrollToPosition(messages.size() - 1);
                return;
            }
            if (list.isEmpty()) {
                // Nothing newer exists, so new messages may be shown live again.
                if (!atHead) {
                    adapter.frozen = false;
                }
                return;
            }
            if (atHead) {
                ArrayList<Message3> page = withSeparators(list, null);
                // The old head is a separator; it goes when the page's last message is less than
                // five minutes before the message it stood for.
                if (messages.size() > 1 && messages.get(0).type == 1026) {
                    Message3 last = page.get(page.size() - 1);
                    if (last.time.getTime() + 300000L > messages.get(0).time.getTime()) {
                        messages.remove(0);
                        adapter.notifyItemRemoved(0);
                    }
                }
                messages.addAll(0, page);
                adapter.notifyItemRangeInserted(0, page.size());
                int footer = messages.size() - 1;
                if (footer > 50) {
                    messages.removeRange(50, footer);
                    adapter.notifyItemRangeRemoved(50, footer - 50);
                    adapter.frozen = true;
                }
            } else {
                int footer = messages.size() - 1;
                Message3 newest = footer > 0 ? messages.get(footer - 1) : null;
                ArrayList<Message3> page = withSeparators(list, newest);
                messages.addAll(footer, page);
                adapter.notifyItemRangeInserted(footer, page.size());
                if (messages.size() > 50) {
                    int overflow = messages.size() - 50;
                    boolean cut = messages.get(overflow).type != 1026;
                    if (cut) {
                        overflow++;
                    }
                    messages.removeRange(0, overflow);
                    adapter.notifyItemRangeRemoved(0, overflow);
                    if (cut && messages.get(0).type != 1026) {
                        messages.add(0, ChatAdapter.createTimeMessage(messages.get(0).time));
                        adapter.notifyItemInserted(0);
                    }
                }
                // A page shorter than the 20 loadMessages asks for ends at the newest message.
                if (list.size() < 20) {
                    adapter.frozen = false;
                }
            }
        }
    }

    /**
     * The page with a separator in front of each message that starts a new five-minute gap;
     * previous is the message the page follows, or null.
     */
    public static ArrayList<Message3> withSeparators(ArrayList page, Message3 previous) {
        ArrayList<Message3> result = new ArrayList<>(page.size() * 2);
        for (Object item : page) {
            Message3 message = (Message3) item;
            if (previous == null || previous.time.getTime() + 300000L <= message.time.getTime()) {
                result.add(ChatAdapter.createTimeMessage(message.time));
            }
            result.add(message);
            previous = message;
        }
        return result;
    }
}
