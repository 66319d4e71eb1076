/*
 * Keeps a counter label in step with an edited text by writing the text's current length over a
 * fixed 140 after every change, so an empty field reads "0/140".
 */
package club.bradelix.dianjian.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class CharCountWatcher implements TextWatcher {

    public final TextView countView;

    public CharCountWatcher(TextView countView) {
        this.countView = countView;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Length is read from the final Editable, so typing, pasting and deleting are all counted
        // the same way.
        countView.setText(s.length() + "/140");
    }
}
