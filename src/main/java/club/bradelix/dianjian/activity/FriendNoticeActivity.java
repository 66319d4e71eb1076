/*
 * Shows a pull-to-refresh, paged list of friend requests, loading the first page of 30 on creation
 * and later pages of 15. Each row shows the other user, the remark and the time, plus either a
 * status text or agree/refuse buttons. The choice depends on whether the current user's uid
 * matches the request's topicId (a request this user sent) and on the request type: 0 pending, 1
 * agreed, anything else refused. Agree and refuse each post the request id to the server
 * asynchronously, and a volatile flag for each action keeps a second request of that kind from
 * starting while the first is pending.
 */
package club.bradelix.dianjian.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.NavigationHelper;
import app.api.ResponseCallback;
import app.api.ResponseHandler;
import app.callbacks.DispatchCallback;
import app.callbacks.FriendAddRunnable;
import app.callbacks.FriendNoticeTask;
import app.callbacks.NoticeEventHandler;
import app.model.Holder;
import app.model.Mention;
import app.model.User;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.PagedAdapter;
import app.listener.BaseClickListener;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;

import java.util.ArrayList;
import java.util.Date;

public class FriendNoticeActivity extends BaseActivity {

    public static final int DEFAULT_CODE = 0;

    /**
     * Set when the matching request starts; a tap on that action is ignored while its flag is
     * true.
     */
    public volatile boolean isAgreePending = false;
    public volatile boolean isRefusePending = false;
    /**
     * Screen density read in onCreate before the adapter is built; bindItem uses it to size the
     * button area.
     */
    private float density;

    /**
     * PagedAdapter over Mention records whose last data position is treated as the bottom
     * indicator rather than a notice.
     */
    public final class NoticeAdapter extends PagedAdapter<Mention> {
        public final FriendNoticeActivity activity = FriendNoticeActivity.this;

        public final class NoticeViewHolder extends RecyclerView.ViewHolder {
            public final NoticeAdapter adapter = NoticeAdapter.this;

            CircularImageView avatarView;
            TextView nicknameView;
            TextView remarkView;
            TextView timeView;
            TextView agreeButton;
            LinearLayout buttonContainer;
            ImageView refuseButton;
            BaseClickListener itemClickListener;

            private NoticeViewHolder(ViewGroup view) {
                super(view);
                final NoticeViewHolder self = this;
                // A single listener serves the row, the agree button and the refuse button,
                // branching on the clicked view's id.
                itemClickListener = new FriendNoticeActionListener(this) {

                    private NoticeViewHolder holder;

                    {
                        this.holder = self;
                    }

                    @Override
                    public void onViewClick(View v) {
                        int position = holder.getAdapterPosition();
                        // NO_POSITION means the holder is no longer bound to a data position, so
                        // dataList cannot be indexed.
                        if (position == RecyclerView.NO_POSITION) return;
                        Mention mention = dataList.get(position);
                        int id = v.getId();
                        if (id == R.id.notice_item) {
                            NavigationHelper.loadUser(mention.user.getUid(), null, null, null);
                        } else if (id == R.id.state_view) {
                            // Agree only acts when the current uid equals the mention's postId and
                            // the request is still pending (type 0); in any other case the tap
                            // does nothing.
                            if (DYApplication.userInfo.getUid() == mention.postId.longValue()) {
                                if (mention.type == 0) {
                                    if (isAgreePending) return;
                                    isAgreePending = true;
                                    dismissTip();
                                    FriendAddRunnable onAgreed = new FriendAddRunnable(this, mention, position, 0);
                                    FriendNoticeTask onFinally = new FriendNoticeTask(this, 0);
                                    // Posts the request id asynchronously. The success callback
                                    // receives the mention and its position, and onFinally runs
                                    // whatever the outcome.
                                    HttpRequest request = new HttpRequest("https://api.service.example/friend/agree");
                                    request.method = "POST";
                                    request.addParam("applyId", String.valueOf(mention.id));
                                    request.jsonCallback = new ResponseCallback(9, onAgreed);
                                    request.errorCallback = new DispatchCallback(17);
                                    request.progressListener = null;
                                    request.onFinally = onFinally;
                                    request.start();
                                }
                            }
                        } else if (id == R.id.refuse_button) {
                            // Refuse has its own pending flag, so an agree and a refuse request
                            // can be in flight at once, but never two of the same kind.
                            if (isRefusePending) return;
                            isRefusePending = true;
                            dismissTip();
                            FriendAddRunnable onRefused = new FriendAddRunnable(this, mention, position, 1);
                            FriendNoticeTask onFinally = new FriendNoticeTask(this, 1);
                            HttpRequest request = new HttpRequest("https://api.service.example/friend/refuse");
                            request.method = "POST";
                            request.addParam("applyId", String.valueOf(mention.id));
                            request.jsonCallback = new ResponseCallback(7, onRefused);
                            request.progressListener = null;
                            request.onFinally = onFinally;
                            request.start();
                        }
                    }
                };
                avatarView = view.findViewById(R.id.avatar_view);
                nicknameView = view.findViewById(R.id.nickname_view);
                remarkView = view.findViewById(R.id.remark_view);
                timeView = view.findViewById(R.id.time_view);
                agreeButton = view.findViewById(R.id.state_view);
                buttonContainer = view.findViewById(R.id.button_container);
                refuseButton = view.findViewById(R.id.refuse_button);
                view.setOnClickListener(itemClickListener);
                agreeButton.setOnClickListener(itemClickListener);
                refuseButton.setOnClickListener(itemClickListener);
            }
        }

