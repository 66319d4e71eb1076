/*
 * Keeps PostActivity's stored content in step with its text field and re-checks the publish button
 * after every edit.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import club.bradelix.dianjian.activity.PostActivity;

import app.net.ImageUtils;

public final class PostTextWatcher implements TextWatcher {

    public final PostActivity activity;

    public PostTextWatcher(PostActivity postActivity) {
        activity = postActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // After each edit the text is copied into content. At exactly 1000 characters the limit
        // message is shown and the keyboard is hidden; any other length, including a longer one,
        // skips that step. The publish button is always re-evaluated from hasContent.
        activity.content = editable.toString();
        if (editable.length() == 1000) {
            activity.showMessage("动态字数限制: 1000");
            ImageUtils.toggleKeyboard(activity.contentEdit, false);
        }
        activity.updatePublishButton(activity.hasContent());
    }
}
