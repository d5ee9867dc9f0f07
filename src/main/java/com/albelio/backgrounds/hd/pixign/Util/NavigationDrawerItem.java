package com.albelio.backgrounds.hd.pixign.Util;

/**
 * One drawer row: a category with its tags, or an app entry with an icon.
 */
public class NavigationDrawerItem {
    private String name;
    private String tags;
    private int id;
    private int iconId;

    public NavigationDrawerItem(String name, String tags, int id) {
        // iconId 0 marks a row with no icon. tags may be null, as the tests build rows that way.
        this(name, tags, id, 0);
    }

    public NavigationDrawerItem(String name, String tags, int id, int iconId) {
        this.name = name;
        this.tags = tags;
        this.id = id;
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public int getId() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }
}
