package com.evtetia.objects;

import java.util.ArrayList;
import java.util.List;

public class SlotPair {

    public Card first = null;
    public Card second = null;

    public List<String> labels = new ArrayList<String>();

    public int primaryCount = 0;
    public int secondaryCount = 0;
    public int tertiaryCount = 0;

    public String title;
    public String subtitle;
    public int limit;

    public SlotPair() {
        labels = new ArrayList<String>();
        title = "";
        subtitle = "";
        limit = 80;
    }

    /**
     * Both first and second must be set. When the ranks are equal, second is returned.
     */
    public Card lesserItem() {
        if (first.rank < second.rank) {
            return first;
        }
        return second;
    }
}
