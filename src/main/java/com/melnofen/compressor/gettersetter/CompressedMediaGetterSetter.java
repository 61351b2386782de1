/*
 * Holds seven strings describing one history entry, set once by the constructor. getMediaPath
 * returns the URL given as mediaUrl and getThumbnailURl the thumbnail URL, unchanged.
 */
package com.melnofen.compressor.gettersetter;

/**
 * One compressed media entry of the user's history, as the server lists it.
 */
public class CompressedMediaGetterSetter {
    String mediaId;
    String mediaUrl;
    String thumbUrl;
    String mediaSize;
    String fileName;
    String uploadDate;
    String mediaType;

    public CompressedMediaGetterSetter(String mediaId, String mediaUrl, String thumbUrl, String mediaSize, String fileName, String uploadDate, String mediaType) {
        this.mediaId = mediaId;
        this.mediaUrl = mediaUrl;
        this.thumbUrl = thumbUrl;
        this.mediaSize = mediaSize;
        this.fileName = fileName;
        this.uploadDate = uploadDate;
        this.mediaType = mediaType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaSize() {
        return mediaSize;
    }

    /**
     * Returns the mediaUrl value as given; no conversion to a local path happens here.
     */
    public String getMediaPath() {
        return mediaUrl;
    }

    public String getThumbnailURl() {
        return thumbUrl;
    }
}
