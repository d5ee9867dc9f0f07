package com.albelio.backgrounds.hd.pixign.service;

/**
 * EventBus event of the zoom screen: type 1 reports a loaded file, type 3 an app chosen to share
 * with (see ImageLoadingTask's event types).
 */
public class EventLoadFile {
    /**
     * Stays 0, which is neither documented type, until setType is called. Unset strings stay null.
     */
    private int type;
    private String packageName;
    private String fileName;
    private boolean video;
    private long id;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
