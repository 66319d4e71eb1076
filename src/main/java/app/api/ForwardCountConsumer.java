/*
 * Turns (total, done) progress pairs into progress messages for the draft post bar controller.
 * Each call scales the done/total fraction and the item count by the same factor and sends a
 * message with action 1 and imageType 1. The pending pair is shared across calls and holds a
 * one-shot text and its flag.
 */
package app.api;

import app.model.Pair2;
import app.model.PairConsumer;

public final class ForwardCountConsumer implements PairConsumer {
    public final int count;
    public final double scale;
    public final Pair2 pending;
    public final DraftPostBar controller;

    public ForwardCountConsumer(final DraftPostBar controller, final double scale, final int count, final Pair2 pending) {
        this.controller = controller;
        this.scale = scale;
        this.count = count;
        this.pending = pending;
    }

    @Override
    public void accept(final Object first, final Object second) {
        // Both values are cast from Object; a total of zero makes the float division below give
        // infinity or NaN instead of throwing.
        final Long total = (Long) first;
        final Long done = (Long) second;
        // Multiplying by 1.0F forces floating-point division, e.g. done 3, total 4, scale 0.5
        // gives 0.75 × 0.5 = 0.375.
        final double progress = done.longValue() * 1.0F / total.longValue() * scale;
        // With count 2 and scale 0.5 the maximum is 1.0.
        final double max = count * scale;
        // The pending text is attached only to the first progress event.
        final String text;
        if ((Boolean) pending.second) {
            text = (String) pending.first;
            pending.second = Boolean.FALSE;
        } else {
            text = null;
        }
        final DraftPostBar.DraftMessage event = new DraftPostBar.DraftMessage();
        event.offset = progress;
        event.scale = max;
        event.action = 1;
        event.imageType = 1;
        if (text != null) {
            event.text = text;
        }
        controller.sendUiMessage(event);
    }
}
