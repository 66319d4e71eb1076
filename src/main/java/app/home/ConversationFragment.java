package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.listener.BaseClickListener;
import app.model.Conversation;
import app.net.AppUtils;
import app.post.ConversationAdapter;
import app.ui.PagingList;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ContactsActivity;
import club.bradelix.dianjian.activity.FriendNoticeActivity;
import club.bradelix.dianjian.customview.RoundTextView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;
import crash.report.UrlUtils;

/**
 * 消息: the conversations stored on this device, the way to the friend requests and to the
 * contacts. Local IM events keep the list and the unread badges current.
 */
public class ConversationFragment extends VisibilityAwareFragment {
    public BaseActivity activity;
    public ConversationAdapter adapter;
    /**
     * The unread badge of the messages tab, set by the tab that holds this fragment.
     */
    public RoundTextView unreadBadge;
    public TextView friendNoticeBadge;
    public LocalBroadcastManager broadcastManager;
    public ImReceiver imReceiver;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        activity = (BaseActivity) getActivity();
        SideSlipRecyclerView listView = view.findViewById(R.id.fgm_msg_con_rcy_view);
        listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        listView.setHeaderView(view.findViewById(R.id.fgm_msg_con_refresh_header));
        // Both are read when the adapter registers for pull-down refresh.
        listView.arrowView = view.findViewById(R.id.fgm_con_pull_down_arrow);
        listView.loadingGif = view.findViewById(R.id.fgm_con_pull_down_gif);
        listView.setAdapter(adapter = new ConversationAdapter(activity, listView, 30, 15));
        adapter.loadFirstPage(null);

        ClickHandler clickHandler = new ClickHandler();
        view.findViewById(R.id.fgm_msg_contacts_wrapper).setOnClickListener(clickHandler);
        view.findViewById(R.id.fgm_con_fri_nf_rl).setOnClickListener(clickHandler);
        friendNoticeBadge = view.findViewById(R.id.fgm_con_fri_nf_count_rtv);

        broadcastManager = LocalBroadcastManager.getInstance(activity);
        imReceiver = new ImReceiver();
        broadcastManager.registerReceiver(imReceiver, new IntentFilter("club.bradelix.dianjian.broadcast_local_im"));
        refreshBadges();
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(imReceiver);
    }

    @Override
    public final void onBecameVisible() {
        refreshBadges();
    }

    @Override
    public final void onBecameHidden() {
    }

    /**
     * The tab badge counts unread messages, the friend row unseen friend requests.
     */
    public final void refreshBadges() {
        showCount(unreadBadge, UrlUtils.getUnreadCount());
        showCount(friendNoticeBadge, FriendListFragment.countFriendNotices());
    }

    public static void showCount(TextView badge, long count) {
        if (badge == null) return;
        if (count > 0) {
            badge.setText(AppUtils.formatCountWithUnit(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the conversation with cid at its place by the stored order, or drops it when it is no
     * longer stored.
     */
    public final void updateConversation(long cid) {
        PagingList list = (PagingList) adapter.dataList;
        list.setTrackOffset(false);
        // The last entry is the footer.
        for (int i = 0; i < adapter.dataList.size() - 1; i++) {
            if (adapter.dataList.get(i).uid == cid) {
                adapter.removeAt(i);
                break;
            }
        }
        Conversation conversation = UrlUtils.loadConversation(cid);
        if (conversation != null) {
            int position = adapter.findInsertPosition(conversation);
            adapter.dataList.add(position, conversation);
            adapter.notifyItemInserted(position);
        }
        list.setTrackOffset(true);
    }

    public final class ClickHandler extends BaseClickListener {
        @Override
        public final void onViewClick(View v) {
            if (v.getId() == R.id.fgm_con_fri_nf_rl) {
                startActivity(new Intent(activity, FriendNoticeActivity.class));
            } else {
                startActivity(new Intent(activity, ContactsActivity.class));
            }
        }
    }

    /**
     * Message events name their peer as "sender", the others as "fid"; events without a peer only
     * change the badges.
     */
    public final class ImReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            long cid = intent.hasExtra("sender") ? intent.getLongExtra("sender", 0) : intent.getLongExtra("fid", 0);
            if (cid != 0) {
                updateConversation(cid);
            }
            refreshBadges();
        }
    }
}
