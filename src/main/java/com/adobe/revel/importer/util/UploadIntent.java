package com.adobe.revel.importer.util;

/*
 * There are a set of Strings that must accompany the intent to mark specific 
 * values for each service; now all in one place.
 */
public class UploadIntent {
    /**
     * Intent extra keys. The sender and the receiving upload service must use these same strings.
     */
    public static final String EXTRA_UPLOAD_SERVICE = "uploadService";
    public static final String EXTRA_ALBUM = "albumId";
    public static final String EXTRA_CAPTION = "caption";
    public static final String EXTRA_CAPTIONS = "captions";
}
