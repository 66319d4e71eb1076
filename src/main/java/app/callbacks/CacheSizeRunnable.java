/*
 * Shows a cache size, given in bytes, as a megabyte hint with one decimal on the settings screen's
 * clear-cache item. Kind 0 takes the activity directly. Any other kind reaches the activity
 * through a click listener and then also calls runOnLayout.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.SettingsActivity;

import java.math.BigDecimal;

public final class CacheSizeRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final long size;

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
                SettingsActivity activity = (SettingsActivity) target;
                float size0 = size;
                // Bytes are divided by 1024 twice as a float and rounded half up to one decimal,
                // so 1572864 becomes "1.5M" and 1500000 (about 1.43) becomes "1.4M".
                activity.clearCacheItem.setHint(new BigDecimal("" + size0 / 1024 / 1024).setScale(1,
                        BigDecimal.ROUND_HALF_UP) + "M");
                break;
            default:
                SettingsActivity.SettingsClickListener listener = (SettingsActivity.SettingsClickListener) target;
                float size1 = size;
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, the same rounding as the kind 0
                // branch.
                listener.activity.clearCacheItem.setHint(new BigDecimal("" + size1 / 1024 / 1024).setScale(1,
                        4) + "M");
                listener.activity.runOnLayout();
                break;
        }
    }

    public CacheSizeRunnable(int kind, Object target, long size)
    {
        this.kind = kind;
        this.target = target;
        this.size = size;
    }
}
