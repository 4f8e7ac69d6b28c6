/*
 * Serializable game state that RoomFileStore writes and reads as one object. It holds tiles,
 * players, a list of choice values with one selected value, counters and a history list.
 */
package com.evtetia.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Room implements Serializable {
    public List<Card> tiles = new ArrayList<Card>();
    public List<PlayerInfo> players = new ArrayList<PlayerInfo>();
    public int mode = 1;

    public int turn;
    public List<Integer> choices = new ArrayList<Integer>();

    public Integer selectedValue = -1;

    public int level = 1;
    public int bonus = 0;
    public int rank;
    public int wins;

    public int losses;

    public List<Integer> history = new ArrayList<Integer>();

    public int stage;

    public Boolean isSelected(Integer i) {
        // The Integer comparison uses equals, so it compares values, not boxed identity.
        if (selectedValue.equals(i)) return true;
        if (!selectedValue.equals(i)) return false;
        return false;
    }

    /**
     * An index at or past the end of choices leaves the selection unchanged.
     */
    public void select(int idx) {
        if (choices.size() > idx)
            selectedValue = choices.get(idx);

    }

    /**
     * Refills the existing list in place instead of replacing it, so anything holding tiles sees
     * the new cards.
     */
    public void setTiles(List<Card> cards) {
        tiles.clear();
        for (Card c : cards) {
            tiles.add(c);
        }
    }
}
