/*
 * Lets the user choose up to three topics from a searchable, paged topic list, or create a new
 * one, and returns them joined by "#" in the "topics" extra. The insertion-ordered set
 * selectedTopics is the shared state: every pick goes into it first and only then gets a chip in
 * topicFlowLayout, and every removal leaves it first and only then loses its chip. The chips, the
 * check marks on list rows and the confirm button's look are all derived from that set. Names
 * arrive from list rows, the add button, or CreateTopicActivity's result under request code 6. An
 * incoming "topics" extra in the same "#" format preloads the selection.
 */
package club.bradelix.dianjian.activity;

import app.callbacks.ActionConsumer;
import app.model.Topic;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.post.PagedAdapter;
import app.net.AppUtils;
import app.net.ImageUtils;

import app.listener.BaseClickListener;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.FlowLayout;
import club.bradelix.dianjian.customview.PullRefreshView;
import club.bradelix.dianjian.customview.SuggestionEditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class SelectTopicActivity extends BaseActivity {

    public TextView confirmButton;
    public static final int noSelection = 0;

    public FlowLayout topicFlowLayout;
    public LinearLayout selectedTopicsLayout;
    /**
     * LinkedHashSet keeps the pick order for the joined result and makes add() return false for a
     * name already chosen, which callers use to avoid a second chip; the 3 is only an initial
     * capacity, and the three-topic cap is checked by each caller before adding.
     */
    public final LinkedHashSet<String> selectedTopics = new LinkedHashSet<>(3);
    public TopicAdapter topicAdapter;

    public LinearLayout clearSearchLayout;
    public LinearLayout createBarLayout;
    public SuggestionEditText searchEdit;
    public TextView keywordText;
    public ImageView clearSearchIcon;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_topic);
        ImageUtils.makeStatusBarTransparent(this);

        PullRefreshView pullRefreshView = findViewById(R.id.pull_refresh_view);
        RecyclerView recyclerView = findViewById(R.id.data_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter owns the current search keyword; loadFirstPage(null) starts with no keyword,
        // so fetchPage queries with "".
        topicAdapter = new TopicAdapter(this, pullRefreshView, recyclerView);
        recyclerView.setAdapter(topicAdapter);

        topicAdapter.loadFirstPage(null);

        confirmButton = findViewById(R.id.confirm_button);
        // Confirm starts in its disabled look and switches to enabled when the first chip is
        // added.
        setConfirmEnabled(false);
        // One listener instance serves every clickable view below and dispatches on the view id.
        ActionClickListener actionClickListener = new ActionClickListener();
        confirmButton.setOnClickListener(actionClickListener);

        topicFlowLayout = findViewById(R.id.flow_layout);
        selectedTopicsLayout = findViewById(R.id.selected_topics_layout);
        clearSearchLayout = findViewById(R.id.clear_search_layout);
        createBarLayout = findViewById(R.id.create_bar_layout);
        createBarLayout.setOnClickListener(actionClickListener);

        GradientDrawable bg = new GradientDrawable();
        float density = getResources().getDisplayMetrics().density;
        bg.setColor(Color.BLACK);
        // Corner radius of 4dp converted to pixels, e.g. density 3.0 gives 12px; the array holds
        // an x and y radius for each of the four corners.
        float corner = 4 * density;
        bg.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        createBarLayout.setBackground(bg);

        LinearLayout addBtn = findViewById(R.id.add_btn);
        addBtn.setOnClickListener(actionClickListener);
        GradientDrawable btnBg = new GradientDrawable();
        float density2 = getResources().getDisplayMetrics().density;
        btnBg.setColor(Color.BLACK);
        // Rounded with 12dp, e.g. 36px at density 3.0.
        btnBg.setCornerRadius(12 * density2);
        addBtn.setBackground(btnBg);

        LinearLayout createBtn = findViewById(R.id.create_btn);
        // Uses a copy of the create bar's drawable, so both show the same black rounded shape.
        createBtn.setBackground(bg.getConstantState().newDrawable().mutate());
        createBtn.setOnClickListener(actionClickListener);

        keywordText = findViewById(R.id.keyword_text);
        searchEdit = findViewById(R.id.search_edit);
        clearSearchIcon = findViewById(R.id.clear_search_icon);
        clearSearchIcon.setOnClickListener(actionClickListener);
        searchEdit.setOnSearch(new ActionConsumer(12, this));

        RelativeLayout windowTitleBar = findViewById(R.id.title_bar);
        windowTitleBar.setOnClickListener(actionClickListener);

        Intent intent = getIntent();
        // A value such as "a#b" selects "a" then "b"; each name is put into the set before its
        // chip is built, so addTopicChip sees a non-empty set and enables confirm.
        String topics = intent.getStringExtra("topics");
        if (!AppUtils.isEmpty(topics)) {
            for (String name : topics.split("#")) {
                selectedTopics.add(name);
                addTopicChip(name);
            }
        }
    }

    @Override
    public final void finish() {
        // Hides the soft keyboard tied to the search field before the screen closes.
        ImageUtils.toggleKeyboard(searchEdit, false);
        super.finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 6 is used by both create launches in ActionClickListener, so topics made
        // through either path arrive here.
        if (resultCode == RESULT_OK && requestCode == 6) {
            String topicName = data.getStringExtra("name");
            if (AppUtils.isBlank(topicName)) return;
            // A new name is refused when three are already chosen; a name already chosen passes,
            // and add() then returns false so nothing changes.
            if (!selectedTopics.contains(topicName) && selectedTopics.size() >= 3) {
                showNotice("最多选择3个话题", 3);
                return;
            }
            if (selectedTopics.add(topicName)) {
                addTopicChip(topicName);
                resetSearchInput();
                // Reloads the unfiltered first page 700 ms later; bindItem then marks the new
                // topic's row as checked if the name appears in the list.
                searchEdit.postDelayed(() -> topicAdapter.loadFirstPage(null), 700);
            }
        }
    }

    /**
     * Changes only the colours and background; the confirm click still checks
     * selectedTopics.isEmpty() on its own, so the disabled look does not block clicks.
     */
    public final void setConfirmEnabled(boolean enable) {
        if (enable) {
            confirmButton.setTextColor(Color.WHITE);
            GradientDrawable bg = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            bg.setColor(Color.BLACK);
            bg.setCornerRadius(11 * density);
            confirmButton.setBackground(bg);
        } else {
            // Alpha 100 of 255 gives a faded grey for both text and background.
            confirmButton.setTextColor(Color.argb(100, 150, 150, 150));
            GradientDrawable bg = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            bg.setColor(Color.argb(100, 230, 230, 230));
            bg.setCornerRadius(11 * density);
            confirmButton.setBackground(bg);
        }
    }

    /**
     * Hides with INVISIBLE, so the layout keeps its space, unlike setCreateBarVisible, which uses
     * GONE; the visibility checks skip redundant setVisibility calls.
     */
    public final void setClearSearchVisible(boolean visible) {
        if (visible) {
            if (clearSearchLayout.getVisibility() != View.VISIBLE) {
                clearSearchLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (clearSearchLayout.getVisibility() == View.VISIBLE) {
                clearSearchLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void setCreateBarVisible(boolean visible) {
        if (visible) {
            if (createBarLayout.getVisibility() != View.VISIBLE) {
                createBarLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (createBarLayout.getVisibility() == View.VISIBLE) {
                createBarLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callers must add topicName to selectedTopics first, because the confirm-enable check below
     * reads the set size. The chip is tagged with the name so removeTopicChip can find it.
     */
    public final void addTopicChip(String topicName) {
        if (selectedTopicsLayout.getVisibility() != View.VISIBLE) {
            selectedTopicsLayout.setVisibility(View.VISIBLE);
        }
        int layoutId = R.layout.suggestion_item;
        View itemView = LayoutInflater.from(this).inflate(layoutId, topicFlowLayout, false);
        itemView.setTag(topicName);
        GradientDrawable bg = new GradientDrawable();
        float density = getResources().getDisplayMetrics().density;
        bg.setColor(Color.parseColor("#F6F7F8"));
        bg.setCornerRadius(12 * density);
        itemView.setBackground(bg);
        TextView textView = itemView.findViewById(R.id.text);
        textView.setText(topicName);
        topicFlowLayout.addView(itemView);
        // Tapping a chip deselects it by updating the set before removing the view, so
        // removeTopicChip sees the new size.
        itemView.setOnClickListener(v -> {
            selectedTopics.remove(topicName);
            removeTopicChip(topicName);
        });
        if (selectedTopics.size() > 0) {
            setConfirmEnabled(true);
        }
    }

    /**
     * Finds the chip by its name tag. When the set, already updated by the caller, is empty, it
     * hides the chip area and returns confirm to its disabled look.
     */
    public final void removeTopicChip(String topicName) {
        View itemView = topicFlowLayout.findViewWithTag(topicName);
        topicFlowLayout.removeView(itemView);
        if (selectedTopics.isEmpty()) {
            selectedTopicsLayout.setVisibility(View.GONE);
        }
        if (selectedTopics.isEmpty()) {
            setConfirmEnabled(false);
        }
    }

    /**
     * Clears the query, hides the clear and create controls and the keyboard, and drops the
     * adapter keyword so the next fetchPage asks for "". It does not reload the list; callers do
     * that when needed.
     */
    public final void resetSearchInput() {
        searchEdit.setText("");
        clearSearchIcon.setVisibility(View.INVISIBLE);
        setClearSearchVisible(false);
        topicAdapter.keyword = null;
        ImageUtils.toggleKeyboard(searchEdit, false);
        setCreateBarVisible(false);
    }

    /**
     * "#" is refused because it is the separator used to join the result and to split the incoming
     * extra, so a name containing it would come back as two topics.
     */
    public final boolean isValidKeyword(String keyword) {
        if (keyword.contains("#") || AppUtils.hasWhitespace(keyword)) {
            showMessage("关键词不能包含#字符或空字符");
            return false;
        }
        return true;
    }

    /**
     * Handles every clickable view registered in onCreate, keyed on the view id.
     */
    public final class ActionClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar: {
                    finish();
                    break;
                }
                case R.id.clear_search_icon: {
                    resetSearchInput();
                    topicAdapter.loadFirstPage(null);
                    break;
                }
                case R.id.add_btn: {
                    // Takes the displayed keyword without its first character, e.g. a shown "Xabc"
                    // yields "abc".
                    String topicName = keywordText.getText().toString().substring(1);
                    if (!isValidKeyword(topicName)) return;
                    // Same three-topic cap as in onActivityResult, checked before the search input
                    // is cleared.
                    if (!selectedTopics.contains(topicName) && selectedTopics.size() >= 3) {
                        showNotice("最多选择3个话题", 3);
                        return;
                    }
                    resetSearchInput();
                    // add() returning false means the name was already chosen, so no second chip
                    // is made and the list is not reloaded.
                    if (selectedTopics.add(topicName)) {
                        addTopicChip(topicName);
                        resetSearchInput();
                        topicAdapter.loadFirstPage(null);
                    }
                    break;
                }
                case R.id.create_btn: {
                    String topicName = keywordText.getText().toString().substring(1);
                    if (!isValidKeyword(topicName)) return;
                    Intent intent = new Intent(SelectTopicActivity.this, CreateTopicActivity.class);
                    intent.putExtra("action", 2);
                    intent.putExtra("name", topicName);
                    // The created topic's name comes back through onActivityResult under request
                    // code 6.
                    startActivityForResult(intent, 6);
                    break;
                }
                case R.id.confirm_button: {
                    if (selectedTopics.isEmpty()) return;
                    Intent intent = new Intent();
                    // Produces the same "#"-separated format that onCreate splits, e.g. picks "a"
                    // then "b" give "a#b".
                    String topics = AppUtils.join(selectedTopics, "#");
                    intent.putExtra("topics", topics);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                case R.id.create_bar_layout: {
                    // Unlike the add and create buttons, this uses the raw search text and opens
                    // the creator with name editing and simple create mode enabled.
                    String keyword = searchEdit.getText().toString();
                    if (!isValidKeyword(keyword)) return;
                    Intent intent = new Intent(SelectTopicActivity.this, CreateTopicActivity.class);
                    intent.putExtra("action", 2);
                    intent.putExtra("name", keyword);
                    intent.putExtra("canEditName", true);
                    intent.putExtra("simpleCreateMode", true);
                    startActivityForResult(intent, 6);
                    break;
                }
            }
        }
    }

    /**
     * Loads topic pages for the current keyword and renders each row's check state from
     * selectedTopics.
     */
    public final class TopicAdapter extends PagedAdapter<Topic> {
        public TopicAdapter(BaseActivity baseActivity, PullRefreshView pullRefreshView,
                     RecyclerView itemList) {
            super(3, baseActivity, pullRefreshView, itemList, null, null);
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            int layout = R.layout.topic_item_view;
            View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new TopicViewHolder(itemView);
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            TopicViewHolder radioGroupHolder = (TopicViewHolder) holder;
            // Rows are recycled, so each bind syncs the check mark with selectedTopics.
            // setItemChecked runs only when the check icon's visibility disagrees with the set.
            Topic topic = dataList.get(position);
            String topicName = topic.name;
            radioGroupHolder.titleView.setText(topicName);
            // An empty cover falls back to the bundled default topic icon.
            if (AppUtils.isEmpty(topic.cover)) {
                Resources resources = getResources();
                Drawable defaultIconDrawable = resources.getDrawable(R.drawable.ic_default_topic);
                ImageUtils.loadDrawable(defaultIconDrawable, radioGroupHolder.avatarView);
            } else {
                ImageUtils.loadThumbnail(topic.cover, radioGroupHolder.avatarView.getContext(),
                        radioGroupHolder.avatarView);
            }
            if (selectedTopics.contains(topicName)) {
                if (radioGroupHolder.checkIconView.getVisibility() != View.VISIBLE) {
                    TopicViewHolder.setItemChecked(radioGroupHolder, true);
                }
            } else if (radioGroupHolder.checkIconView.getVisibility() == View.VISIBLE) {
                TopicViewHolder.setItemChecked(radioGroupHolder, false);
            }
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        @Override
        public final boolean isFooterType(int position) {
            return position == 0;
        }

        @Override
        public final int getItemViewType(int position) {
            // The last data row gets view type 0 and every other row gets 1; createItemHolder
            // inflates the same layout for both.
            if (position == dataList.size() - 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public final ArrayList fetchPage(int nextPage, boolean fromCache) {
            // A null keyword, as after resetSearchInput, is sent as "".
            return ApiClient.fetchTopicList(nextPage, fromCache, keyword == null ? "" : keyword);
        }

        public final class TopicViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView titleView;
            public CircularImageView circleAvatarView;
            public ImageView checkIconView;

            public TopicViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.avatar);
                titleView = itemView.findViewById(R.id.title_text);
                circleAvatarView = itemView.findViewById(R.id.circle_avatar);
                checkIconView = itemView.findViewById(R.id.check_icon);
                TopicItemClickListener listener = new TopicItemClickListener();
                // The avatar, title and whole row share one listener; a click on a view whose id
                // matches no case does nothing.
                avatarView.setOnClickListener(listener);
                titleView.setOnClickListener(listener);
                itemView.setOnClickListener(listener);
            }

            /**
             * Checked shows the check icon on a black circle with no border; unchecked hides the
             * icon, clears the fill and draws a 1-width grey border.
             */
            public static void setItemChecked(TopicViewHolder holder, boolean checked) {
                if (checked) {
                    holder.checkIconView.setVisibility(View.VISIBLE);
                    holder.circleAvatarView.setBgColor(Color.BLACK);
                    holder.circleAvatarView.setBorder(0, 0);
                } else {
                    holder.checkIconView.setVisibility(View.INVISIBLE);
                    holder.circleAvatarView.setBgColor(null);
                    holder.circleAvatarView.setBorder(1, Color.parseColor("#BFBFBF"));
                }
            }

            public final class TopicItemClickListener extends BaseClickListener {
                @Override
                public final void onViewClick(View v) {
                    switch (v.getId()) {
                        case R.id.avatar:
                        case R.id.title_text: {
                            // The position is read at click time rather than bind time, because
                            // the holder may have been rebound to another row since.
                            int pos = TopicViewHolder.this.getAdapterPosition();
                            Topic topic = dataList.get(pos);
                            NavigationHelper.openTopic(topic.name);
                            break;
                        }
                        case R.id.circle_avatar_bg: {
                            int pos = TopicViewHolder.this.getAdapterPosition();
                            Topic topic = dataList.get(pos);
                            String topicName = topic.name;
                            if (!selectedTopics.contains(topicName)) {
                                // Adding is refused once three topics are chosen; deselecting is
                                // always allowed.
                                if (selectedTopics.size() == 3) {
                                    String message = "最多选择3个话题";
                                    showNotice(message, 3);
                                    return;
                                }
                                // Updates the row at once, then the set, then the chip, in the
                                // order addTopicChip requires.
                                setItemChecked(TopicViewHolder.this, true);
                                selectedTopics.add(topicName);
                                addTopicChip(topicName);
                            } else {
                                setItemChecked(TopicViewHolder.this, false);
                                selectedTopics.remove(topicName);
                                removeTopicChip(topicName);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
