package com.evtetia.countrycity;

/**
 * A table of resource ids.
 */
public final class ResourceIdTable {
    /**
     * The ids of the three linear layouts and the pager title strip, in that order.
     */
    public static final int[] resourceIds = {R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3,
            R.id.pagerTitleStrip};
}
