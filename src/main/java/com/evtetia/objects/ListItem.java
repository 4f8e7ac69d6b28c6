package com.evtetia.objects;

import android.graphics.Bitmap;

import com.evtetia.countrycity.R;

/**
 * Row model sorted by ItemValueComparator. It defaults to textColor -1, empty texts and no image.
 */
public class ListItem {
    public int count;
    public int score;
    public int textColor;
    public String title;
    public String description;
    public int background;
    public int selectedBackground;
    public int position;
    public Bitmap image;
    public ListItem() {
        count = 0;
        score = 0;
        textColor = -1;
        title = "";
        description = "";
        background = R.drawable.room_bg;
        selectedBackground = R.drawable.listview_white;
        image = null;
    }
}
