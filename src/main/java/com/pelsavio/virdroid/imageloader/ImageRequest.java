package com.pelsavio.virdroid.imageloader;

import android.widget.ImageView;

/**
 * Built only through RequestBuilder; fields are not changed after build().
 */
public class ImageRequest {

    public enum StorageLocation {
        Internal, External
    }

    private String key;

    private String url;

    @SuppressWarnings("unused")
    private String displayName;

    private String fileName;

    private ImageView imageView;

    private StorageLocation storageLocation;

    private ImageRequest() {}

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public StorageLocation getStorageLocation() {
        return storageLocation;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public static class RequestBuilder {

        private String url;

        private String alias;

        private String fileName;

        private StorageLocation storageLocation;

        private ImageView imageView;

        public RequestBuilder setImageView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public RequestBuilder setStorageLocation(StorageLocation location) {
            this.storageLocation = location;
            return this;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ImageRequest build() {
            ImageRequest request = new ImageRequest();
            // A null or empty URL throws; every other field may stay null.
            if (url != null && url.length() > 0) {
                request.key = fileName + url;
                request.url = url;
                request.displayName = alias;
                request.fileName = fileName;
                request.storageLocation = storageLocation;
                request.imageView = imageView;
            } else {
                throw new IllegalArgumentException("Request url is invalid.");
            }
            return request;
        }

        public RequestBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }
    }

}
