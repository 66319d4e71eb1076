/*
 * Backs the message list's conversation rows. Pages are read from local SQLite, joining each
 * conversation to its last message and its user. Each row shows an avatar, name, time, unread
 * badge, pin state and an optional countdown ring. ConversationItemClickListener handles row
 * clicks: it deletes, pins or unpins, or opens a profile or chat. pendingIds is shared between
 * binding and deletion under its own lock, and it limits server user-info requests to one per
 * conversation id until the id is removed. The last list position is always the footer.
 */
package app.post;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.JsonResultCallback;
import app.api.NavigationHelper;
import app.callbacks.MultiActionCallback;
import app.callbacks.PostResultConsumer;
import app.im.sync.JsonResultConverter;
import app.model.Conversation;
import app.model.Message3;
import app.model.User;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.tasks.ProgressUpdater;
import app.ui.PagingList;
import app.listener.BaseClickListener;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;
import crash.report.UrlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import club.bradelix.dianjian.R;

public final class ConversationAdapter extends PagedAdapter<Conversation> {
    /**
     * Looks up each row view once and wires the left area, pin button, delete button, avatar and
     * nickname to one shared listener, which dispatches on view id.
     */
    public final class ConversationViewHolder extends RecyclerView.ViewHolder {
        public ImageView topIcon;
        public ImageView avatar;
        public TextView nickname;
        public TextView time;
        public TextView lastMessage;
        public TextView unreadBadge;
        public LinearLayout topLayout;
        public LinearLayout deleteLayout;
        public CircleProgressView countdown;

        public ConversationViewHolder(View view) {
            super(view);
            LinearLayout ly = (LinearLayout) view.findViewById(R.id.item_fgm_msg_con_item_left_view);
            this.avatar = (ImageView)view.findViewById(R.id.item_fgm_msg_con_avatar);
            this.nickname = (TextView)view.findViewById(R.id.item_fgm_msg_con_nickname);
            this.time = (TextView)view.findViewById(R.id.item_fgm_msg_con_time);
            this.lastMessage = (TextView)view.findViewById(R.id.item_fgm_msg_con_content);
            this.unreadBadge = (TextView)view.findViewById(R.id.item_fgm_msg_con_count);
            this.topLayout = (LinearLayout)view.findViewById(R.id.fgm_msg_con_item_top_ll);
            this.topIcon = (ImageView)view.findViewById(R.id.fgm_msg_con_item_top_iv);
            this.deleteLayout = (LinearLayout)view.findViewById(R.id.fgm_msg_con_item_del_ll);
            this.countdown = (CircleProgressView)view.findViewById(R.id.item_fgm_msg_con_tpc_cpv);
            // A non-zero starting value; bindItem sets the real progress wherever the ring is
            // shown.
            this.countdown.setProgress(0.1f);
            // One listener serves all five views, so a holder allocates only a single listener.
            ConversationItemClickListener listener = new ConversationItemClickListener(this);
            ly.setOnClickListener(listener);
            this.topLayout.setOnClickListener(listener);
            this.deleteLayout.setOnClickListener(listener);
            this.avatar.setOnClickListener(listener);
            this.nickname.setOnClickListener(listener);
        }
    };

    /**
     * Resolves the row from the holder's adapter position at click time, not at bind time, so the
     * position stays correct after rows are moved by pinning.
     */
    public final class ConversationItemClickListener extends BaseClickListener {
        public final ConversationAdapter adapter = ConversationAdapter.this;
        public RecyclerView.ViewHolder holder;

        public ConversationItemClickListener(RecyclerView.ViewHolder lvh) {
            this.holder = lvh;
        }

