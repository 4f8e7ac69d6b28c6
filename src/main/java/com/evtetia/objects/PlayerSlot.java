package com.evtetia.objects;

/**
 * The no-argument constructor leaves player null, label empty and highlighted false.
 */
public class PlayerSlot {
    public PlayerInfo player = null;
    public String label = "";
    public boolean highlighted = false;

    public PlayerSlot(PlayerInfo player, String label) {
        this.player = player;
        this.label = label;
    }

    public PlayerSlot() {
    }
}
