/*
 * Data object for one card: title, subtitle, artist and genre strings plus an extra string, with
 * count, rank, selected and tag as mutable per-instance state. It is passed between Android
 * components as a Parcelable, and it is saved inside Room by Java serialization. Only the five
 * strings travel through a Parcel, so a parceled copy gets the field defaults for count, rank,
 * selected and tag.
 */
package com.evtetia.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Card implements Parcelable, Serializable {
    public static int lastId = -1;
    private String title = "";
    private String subtitle;
    private String artist;
    private String genre;
    public String extra;
    public int count = 0;
    /**
     * A rank of -1 marks a card with no rank yet. ItemRankComparator sorts such cards before rank
     * 0 and up, and SlotPair.lesserItem compares the same field.
     */
    public int rank = -1;
    public Boolean selected = false;
    /**
     * Holds a cached object for this card. RoomFileStore.saveRoom recycles it as a Bitmap and sets
     * it to null before the room is serialized.
     */
    public Object tag;

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Five strings are written and read back in this same order, and any of them may be null.
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(artist);
        out.writeString(genre);
        out.writeString(extra);
    }

    public static final Parcelable.Creator<Card> CREATOR
            = new Parcelable.Creator<Card>() {
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    /**
     * Unlike the field initializer, this constructor stores whatever title is passed, including
     * null.
     */
    public Card(String title, String subtitle, String artist, String genre, String extra) {
        this.title = title;
        this.subtitle = subtitle;
        this.artist = artist;
        this.genre = genre;
        this.extra = extra;
    }

    //deserialization
    public Card(Parcel in) {
        // This order must match the order in writeToParcel()
        title = in.readString();
        subtitle = in.readString();
        artist = in.readString();
        genre = in.readString();
        extra = in.readString();
    }
    /**
     * Leaves title as the empty string and subtitle, artist, genre and extra null.
     */
    public Card()
    {

    }
}
