/*
 * Holds a word that a user gave in a category, plus a count starting at 0.
 */
package com.evtetia.objects;

public class Notice {
    public String category;
    public String userId = "";
    public String word = "";
    public int count = 0;
    public Notice(String category, String userId, String word) {
        this.userId = userId;
        this.word = word;
        this.category = category;
    }
}
