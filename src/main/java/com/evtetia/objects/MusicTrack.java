package com.evtetia.objects;

/**
 * value is public and mutable; playTrack leaves the object passed in unchanged.
 */
public class MusicTrack {
    public int value;

    public MusicTrack(int value) {
        this.value = value;
    }
};
