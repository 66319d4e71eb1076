package inputcontent;

import android.os.Bundle;

/**
 * Receives the rich content (an image from the keyboard) that ContentInputConnection hands over;
 * true means it was taken.
 */
public interface CommentOwner {
    boolean commitContent(InputContentWrapper inputContentWrapper, int flags, Bundle opts);
}
