package com.evtetia.objects;

/**
 * The no-argument constructor leaves category null, word empty and highlighted false.
 */
public class PlayerSlot {
    public PlayerInfo category = null;
    public String word = "";
    public boolean highlighted = false;

    public PlayerSlot(PlayerInfo category, String word) {
        this.category = category;
        this.word = word;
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
        return java.util.Objects.equals(word, slot.word)
                && java.util.Objects.equals(category == null ? null : category.name, slot.category == null ? null : slot.category.name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(word, category == null ? null : category.name);
    }
}
