/*
 * An immutable record of one track's MediaStore id, title and file path, set once by the
 * constructor and only read afterwards.
 */
package com.galvavo.crmusicplay;

/**
 * One audio file of the device, as MediaStore lists it. MediaService opens it by its id as a
 * content URI, or by its path before Android Q.
 */
public class MediaFileInfo {
    private final long id;
    private final String title;
    /**
     * Holds the row's DATA column as PlaylistRepository reads it; PlayerHost fills it with the
     * generated WAV file's path.
     */
    private final String path;

    public MediaFileInfo(long id, String title, String path) {
        this.id = id;
        this.title = title;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
