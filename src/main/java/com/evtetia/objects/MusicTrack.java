package com.evtetia.objects;

/**
 * value is public and mutable. playTrack overwrites it on the object passed in.
 */
public class MusicTrack {
    public int value;

    public MusicTrack(int value) {
        this.value = value;
    }
};
