/*
 * Runs one UI follow-up for a chat list action, chosen by the kind fixed at construction. It
 * reaches the list activity and its adapter through the handler's clickListener, holder and
 * adapter chain. Kinds other than 0 both call runOnLayout on the activity before they change
 * state.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatListActivity;

public final class ActionRunnable implements Runnable {
    // 0: success notice, 1: reset loading flag, other: clear selection
    public final int kind;
    /**
     * The handler supplies the path to both the adapter and the activity, so one instance can
     * touch state on each of them.
     */
    public final club.bradelix.dianjian.activity.TopicChatActionListener handler;

    public ActionRunnable(club.bradelix.dianjian.activity.TopicChatActionListener handler2, int kind) {
        this.kind = kind;
        this.handler = handler2;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The value 3 is passed to showNotice unchanged; nothing else happens for this
                // kind.
                handler.clickListener.holder.adapter.activity.showNotice("操作成功", 3);
                return;
            case 1: {
                club.bradelix.dianjian.activity.TopicChatActionListener handler2 = handler;
                // The layout call comes first, and the adapter's clearing flag is reset
                // afterwards.
                handler2.clickListener.holder.adapter.activity.runOnLayout();
                // Within this class, only this kind clears clearing.
                handler2.clickListener.holder.adapter.clearing = false;
                return;
            }
            default: {
                club.bradelix.dianjian.activity.TopicChatActionListener handler3 = handler;
                handler3.clickListener.holder.adapter.activity.runOnLayout();
                // Any kind other than 0 and 1 lands here, including negative values.
                handler3.clickListener.holder.adapter.activity.selectedPosition = -1;
                return;
            }
        }
    }
}
