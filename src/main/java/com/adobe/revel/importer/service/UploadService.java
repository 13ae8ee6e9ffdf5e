/*
 * Abstract base for upload backends. A UploadServiceType value picks the backend through
 * getService. A backend turns a media Uri into UploadRequest objects that can be run,
 * reprioritised, aborted and reset. Progress per Uri comes back through RequestProgressListener.
 */
package com.adobe.revel.importer.service;

import android.net.Uri;

import com.adobe.revel.oz.OzException;
import com.adobe.revel.oz.OzUploadService;

public abstract class UploadService {
    public enum UploadServiceType {
        None("None"),
        Carousel("Carousel"),
        Facebook("Facebook"),
        Twitter("Twitter");
    
        private final String mName;
    
        private UploadServiceType(String name) {
            mName = name;
        }
    
        @Override
        public String toString() {
            // Returns the display name given to the constructor, which matches the constant's own
            // name for all four values.
            return mName;
        }
    }
    
    public abstract UploadServiceType getServiceType();

    public abstract boolean isLoggedIn();

    public abstract String getUserId();

    public abstract UploadRequest[] getUploadRequest(Uri uri, long statusId, String caption, String albumId);

    public abstract UploadRequest getUploadCancelRequest(Uri uri, long statusId, UploadRequest requestHint);

    public interface UploadRequest {
        /**
         * Priority of request is set in descending order.
         */
        public enum Priority {
            /**
             * Declaration order sets the ordinals, with High at 0 and Low at 4.
             */
            High, NormalHigh, Normal, NormalLow, Low
        }

        public int getNextUploadStatus();

        public String getFileName();

        public long getTotalBytes();

        public String getAlbumId();

        public Priority getPriority();

        /**
         * Returns true if the request needs reattempt.
         */
        public boolean doRequest() throws OzException;

        public void setRequestProgressListener(RequestProgressListener listener);

        public void abortRequest();
        
        public boolean isDeleteRequest();
        
        public void reset();
    }

    public static final UploadService getService(UploadServiceType service) {
        UploadService uploadService = null;
        // Only Carousel maps to an instance. None, Facebook and Twitter fall through the switch
        // and get null, so callers must check the result before using it.
        switch (service) {
            case Carousel:
				uploadService = OzUploadService.getInstance();
                break;
        }
        return uploadService;
    }

    public interface RequestProgressListener {
        public void onRequestProgress(Uri uri, long progress);
    }
}
