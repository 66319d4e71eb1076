/*
 * Wraps an editor's InputConnection so that content committed by a keyboard is first offered to
 * the CallbackDispatcher. Only when that returns false does the call reach the wrapped connection.
 */
package inputcontent;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final CommentOwner dispatcher;

    public ContentInputConnection(InputConnection target, CallbackDispatcher dispatcher) {
        super(target, false);
        this.dispatcher = dispatcher;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // The platform info is wrapped only on API 25 and later.
        return ((CallbackDispatcher) this.dispatcher).commitContent(
                inputContentInfo == null || Build.VERSION.SDK_INT < 25 ? null : new InputContentWrapper(new InputContentWrapper.InputContentInfoApi25(inputContentInfo)), flags, opts) || super.commitContent(inputContentInfo, flags, opts);
    }
}
