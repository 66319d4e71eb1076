package app.util;

import android.util.Pair;

import java.util.Comparator;

/**
 * Orders pairs for three callers. Mode 1: upload tokens named "<ut>_<index>", by index. Mode 2:
 * (name, count) pairs, the largest count first. Mode 3: (start, end) ranges, by start.
 */
public final class PairCountComparator implements Comparator<Pair> {
    public final int mode;

    public PairCountComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Pair a, Pair b) {
        switch (mode) {
            case 1:
                return Integer.compare(index((String) a.first), index((String) b.first));
            case 2:
                return Integer.compare((Integer) b.second, (Integer) a.second);
            default:
                return Integer.compare((Integer) a.first, (Integer) b.first);
        }
    }

    private static int index(String name) {
        return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
    }
}
