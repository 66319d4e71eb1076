/*
 * Receives the result of an asynchronous Palette generation and passes the palette's dominant
 * color, or opaque black when there is no palette, to a CircleProgressView as the second argument
 * of setColors, with null as the first.
 */
package app.callbacks;

import club.bradelix.dianjian.customview.CircleProgressView;
import androidx.palette.graphics.Palette;

public final class CircleColorCallback implements Palette.PaletteAsyncListener {
    public final int index;
    public final CircleProgressView view;

    @Override
    public void onGenerated(Palette palette) {
        switch (index) {
            case 0:
                // A null palette falls back to opaque black, which is also the default handed to
                // palette.getDominantColor.
                if (palette != null) {
                    view.setColors(null, palette.getDominantColor(0xff000000));
                } else {
                    view.setColors(null, 0xff000000);
                }
                break;
            // Any index other than 0 ends here and runs the same code as case 0, so index never
            // changes the color applied.
            default:
                if (palette != null) {
                    view.setColors(null, palette.getDominantColor(0xff000000));
                } else {
                    view.setColors(null, 0xff000000);
                }
        }
    }

    public CircleColorCallback(CircleProgressView view, int index) {
        this.index = index;
        this.view = view;
    }
}
