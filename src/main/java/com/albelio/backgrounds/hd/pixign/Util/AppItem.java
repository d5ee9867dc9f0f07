package com.albelio.backgrounds.hd.pixign.Util;

/**
 * One entry of the zoom screen's share row: a package name (or a fixed item name), its label and
 * its icon.
 */
public class AppItem {
    private String packageName;
    private String name;
    private int icon;

    public AppItem(String packageName, String name, int icon) {
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
    }

    /**
     * For fixed entries this holds an item name rather than a package. Don't resolve it through
     * the package manager without checking.
     */
    public String getPackageName() {
        return packageName;
    }

    public int getIcon() {
        return icon;
    }
}
