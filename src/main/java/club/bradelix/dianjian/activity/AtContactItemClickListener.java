/*
 * Handles a tap on a contact row: it takes the user at the holder's current adapter position, has
 * the activity broadcast that user's uid and nickname, then closes the activity.
 */
package club.bradelix.dianjian.activity;

import app.model.User;

import android.view.View;

import app.listener.BaseClickListener;

public final class AtContactItemClickListener extends BaseClickListener {

    public final AtContactsListActivity.ContactsAdapter.ContactViewHolder holder;

    public AtContactItemClickListener(AtContactsListActivity.ContactsAdapter.ContactViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onViewClick(View v) {
        User user = holder.adapter.dataList.get(holder.getAdapterPosition());

        holder.adapter.activity.broadcastAtTarget(user.getUid(), user.getNickname());
        holder.adapter.activity.finish();
    }
}
