/*
 * Handles two search-screen events chosen by kind. Kind 0 receives the typed query, shows the
 * results and the clear button when the query is non-empty, then runs the search on the current
 * tab and only stores the keyword on the others. Any other kind records a new current tab
 * position, which the next query uses to pick the tab that searches.
 */
package app.callbacks;

import app.home.TextListener;
import app.model.Callback;
import club.bradelix.dianjian.activity.SearchActivity;

import java.util.HashMap;

public final class SearchResultConsumer implements Callback {
    public final int kind;
    public final SearchActivity activity;

    public SearchResultConsumer(SearchActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        int i = 0;
        switch (this.kind) {
            case 0:
                SearchActivity searchActivity = this.activity;
                String text = (String) obj;
                HashMap states = SearchActivity.scrollStates;
                searchActivity.getClass();
                int length = text.length();
                // An empty query changes no visibility here, and every tab still receives the
                // empty keyword.
                if (length > 0) {
                    searchActivity.setResultsVisible(true);
                    // Visibility 0 is VISIBLE, so the clear button is set only when it is not
                    // already shown.
                    if (searchActivity.clearButton.getVisibility() != 0) {
                        searchActivity.clearButton.setVisibility(0);
                    }
                }
                while (i < searchActivity.tabFragments.size()) {
                    TextListener textListener = (TextListener) searchActivity.tabFragments.get(i);
                    // Only the tab at scrollPosition searches at once; the others keep the keyword
                    // for later.
                    if (searchActivity.scrollPosition == i) {
                        textListener.search(text);
                    } else {
                        textListener.setKeyword(text);
                    }
                    i++;
                }
                return;
            default:
                SearchActivity searchActivity2 = this.activity;
                Integer position = (Integer) obj;
                HashMap states2 = SearchActivity.scrollStates;
                searchActivity2.getClass();
                searchActivity2.scrollPosition = position;
                return;
        }
    }
}
