package com.evtetia.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds two cards plus round, letter and category indices, the used words, both players' words and
 * a bot chance that starts at 80.
 */
public class SlotPair {

    public Card first = null;
    public Card second = null;

    public List<String> usedWords = new ArrayList<String>();

    public int round = 0;
    public int letterIndex = 0;
    public int categoryIndex = 0;

    public String opponentWord;
    public String myWord;
    public int botChance;

    public SlotPair() {
        usedWords = new ArrayList<String>();
        opponentWord = "";
        myWord = "";
        botChance = 80;
    }

    /**
     * Returns first only when its rank is strictly lower, so a tie returns second. Both cards must
     * be set.
     */
    public Card lesserItem() {
        if (first.rank < second.rank) {
            return first;
        }
        return second;
    }
}
