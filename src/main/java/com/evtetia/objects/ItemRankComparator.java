/*
 * Orders cards by ascending rank, so the default rank of -1 sorts before every ranked card.
 */
package com.evtetia.objects;

import java.util.Comparator;

public class ItemRankComparator  implements Comparator<Card> {

    public int compare(Card a, Card b) {
        if (a.rank < b.rank) {
            return -1;
        } else if (a.rank == b.rank) {
            return 0;
        } else {
            return 1;
        }
    }
}
