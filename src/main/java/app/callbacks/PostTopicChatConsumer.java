/*
 * Applies values delivered to PostTopicChatActivity, chosen by the constructor mode. Mode 0 sets
 * the text alignment from an Integer, mode 1 applies an Integer color to the hint and the editor,
 * and mode 2 shows a saved-as-draft notice. Any other mode reacts to the soft keyboard opening or
 * closing. PostTopicChatActions.check() registers that last mode as a hide listener, so the cover
 * resize is completed once the keyboard panel has closed.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;

import app.model.Callback;

import org.json.JSONObject;

public final class PostTopicChatConsumer implements Callback {
    public final int mode;
    public final PostTopicChatActivity activity;

    @Override
    public final void accept(Object object) {
        switch (this.mode)
        {
            case 0:
                PostTopicChatActivity activity = this.activity;
                // The value is stored on the activity before it is checked, so an unrecognized
                // value is still kept in gravity but changes nothing on screen.
                int alignMode = (Integer) object;
                activity.gravity = alignMode;
                // Values 1 and 3 only set the editor's gravity, while 2, 4 and 5 also switch the
                // keyboard controller to panel 0. Value 4 has no break of its own and leaves
                // through the break after the nested checks.
                if (alignMode != 1)
                {
                    if (alignMode != 2)
                    {
                        if (alignMode != 3)
                        {
                            if (alignMode != 4)
                            {
                                if (alignMode != 5)
                                {
                                    // Any value outside 1 to 5 ends here with the editor
                                    // unchanged.
                                    break;
                                }
                                else
                                {
                                    activity.contentEdit.setGravity(83);
                                    activity.toolBar.getSoftKeyboardController().switchPanel(0);
                                    break;
                                }
                            }
                            else
                            {
                                activity.contentEdit.setGravity(85);
                                activity.toolBar.getSoftKeyboardController().switchPanel(0);
                            }
                        }
                        else
                        {
                            activity.contentEdit.setGravity(5);
                            break;
                        }
                    }
                    else
                    {
                        activity.contentEdit.setGravity(17);
                        activity.toolBar.getSoftKeyboardController().switchPanel(0);
                        break;
                    }
                }
                else
                {
                    activity.contentEdit.setGravity(3);
                    break;
                }
                break;
            case 1:
                PostTopicChatActivity activity1 = this.activity;
                activity1.textColor = (Integer) object;
                // The hint view, the typed text and the editor's hint all take the same color.
                activity1.hintView.setTextColor(activity1.textColor);
                activity1.contentEdit.setTextColor(activity1.textColor);
                activity1.contentEdit.setHintTextColor(activity1.textColor);
                break;
            case 2:
                BaseActivity activity2 = this.activity;
                JSONObject response = (JSONObject) object;
                activity2.showNotice("已存入草稿",1);
                break;
            default:
                PostTopicChatActivity activity3 = this.activity;
                // Only a close event acts; an open event is ignored.
                boolean open = (Boolean) object;
                if (!open) {
                    // Clearing every hide listener, this one included, keeps this listener from
                    // firing on later closes before the follow-up is posted.
                    activity3.toolBar.getSoftKeyboardController().hideListeners.clear();
                    activity3.coverContainer.post(new PostTopicChatAction(activity3,11));
                }
                break;
        }
    }

    public PostTopicChatConsumer(PostTopicChatActivity beautifyFragResultConsumer,int mode) {
        this.mode=mode;
        this.activity = beautifyFragResultConsumer;
    }
}
