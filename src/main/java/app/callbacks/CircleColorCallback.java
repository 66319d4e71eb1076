package app.callbacks;

import club.bradelix.dianjian.customview.CircleProgressView;

/**
 * Both index branches do the same thing. The first color is always null.
 */
public final class CircleColorCallback implements k0.b_2.d_2 {
    public final int index;
    public final CircleProgressView view;

    @Override
    public void f(k0.b_2 palette) {
        switch (index) {
            case 0:
                // A null palette falls back to opaque black, which is also the default handed to
                // palette.b.
                if (palette != null) {
                    view.setColors(null, palette.b(0xff000000));
                } else {
                    view.setColors(null, 0xff000000);
                }
                break;
            default:
                if (palette != null) {
                    view.setColors(null, palette.b(0xff000000));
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
