/*
 * Orders list items by descending score. For example, scores 3, 7, 5 sort as 7, 5, 3, and equal
 * scores compare as 0.
 */
package com.evtetia.objects;

import java.util.Comparator;

public class ItemValueComparator  implements Comparator<ListItem> {

    public int compare(ListItem a, ListItem b) {
        if (a.score > b.score) {
            return -1;
        } else if (a.score == b.score) {
            return 0;
        } else {
            return 1;
        }
    }
}