        @Override
        public final void onViewClick(View v) {
            final int pos = holder.getAdapterPosition();
            // NO_POSITION occurs while a row is being removed or before layout; such clicks are
            // ignored.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // The conversation is captured now, so the delete task below uses this object even if
            // the list changes before it runs.
            final Conversation conversation = (Conversation) dataList.get(pos);
            switch (v.getId()) {
                case R.id.fgm_msg_con_item_del_ll:
                    // Deletion starts only after the user confirms the dialog. The broadcast, data
                    // removal and row update then run through HttpRequest.runAsync.
                    activity.showLoadingDialog("删除会话同时会删除消息记录，确定删除？", new Runnable() {
                            @Override
                            public void run() {
                                HttpRequest.runAsync(new Runnable() {
                                        @Override
                                        public void run() {
                                            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                                            // Sends local IM listeners event 0xb with this
                                            // conversation's unread count, before the friend data
                                            // is deleted.
                                            Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                                            intent.putExtra("event", 0xb);
                                            intent.putExtra("unreadCount", conversation.unreadCount);
                                            broadcaster.sendBroadcast(intent);
                                            DYApplication.deleteFriendData(conversation.uid);
                                            // The row removal is posted to the UI thread as
                                            // ProgressUpdater mode 4, using the position captured
                                            // at click time.
                                            Runnable updater = new ProgressUpdater(pos, 4, ConversationItemClickListener.this);
                                            activity.runOnUiThread(updater);
                                            activity.refreshLayout();
                                            // Removing the uid lets a later bind of the same
                                            // conversation request user info again.
                                            synchronized (pendingIds) {
                                                pendingIds.remove(conversation.uid);
                                            }
                                        }
                                    });
                            }
                        }, true);
                    break;
                case R.id.fgm_msg_con_item_top_ll:
                    long cid = conversation.uid;
                    // Sort 0 means unpinned. Pinning writes one more than the current maximum
                    // sort, so the newest pin comes first under the query's sort desc. For
                    // example, a maximum of 3 gives 4. Unpinning writes 0.
                    boolean isPinning = conversation.sort == 0;
                    int nextSort = 0;
                    if (isPinning) {
                        Cursor cursor = DYApplication.database.rawQuery("select max(`sort`) as ms from zy_conversation", new String[0]);
                        if (cursor.moveToFirst()) {
                            nextSort = 1 + cursor.getInt(cursor.getColumnIndex("ms"));
                        }
                        cursor.close();
                    }
                    // The database row is written before the in-memory list is rearranged, so the
                    // next page query already sees the new order.
                    DYApplication.database.execSQL("update zy_conversation set sort = ? where cid = ?", new Object[]{Integer.valueOf(nextSort), Long.valueOf(cid)});
                    // conversation.sort still holds the old value here, so this branch is the pin
                    // case.
                    if (conversation.sort == 0) {
                        conversation.sort = nextSort;
                        ((PagingList)dataList).setTrackOffset(false);
                        Conversation removedItem = (Conversation) ((PagedList)dataList).remove(pos);
                        notifyItemRemoved(pos);
                        dataList.add(0, removedItem);
                        ((PagingList)dataList).setTrackOffset(true);
                        notifyItemInserted(0);
                        // Scrolls up by one row height so the newly pinned row at the top comes
                        // into view.
                        recyclerView.smoothScrollBy(0, -holder.itemView.getHeight());
                    } else {
                        conversation.sort = nextSort;
                        ((PagingList)dataList).setTrackOffset(false);
                        Conversation removedItem = (Conversation) ((PagedList)dataList).remove(pos);
                        notifyItemRemoved(pos);
                        // put it back before the first unpinned conversation older than it
                        int placeIndex = 0;
                        while (placeIndex < dataList.size()) {
                            Conversation item = (Conversation) dataList.get(placeIndex);
                            // A null entry also stops the scan. Example: with one pinned row
                            // followed by unpinned rows at 10:05 and 10:00, unpinning a 10:02
                            // conversation passes the pinned row and 10:05, stops at 10:00, and
                            // inserts at index 2.
                            if (item == null || (item.sort == 0 && item.time.before(conversation.time))) {
                                break;
                            }
                            placeIndex++;
                        }
                        dataList.add(placeIndex, removedItem);
                        ((PagingList)dataList).setTrackOffset(true);
                        notifyItemInserted(placeIndex);
                    }
                    break;
                case R.id.item_fgm_msg_con_avatar:
                case R.id.item_fgm_msg_con_nickname:
                    NavigationHelper.loadUser(conversation.uid, null, null, null);
                    break;
                case R.id.item_fgm_msg_con_item_left_view:
                    NavigationHelper.openChat(conversation);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uids whose user info has been requested. Access is synchronized on the set itself because
     * both bindItem and the delete task touch it.
     */
    public final HashSet pendingIds = new HashSet();
    /**
     * Screen density, used to turn the 38dp avatar size and the 10dp-style sizes into pixels.
     */
    public float density;

    public ConversationAdapter(BaseActivity act, SideSlipRecyclerView rv, Integer initialPageSize, Integer defaultPageSize) {
        super(act, rv, rv, initialPageSize, defaultPageSize);
        this.density = ImageUtils.getScreenDensity(act);
        this.refreshListener = new MultiActionCallback(this, act, 2);
    }

    /**
     * Linear scan for the first index whose conversation the target does not compare greater than,
     * using Conversation.compareTo. The scan stops at size minus one at the latest, so an empty or
     * one-item list gives 0 and the last slot is never passed.
     */
    public final int findInsertPosition(Conversation target) {
        int pos = 0;
        while (pos < dataList.size() - 1 && target.compareTo((Conversation) dataList.get(pos)) > 0) {
            pos++;
        }
        return pos;
    }

    /**
     * Shows or hides the ring around the avatar. When shown, the avatar shrinks from match_parent
     * (-1) to 38dp to fit inside the ring; when hidden, it returns to match_parent. Width -1 marks
     * the current state, so params are only reset on a change. With density 3, 38dp becomes 114
     * px.
     */
    public final void updateCountdownView(ConversationViewHolder holder, boolean showCountdown) {
        if (showCountdown) {
            if (holder.countdown.getVisibility() != View.VISIBLE) {
                holder.countdown.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams params = holder.avatar.getLayoutParams();
            if (params.width == -1) {
                params.height = (int) (38 * density);
                params.width = (int) (38 * density);
                holder.avatar.setLayoutParams(params);
            }
            // Default red ring colors; the type 3 branch in bindItem overrides them afterwards.
            holder.countdown.setColors(Color.parseColor("#f05053"), Color.parseColor("#ffdde1"));
        } else {
            if (holder.countdown.getVisibility() == View.VISIBLE) {
                holder.countdown.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams params = holder.avatar.getLayoutParams();
            if (params.width != -1) {
                params.height = -1;
                params.width = -1;
                holder.avatar.setLayoutParams(params);
            }
        }
    }

    /**
     * The last position is the footer, type 0x0401. Every other position uses its latest message's
     * type, and bindItem treats any value up to 0xff as a conversation row.
     */
    @Override
    public final int getItemViewType(int position) {
        if (position == dataList.size() - 1) {
            return 0x0401;
        } else {
            return ((Conversation) dataList.get(position)).latestMessage.type;
        }
    }

    /**
     * Reads one page with LIMIT offset, count, so offset 20 and limit 10 return rows 21 to 30.
     * Pinned conversations come first by sort descending, then newer times. The left joins keep
     * conversations whose message or user row is missing, leaving those columns null for
     * UrlUtils.parseConversation.
     */
    @Override
    public final ArrayList<Conversation> fetchPosts(int offset, int limit) {
        SQLiteDatabase db = DYApplication.database;
        ArrayList<Conversation> conversations = new ArrayList<>();
        String sql = "select c.cid as cid, c.sort as sort, c.type as conType, c.time as time, c.unreadCount as unreadCount, c.extra as conExtra, m.direction as direction, m.type as msgType, m.content as content, m.time as msgTime, m.extra as msgExtra, u.uid as uid, u.avatar as avatar, u.nickname as nickname from zy_conversation as c left join zy_message as m on c.mid = m.id left join zy_users as u on c.cid = u.uid order by sort desc, time desc limit ?, ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf((long) offset), String.valueOf(limit)});
        // moveToFirst is false on an empty result, which yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                Conversation conversation = UrlUtils.parseConversation(cursor);
                conversations.add(conversation);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return conversations;
    }

    @Override
    public final void bindItem(RecyclerView.ViewHolder holder, int position) {
        // The footer type 0x0401 is above 0xff, so footer rows get no binding here.
        if (getItemViewType(position) <= 0xff) {
            final ConversationViewHolder cvh = (ConversationViewHolder) holder;
            final Conversation conversation = (Conversation) dataList.get(position);
            Message3 latest = conversation.latestMessage;
            final User userInfo = conversation.user;
            // Without a known user, the row shows the uid in grey with a placeholder avatar until
            // the server lookup below supplies one.
            if (userInfo != null) {
                if (userInfo.getAvatar() != null) {
                    ImageUtils.loadAvatar(userInfo.getAvatar(), activity, cvh.avatar);
                }
                if (userInfo.getNickname() != null) {
                    cvh.nickname.setText(userInfo.getNickname());
                }
                cvh.nickname.setTextColor(Color.BLACK);
            } else {
                cvh.nickname.setTextColor(Color.rgb(180, 180, 180));
                cvh.nickname.setText(String.valueOf(conversation.uid));
                Glide.with(activity).load(activity.getResources().getDrawable(2131165343)).into(cvh.avatar);
            }
            // This uid gets a resource color for its name and, further down, a full ring in that
            // color.
            if (conversation.uid == 10000001L) {
                cvh.nickname.setTextColor(activity.getResources().getColor(2131034195));
            }
            // Type 2 shows a countdown: status 1 in extra means running, and progress is elapsed
            // time over the span from startTime to deadline, capped at 1. For example, start 0,
            // deadline 60000 and now 30000 give 0.5; past the deadline it stays at 1.
            if (conversation.type == 2) {
                JSONObject extra = conversation.extra;
                if (extra != null) {
                    boolean processing = extra.optInt("status") == 1;
                    updateCountdownView(cvh, processing);
                    if (processing) {
                        long startMs = extra.optLong("startTime");
                        long deadlineMs = extra.optLong("deadline");
                        long now = System.currentTimeMillis();
                        float progress = (1.0f * (float)((now - startMs))) / (float)(deadlineMs - startMs);
                        if (progress > 1) {
                            progress = 1;
                        }
                        cvh.countdown.setProgress(progress);
                    } else {
                        cvh.countdown.setProgress(0.0f);
                    }
                }
            } else if (conversation.type == 3 || conversation.uid == 10000001L) {
                // Type 3 and the special uid get a full ring in a fixed color: the uid's resource
                // color, otherwise dark grey.
                updateCountdownView(cvh, true);
                int colorPrimary = conversation.uid == 10000001L ? activity.getResources().getColor(2131034195) : Color.parseColor("#434343");
                cvh.countdown.setColors(null, colorPrimary);
                cvh.countdown.setProgress(1.0f);
            } else {
                updateCountdownView(cvh, false);
            }
            // The time label is formatted relative to the current moment, so it is recomputed on
            // every bind.
            CharSequence date = AppUtils.formatChatTime(new Date(), conversation.time);
            cvh.time.setText(date);
            // Badge text is empty for zero, the count itself up to 99, and "99+" above that; 150
            // shows "99+".
            String unread = "";
            if (conversation.unreadCount > 99) {
                unread = "99+";
            } else if (conversation.unreadCount != 0) {
                unread = String.valueOf(conversation.unreadCount);
            }

            cvh.unreadBadge.setText(unread);

            // The topIcon tag records which pin state the recycled row currently shows, so the
            // icon and background change only when that state differs.
            if (conversation.sort == 0 && "top".equals(cvh.topIcon.getTag())) {
                cvh.topIcon.setTag("");
                cvh.topIcon.setImageDrawable(activity.getDrawable(2131165362));
                cvh.itemView.setBackgroundColor(Color.WHITE);
            } else if (conversation.sort > 0 && !"top".equals(cvh.topIcon.getTag())) {
                cvh.topIcon.setTag("top");
                cvh.topIcon.setImageDrawable(activity.getDrawable(2131165363));
                cvh.itemView.setBackgroundColor(Color.parseColor("#F0F0F0"));
            }

            // Types -96, -88, -89 and -90 get fixed or status-based texts. All other types fall
            // through to text, image or voice previews.
            if (latest.type == -96) {
                cvh.lastMessage.setText("你们已经成为好友");
            } else if (latest.type == -88) {
                cvh.lastMessage.setText(latest.getExtra().optInt("status") == 1 ? "你们之间产生了共鸣" : "共鸣已结束");
            } else if (latest.type == -89) {
                cvh.lastMessage.setText(Message3.describeServiceStatus(latest.getExtra().optInt("status")));
            } else if (latest.type == -90) {
                cvh.lastMessage.setText(Message3.describeNotice(latest.getExtra()));
            } else {
                CharSequence tipText = "";
                // Text types -127 and -93 go through SquareFeedAdapter.buildMentionText, sized to
                // the preview's font height. Types not listed here leave the preview empty.
                if (conversation.latestMessage.type == -127 || conversation.latestMessage.type == -93) {
                    String messageText = conversation.latestMessage.content;
                    tipText = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(cvh.lastMessage), messageText, null);
                } else if (conversation.latestMessage.type == -126 || conversation.latestMessage.type == -92) {
                    tipText = "[图片]";
                } else if (conversation.latestMessage.type == -125) {
                    tipText = "[语音]";
                }
                cvh.lastMessage.setText(tipText);
            }
            // fetch the latest user info only once per conversation
            boolean require = false;
            synchronized (pendingIds) {
                // HashSet.add returns false for a uid already requested, so repeated binds of the
                // same conversation send at most one request.
                if (pendingIds.add(conversation.uid)) {
                    require = true;
                }
            }
            if (require) {
                HttpRequest hr = new HttpRequest("https://api.app.example/user/getInfo");
                hr.method = "POST";
                hr.addParam("uid", String.valueOf(conversation.uid));
                hr.addParam("withCon", "1");
                // Success goes to UserInfoHandler with the user shown now, for comparison; failure
                // goes to PostResultConsumer. Both receive the bind-time position so they can
                // refresh that row.
                JsonResultConverter c = new JsonResultConverter(new UserInfoHandler(this, userInfo, conversation, position), 15);
                hr.jsonCallback = c;
                hr.errorCallback = new JsonResultCallback(new PostResultConsumer(this, conversation, position), 1);
                // No exception or finally handlers are attached; only the success and error
                // callbacks react.
                hr.exceptionCallback = null;
                hr.onFinally = null;
                hr.start();
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427491, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public final boolean isFooterType(int viewType) {
        return viewType == 0x0401;
    }
}