        private int normalViewType = 1;

        NoticeAdapter(BaseActivity activity, SideSlipRecyclerView refreshLayout, SideSlipRecyclerView list,
                      Integer firstPageCount, Integer pageCount) {
            super(activity, refreshLayout, list, firstPageCount, pageCount);

        }

        @Override
        public int getItemViewType(int position) {
            // The last data position gets type 0 and every other position gets normalViewType.
            if (position == dataList.size() - 1) return 0;
            return normalViewType;
        }

        @Override
        public boolean isFooterType(int position) {
            return position == 0;
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_friend_notice_item, parent, false);
            return new NoticeViewHolder(view);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position) {
            // 底部指示
            if (position == dataList.size() - 1) return;
            NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
            // Reads the mention through the holder's adapter position, not the position argument.
            Mention mention = dataList.get(noticeHolder.getAdapterPosition());
            User user = mention.user;
            ImageUtils.loadAvatar(user.getAvatar(), activity, noticeHolder.avatarView);
            noticeHolder.nicknameView.setText(user.getNickname());
            if (!AppUtils.isEmpty(mention.text)) noticeHolder.remarkView.setText(mention.text);
            else noticeHolder.remarkView.setText("");
            noticeHolder.timeView.setText(AppUtils.formatChatTime(new Date(), mention.time));
            // 是否是 我申请别人
            if (DYApplication.userInfo.getUid() == mention.topicId.longValue()) {
                // Current user sent this request, so the row shows only status text: no button
                // background, and a zero-width container that hides the refuse button.
                noticeHolder.agreeButton.setBackground(null);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        noticeHolder.buttonContainer.getLayoutParams();
                // Layout params are reset only when the width actually changes, which avoids a
                // relayout on every bind of a recycled row.
                if (params.width > 0) {
                    params.width = 0;
                    noticeHolder.buttonContainer.setLayoutParams(params);
                }
                // 等待验证
                if (mention.type == 0) noticeHolder.agreeButton.setText("等待验证");
                // 对方已同意
                else if (mention.type == 1) noticeHolder.agreeButton.setText("对方已同意");
                    // 对方已拒绝
                else noticeHolder.agreeButton.setText("对方已拒绝");
                // Returns so the incoming-request styling below never applies to requests the user
                // sent.
                return;
            }
            // 别人要求加我好友
            if (mention.type == 0) {
                // Pending incoming request: a rounded grey "同意" button, with the container widened
                // to 70 dp so the refuse button shows.
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(activity.getResources().getDisplayMetrics().density * 11);
                background.setColor(Color.parseColor("#EAEAEA"));
                noticeHolder.agreeButton.setBackground(background);
                noticeHolder.agreeButton.setText("同意");
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        noticeHolder.buttonContainer.getLayoutParams();
                if (params.width == 0) {
                    params.width = (int) (70 * density);
                    noticeHolder.buttonContainer.setLayoutParams(params);
                }
            } else {
                // Handled incoming request: plain status text and a collapsed container, with type
                // 1 shown as agreed and anything else as refused.
                noticeHolder.agreeButton.setBackground(null);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        noticeHolder.buttonContainer.getLayoutParams();
                if (params.width > 0) {
                    params.width = 0;
                    noticeHolder.buttonContainer.setLayoutParams(params);
                }
                // 自己已经同意
                if (mention.type == 1) noticeHolder.agreeButton.setText("已同意");
                else noticeHolder.agreeButton.setText("已拒绝");
            }
        }

        @Override
        public ArrayList<Mention> fetchPosts(int offset, int count) {
            // The holder is seeded with an empty list, so if the handler stores nothing the caller
            // gets an empty page, not null.
            Holder holder = new Holder<>();
            holder.value = new ArrayList<Mention>(0);
            HttpRequest request = new HttpRequest("https://api.service.example/friend/notice");
            request.method = "POST";
            request.addParam("offset", String.valueOf(offset));
            request.jsonCallback = new ResponseHandler(holder, 8);
            request.progressListener = null;
            request.onFinally = null;
            // The holder is read right after execute returns, so this method returns whatever the
            // response handler stored by then; the count argument is not sent.
            request.execute();
            return (ArrayList<Mention>) holder.value;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_notice);
        ImageUtils.makeStatusBarTransparent(this);
        density = ImageUtils.getScreenDensity(this);
        SideSlipRecyclerView recyclerView = findViewById(R.id.notice_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setSupportPullDownRefresh(true);
        recyclerView.setHeaderView(findViewById(R.id.header_view));
        recyclerView.arrowView = findViewById(R.id.arrow_view);
        recyclerView.loadingGif = findViewById(R.id.loading_gif);
        // The same view serves as both refresh layout and list; the first page asks for 30 items
        // and later pages for 15.
        NoticeAdapter adapter = new NoticeAdapter(this, recyclerView, recyclerView, 30, 15);
        recyclerView.setAdapter(adapter);
        adapter.loadFirstPage(new NoticeEventHandler(0));
    }

}
