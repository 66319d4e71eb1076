/*
 * Lists the users on the account's blacklist in a pull-to-refresh list and lets each one be
 * removed or opened. onCreate sets up the SideSlipRecyclerView with its header arrow and loading
 * animation, then hands paging to BlacklistAdapter. The adapter's fetchPosts posts the offset to
 * the listBlacklist endpoint. Each row's click listener either sends a remove request through
 * ApiClient, guarded by the activity-wide processing flag, or opens the user's profile. The last
 * slot of dataList is treated as a footer and is never bound to a user.
 */
package club.bradelix.dianjian.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.post.PagedAdapter;
import app.api.ApiClient;
import app.api.NavigationHelper;
import app.api.ResponseHandler;
import app.callbacks.BlacklistRefreshRunnable;
import app.model.Holder;
import app.model.User;
import app.net.HttpRequest;
import app.net.ImageUtils;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import app.listener.BaseClickListener;

public class BlacklistActivity extends BaseActivity {
	/**
	 * Set when a remove request is sent; while it is true, taps on any row's action button are
	 * ignored.
	 */
	public volatile boolean processing = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_blacklist);
		ImageUtils.makeStatusBarTransparent(this);
		final SideSlipRecyclerView content = findViewById(R.id.blacklist_container);
		content.setLayoutManager(new LinearLayoutManager(content.getContext(), LinearLayoutManager.VERTICAL, false));
		content.setSupportPullDownRefresh(true);
		View header = findViewById(R.id.blacklist_header);
		content.setHeaderView(header);
		ImageView arrowView = findViewById(R.id.blacklist_header_arrow);
		GifImageView loadingGif = findViewById(R.id.blacklist_header_loading);
		content.arrowView = arrowView;
		content.loadingGif = loadingGif;
		// The same view serves as both the attached list and the callback layout. 30 and 15 are
		// passed as page size and gap size, and loadFirstPage(null) starts the first fetch.
		BlacklistAdapter adapter = new BlacklistAdapter(this, content, content, 30, 15);
		content.setAdapter(adapter);
		adapter.loadFirstPage(null);
	}

	public final class BlacklistAdapter extends PagedAdapter<User> {
		public int viewType = 1;

		public BlacklistAdapter(BaseActivity activity, SideSlipRecyclerView attached, SideSlipRecyclerView callbackLayout, Integer pageSize, Integer gapSize) {
			super(activity, attached, callbackLayout, pageSize, gapSize);
		}

		@Override
		public final int getItemCount() {
			return dataList.size();
		}

		@Override
		public final boolean isFooterType(int viewType) {
			return viewType == 0;
		}

		/**
		 * The final position is the footer (type 0, as isFooterType checks), and every other row
		 * uses viewType 1. With 6 entries in dataList, positions 0 to 4 are users and 5 is the
		 * footer.
		 */
		@Override
		public final int getItemViewType(int position) {
			return position == dataList.size() - 1 ? 0 : viewType;
		}

		@Override
		public final ArrayList<User> fetchPosts(int offset, int limit) {
			final Holder<ArrayList<User>> array = new Holder<>();
			array.value = new ArrayList<>(0);
			HttpRequest request = new HttpRequest("https://api.example/user/listBlacklist");
			request.method = "POST";
			request.addParam("offset", String.valueOf((long) offset));
			request.jsonCallback = new ResponseHandler(array, 12);
			request.exceptionCallback = null;
			request.onFinally = null;
			request.execute();
			return array.value;
		}

		@Override
		public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
			ViewGroup content = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_item, parent, false);
			return new BlacklistViewHolder(content);
		}

		@Override
		public final void bindItem(RecyclerView.ViewHolder holder, int position) {
			// Matches getItemViewType: the footer slot holds no user to show.
			if (position == dataList.size() - 1) {
				return;
			}
			BlacklistViewHolder lHolder = (BlacklistViewHolder) holder;
			User user = dataList.get(position);
			ImageUtils.loadAvatar(user.getAvatar(), activity, lHolder.avatar);
			lHolder.nickname.setText(user.getNickname());
		}

		final BlacklistActivity outerActivity() {
			return BlacklistActivity.this;
		}

		public final class BlacklistViewHolder extends RecyclerView.ViewHolder {
			public final BlacklistAdapter adapter = BlacklistAdapter.this;
			public CircularImageView avatar;
			public TextView nickname;
			public ImageView actionButton;
			public BaseClickListener clickListener;

			public BlacklistViewHolder(ViewGroup itemView) {
				super(itemView);
				BlacklistViewHolder viewHolder = this;
				clickListener = new BaseClickListener() {
					public BlacklistViewHolder holder = viewHolder;

					@Override
					public final void onViewClick(View v) {
						// The row is looked up by its adapter position at click time, not the
						// position it was bound at.
						int position = holder.getAdapterPosition();
						BlacklistAdapter adapter = holder.outerAdapter();
						User user = adapter.dataList.get(position);
						switch (v.getId()) {
							case R.id.item_user_action:
								if (adapter.outerActivity().processing) {
									return;
								}
								adapter.outerActivity().processing = true;
								adapter.activity.dismissTip();
								// 0 is passed both to updateBlacklist and to
								// BlacklistRefreshRunnable, together with this row's position.
								// OwnerRunnable(5) receives the activity.
								ApiClient.updateBlacklist(user.getUid(), 0, new BlacklistRefreshRunnable(holder, position, 0), new app.callbacks.OwnerRunnable(5, adapter.outerActivity()));
								break;
							// Reached when the clicked view is the inflated row root carrying this
							// id; it opens that user's page.
							case R.id.item_user_content:
								NavigationHelper.loadUser(user.getUid(), null, null, null);
								break;
						}
					}
				};
				avatar = itemView.findViewById(R.id.item_user_avatar);
				nickname = itemView.findViewById(R.id.item_user_nickname);
				actionButton = itemView.findViewById(R.id.item_user_action);
				itemView.setOnClickListener(clickListener);
				actionButton.setOnClickListener(clickListener);
				actionButton.setOnClickListener(clickListener);
			}

			final BlacklistAdapter outerAdapter() {
				return BlacklistAdapter.this;
			}
		}
	}
}
