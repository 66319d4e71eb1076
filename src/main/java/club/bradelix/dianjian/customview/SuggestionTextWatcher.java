/*
 * Passes each edit of a SuggestionEditText to that view's search handler. After every change, the
 * trimmed text is stored in the view's lastText and, if it passes the check below, posted as a
 * Message with arg1 0.
 */
package club.bradelix.dianjian.customview;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

import app.net.AppUtils;

public final class SuggestionTextWatcher implements TextWatcher {
    public SuggestionTextWatcher(SuggestionEditText editText) {
        this.editText = editText;
    }

    public final SuggestionEditText editText;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        editText.lastText = s.toString().trim();
        // A message is sent when the trimmed text is empty or when AppUtils.isBlank returns false
        // for it.
        if (editText.lastText.length() <= 0 || !AppUtils.isBlank(editText.lastText)) {
            Message msg = Message.obtain();
            msg.obj = editText.lastText;
            msg.arg1 = 0;
            editText.searchHandler.sendMessage(msg);
        }
    }
}
