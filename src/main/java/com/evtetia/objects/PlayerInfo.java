/*
 * Serializable player record of name, active flag and score. Room.players holds it, so it is
 * written and read with the room by RoomFileStore.
 */
package com.evtetia.objects;

import java.io.Serializable;

public class PlayerInfo implements Serializable {
    public String name = "";
    public Boolean active = false;
    public int score = 0;

    public PlayerInfo(String name, Boolean active, int score) {
        this.active = active;
        this.name = name;
        this.score = score;
    }

    public PlayerInfo() {
    }
}
