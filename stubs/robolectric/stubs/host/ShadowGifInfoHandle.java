/*
 * Stand-in for the native part of android-gif-drawable (libpl_droidsonroids_gif), which can't load
 * on a JVM: under Robolectric, GifInfoHandle's static block loads no library, and its decoder
 * reports one blank 1x1 frame, so GifDrawable and GifImageView are constructible and draw nothing.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(android.content.res.AssetFileDescriptor afd) {
    }

    @Implementation
    protected static int getWidth(long gifInfoPtr) {
        return 1;
    }

    @Implementation
    protected static int getHeight(long gifInfoPtr) {
        return 1;
    }

    @Implementation
    protected static int getNumberOfFrames(long gifInfoPtr) {
        return 1;
    }
}
