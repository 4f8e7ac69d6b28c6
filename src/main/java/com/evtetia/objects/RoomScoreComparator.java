/*
 * Orders rooms by wins minus losses, highest first. For example, 5 wins and 2 losses (3) sorts
 * before 4 and 4 (0).
 */
package com.evtetia.objects;

import java.util.Comparator;

public class RoomScoreComparator  implements Comparator<Room> {

    public int compare(Room a, Room b) {
        int aScore = a.wins - a.losses;
        int bScore = b.wins - b.losses;
        if (aScore > bScore) {
            return -1;
        } else if (aScore == bScore) {
            return 0;
        } else {
            return 1;
        }
    }
}
