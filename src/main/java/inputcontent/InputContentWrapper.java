/*
 * Gives keyboard-committed content one interface across platform levels. impl is either
 * InputContentInfoApi25, which forwards each call to a platform InputContentInfo, or
 * InputContentInfoLegacy, which only holds the content URI, description and link URI. The
 * three-value constructor chooses between them from the running SDK level. The other constructor
 * takes an existing API 25 delegate, as ContentInputConnection does.
 * CallbackDispatcher.commitContent reads everything through impl.
 */
package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class InputContentWrapper {
    public final InputContentInfoDelegate impl;

    /**
     * Before API 25, getInfo returns null and requestPermission does nothing. commitContent checks
     * the SDK level before calling either.
     */
    public interface InputContentInfoDelegate {
        ClipDescription getDescription();
        Object getInfo();
        Uri getContentUri();
        void requestPermission();
        Uri getLinkUri();
    }

    public static final class InputContentInfoApi25 implements InputContentInfoDelegate {
        public final InputContentInfo info;

        public InputContentInfoApi25(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.info = new InputContentInfo(contentUri, description, linkUri);
        }

        /**
         * The argument is cast to InputContentInfo, so an object of any other type throws
         * ClassCastException here.
         */
        public InputContentInfoApi25(Object obj) {
            this.info = (InputContentInfo) obj;
        }

        @Override
        public final ClipDescription getDescription() {
            return this.info.getDescription();
        }

        @Override
        public final Object getInfo() {
            return this.info;
        }

        @Override
        public final Uri getContentUri() {
            return this.info.getContentUri();
        }

        @Override
        public final void requestPermission() {
            this.info.requestPermission();
        }

        @Override
        public final Uri getLinkUri() {
            return this.info.getLinkUri();
        }
    }

    public static final class InputContentInfoLegacy implements InputContentInfoDelegate {
        public final Uri contentUri;
        public final ClipDescription description;
        public final Uri linkUri;

        public InputContentInfoLegacy(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override
        public final ClipDescription getDescription() {
            return this.description;
        }

        @Override
        public final Object getInfo() {
            // No platform object exists on this path, so the result is always null.
            return null;
        }

        @Override
        public final Uri getContentUri() {
            return this.contentUri;
        }

        /**
         * There is no URI permission to request on this path, so the call does nothing.
         */
        @Override
        public final void requestPermission() {
        }

        @Override
        public final Uri getLinkUri() {
            return this.linkUri;
        }
    }

    public InputContentWrapper(Uri contentUri, ClipDescription description, Uri linkUri) {
        // API 25 is the first level with InputContentInfo. Below it, only the three raw values are
        // kept.
        if (Build.VERSION.SDK_INT >= 25) {
            this.impl = new InputContentInfoApi25(contentUri, description, linkUri);
        } else {
            this.impl = new InputContentInfoLegacy(contentUri, description, linkUri);
        }
    }

    public InputContentWrapper(InputContentInfoApi25 delegate) {
        this.impl = delegate;
    }
}
