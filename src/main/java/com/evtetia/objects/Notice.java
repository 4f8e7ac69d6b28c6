package com.evtetia.objects;

public class Notice {
    public String type;
    public String name = "";
    public String description = "";
    public int count = 0;
    /**
     * count is not set here and stays 0.
     */
    public Notice(String type, String name, String description) {
        this.name = name;
        this.description = description;
        this.type = type;
    }
}
