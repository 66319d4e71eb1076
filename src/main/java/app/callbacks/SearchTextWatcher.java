/*
 * Watches SearchUserActivity's search field and acts only after each edit. Empty text clears the
 * adapter keyword, turns off pull-to-refresh, hides the text view if it is visible and reloads the
 * first page with no keyword. Non-empty text only turns pull-to-refresh back on.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import club.bradelix.dianjian.activity.SearchUserActivity;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;

public final class SearchTextWatcher implements TextWatcher {
    public final SearchUserActivity activity;
    public final SideSlipRecyclerView recyclerView;
    public final TextView textView;

    public SearchTextWatcher(SearchUserActivity activity, SideSlipRecyclerView recyclerView, TextView textView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.textView = textView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Only a zero-length string counts as empty here. A single space, for example, takes the
        // non-empty path and leaves the keyword as it was.
        if (s.toString().length() == 0) {
            this.activity.adapter.keyword = null;

            recyclerView.setSupportPullDownRefresh(false);
            if (textView.getVisibility() == View.VISIBLE) {
                textView.setVisibility(View.INVISIBLE);
            }

            this.activity.adapter.loadFirstPage(null);
        } else {
            recyclerView.setSupportPullDownRefresh(true);

        }
    }
}
