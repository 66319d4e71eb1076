/*
 * Picks a contact to mention from a paged contact list, each row labelled 好友 for friends and 关注
 * otherwise, or through a search box that opens SearchUserActivity. A pick made in search returns
 * through onActivityResult. It is then sent as a local broadcast whose action ends with the reqSeq
 * from the launching intent, and the screen closes. Receivers only match when registered for that
 * exact action, suffix included. Taps on list rows go to AtContactItemClickListener.
 */
package club.bradelix.dianjian.activity;

import app.api.ResponseHandler;
import android.view.LayoutInflater;
import app.model.Holder;
import app.model.User;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.PagedAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listener.BaseClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.util.ArrayList;
import club.bradelix.dianjian.R;

public class AtContactsListActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Read from the launching intent's reqSeq extra, and 0 when that extra is absent. It forms the
     * suffix of the broadcast action.
     */
    public long requestSeq;

    public final class ContactsAdapter extends PagedAdapter<User> {
        public final AtContactsListActivity activity = AtContactsListActivity.this;
        public int itemType;

        public ContactsAdapter(BaseActivity baseActivity, PullRefreshView pullRefreshView, RecyclerView recyclerView, Integer pageSize, Integer threshold) {
            super(baseActivity, pullRefreshView, recyclerView, pageSize, threshold);
            // Every non-footer row uses view type 1.
            this.itemType = 1;
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
            // The last position is the footer row and is left unbound.
            if (position == this.dataList.size() - 1) {
                return;
            }
            ContactViewHolder contactViewHolder = (ContactViewHolder) viewHolder;
            User item = (User) this.dataList.get(position);
            ImageUtils.loadAvatar(item.getAvatar(), this.activity, contactViewHolder.avatar);
            contactViewHolder.nickname.setText(item.getNickname());
            if (item.isFriend()) {
                contactViewHolder.actionLabel.setText("好友");
            } else {
                contactViewHolder.actionLabel.setText("关注");
            }
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView recyclerView, int itemType) {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(recyclerView.getContext()).inflate(2131427475, recyclerView, false);
            return new ContactViewHolder(viewGroup);
        }

        @Override
        public final int getItemCount() {
            return this.dataList.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // Example: with 31 entries, positions 0 to 29 return 1 and position 30 returns 0.
            // isFooterType must test the same 0.
            if (position == this.dataList.size() - 1) {
                return 0;
            }
            return this.itemType;
        }

        @Override
        public final boolean isFooterType(int itemType) {
            return itemType == 0;
        }

        @Override
        public final ArrayList<User> fetchPosts(int offset, int limit) {
            Holder holder = new Holder<>();
            holder.value = new ArrayList<>(0);
            HttpRequest httpRequest = new HttpRequest("https://api.app.example/user/atContacts");
            httpRequest.method = "POST";
            httpRequest.addParam("offset", String.valueOf(offset));
            httpRequest.jsonCallback = new ResponseHandler(holder, 2);
            httpRequest.exceptionCallback = null;
            httpRequest.onFinally = null;
            httpRequest.execute();
            return (ArrayList) holder.value;
        }

        public final class ContactViewHolder extends RecyclerView.ViewHolder {
            public final ContactsAdapter adapter = ContactsAdapter.this;
            public TextView actionLabel;
            public CircularImageView avatar;
            public TextView nickname;

            public ContactViewHolder(ViewGroup viewGroup) {
                super(viewGroup);
                this.avatar = (CircularImageView) viewGroup.findViewById(R.id.item_at_contacts_avatar_civ);
                this.nickname = (TextView) viewGroup.findViewById(R.id.item_at_contacts_nickname_tv);
                this.actionLabel = (TextView) viewGroup.findViewById(R.id.item_at_contacts_type_tv);
                // The holder is handed to the row's click listener so it can tell which row was
                // tapped.
                viewGroup.setOnClickListener(new AtContactItemClickListener(this));
            }
        }
    }

    public final class SearchClickListener extends BaseClickListener {
        SearchClickListener() {
        }

        @Override
        public final void onViewClick(View view) {
            // Request code 12 is the one onActivityResult waits for. searchType 4 is passed on to
            // the search screen.
            if (view.getId() == R.id.ac_at_contacts_search_input) {
                Intent intent = new Intent(AtContactsListActivity.this, SearchUserActivity.class);
                intent.putExtra("searchType", 4);
                AtContactsListActivity.this.startActivityForResult(intent, 12);
            }
        }
    }

    public final void broadcastAtTarget(long uid, String nickname) {
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        // Example: requestSeq 7 gives an action ending in _select_at_target_7.
        Intent intent = new Intent(new StringBuilder("club.bradelix.dianjian.broadcast_local_select_at_target_")
                .append(this.requestSeq).toString());
        intent.putExtra("uid", uid);
        intent.putExtra("nickname", nickname);
        instance.sendBroadcast(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK. Only an OK result for request 12 is broadcast, and then the
        // screen finishes.
        if (-1 == resultCode && 12 == requestCode) {
            // A missing uid extra defaults to 0.
            broadcastAtTarget(intent.getLongExtra("uid", 0L), intent.getStringExtra("nickname"));
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427358);
        ImageUtils.makeStatusBarTransparent(this);
        this.requestSeq = getIntent().getLongExtra("reqSeq", 0L);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ac_at_contacts_rcy);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, 1, false);
        linearLayoutManager.setOrientation(1);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Passes 30 and 15 to the adapter as its page size and threshold arguments.
        ContactsAdapter contactsAdapter = new ContactsAdapter(this, (PullRefreshView) findViewById(R.id.ac_at_contacts_plv), recyclerView, 30, 15);
        recyclerView.setAdapter(contactsAdapter);
        contactsAdapter.loadFirstPage(null);
        ((EditText) findViewById(R.id.ac_at_contacts_search_input)).setOnClickListener(new SearchClickListener());
    }
}
