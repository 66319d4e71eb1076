/*
 * Holds a 15 dp card offset converted to pixels by screen density.
 */
package app.ui;

import app.net.ImageUtils;
import club.bradelix.dianjian.base.DYApplication;

public final class CardDimens {
    public static final int CARD_OFFSET_PX =
        (int) (ImageUtils.getScreenDensity(DYApplication.appContext) * 15);
}
