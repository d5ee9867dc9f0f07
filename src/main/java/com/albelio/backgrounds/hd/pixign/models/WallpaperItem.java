/*
 * Represents one wallpaper as a Realm object, holding its id, file name, author, image URL, likes,
 * license, tag text, page, category and sub-category numbers. Callers fill and read it only
 * through the plain accessors; fields marked @Ignore live only in memory and are not persisted by
 * Realm.
 */
package com.albelio.backgrounds.hd.pixign.models;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class WallpaperItem extends RealmObject {

    private long id;
    private String filename;
    private String author;
    private String urlAll;
    private int likes;
    private int license;
    private String tagsStr;
    private String firstTag;
    private int page;
    /**
     * A new item starts not liked; tempLiked is a separate flag with its own accessors and is not
     * changed by setLiked.
     */
    private boolean liked=false;
    private boolean tempLiked;
    @Ignore
    public String proper_url;
    private int subCatNumber;
    public int getCategory() {
        return category;
    }

    public int getSubCatNumber() {
        return subCatNumber;
    }

    public void setSubCatNumber(int subCatNumber) {
        this.subCatNumber = subCatNumber;
    }


    public void setCategory(int category) {
        this.category = category;
    }

    private int category;


    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Stores the array only in the in-memory tags field; tagsStr and firstTag are left as they
     * were.
     */
    public void setTags(String[] tags) {
        this.tags = tags;
    }
    @Ignore
    public String[] tags;

    /**
     * Realm needs a public no-argument constructor to create instances when it loads them.
     */
    public WallpaperItem() {

    }

    public long getId() {
        return id;
    }

    public String getUrlAll() {
        return urlAll;
    }


    public void setUrlAll(String urlAll) {
        this.urlAll = urlAll;
    }

    public String getAuthor() {
        return author;
    }


    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getPage() {
        return page;
    }

    public int getLikes() {
        return likes;
    }

    public int getLicense() {
        return license;
    }


    public String getTagsStr() {
        return tagsStr;
    }

    public void setTagsStr(String tagsStr) {
        this.tagsStr = tagsStr;
    }


    public void setLicense(int license) {
        this.license = license;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isTempLiked() {
        return tempLiked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setTempLiked(boolean tempLiked) {
        this.tempLiked = tempLiked;
    }



    public void setPage(int page) {
        this.page = page;
    }


    public String getFirstTag() {
        return firstTag;
    }

    public void setFirstTag(String firstTag) {
        this.firstTag = firstTag;
    }


}
