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

    /** The same word in the same category, as addBotWords' repeat check needs. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PlayerSlot)) {
            return false;
        }
        PlayerSlot slot = (PlayerSlot) other;
        return java.util.Objects.equals(label, slot.label)
                && java.util.Objects.equals(player == null ? null : player.name, slot.player == null ? null : slot.player.name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(label, player == null ? null : player.name);
    }
}
